/*
 * Maps one sys_role row. When id is empty, uuid() fills it before insert.
 */
package io.v.nutz.sys.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

@Data
@Table("sys_role")
public class Sys_role implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String name;
    private String code;
    private Boolean disabled;
}
