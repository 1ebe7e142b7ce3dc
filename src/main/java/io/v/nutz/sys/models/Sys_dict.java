/*
 * Maps one sys_dict row. When id is empty, uuid() fills it before insert, and location and
 * disabled are stored as given.
 */
package io.v.nutz.sys.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 数据字典：code 全表唯一，子项 parentId 指向父项 id
 */
@Data
@Table("sys_dict")
public class Sys_dict implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String parentId;
    private String code;
    private String name;
    private Integer location;
    private Boolean disabled;
}
