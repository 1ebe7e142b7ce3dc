/*
 * Maps one sys_menu row, which can form a tree through parentId. When id is empty, uuid() fills it
 * before insert.
 */
package io.v.nutz.sys.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

@Data
@Table("sys_menu")
public class Sys_menu implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String parentId;
    private String name;
    private String href;
    private String icon;
    private String permission;
    private Integer location;
    private Boolean disabled;
}
