/*
 * Entity mapped to table sys_unit; its string id is filled by evaluating uuid() before each
 * insert, so callers need not set it.
 */
package io.v.nutz.sys.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 组织机构：部门与分工会（工会小组）
 */
@Data
@Table("sys_unit")
public class Sys_unit implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String parentId;
    private String name;
    private String unitcode;
    private Integer unitlevel;
    /** 部门所属分工会 */
    private String unionid;
}
