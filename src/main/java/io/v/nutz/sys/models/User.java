/*
 * Entity mapped to `user`, holding user fields together with unit and union codes and names.
 * Unlike the other entities, its id has no @Prev, so no id is generated for it on insert.
 */
package io.v.nutz.sys.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 视图 `user`：sys_user 连同其部门与分工会的编码和名称（由 db/init.sql 建立）
 */
@Data
@Table("user")
public class User implements Serializable {
    @Name
    private String id;
    private String loginname;
    private String username;
    private String mobile;
    private String sex;
    private String unitid;
    private String unitcode;
    private String unitname;
    private String unionid;
    private String unioncode;
    private String unionname;
}
