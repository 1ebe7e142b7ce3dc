/*
 * User entity for table sys_user that the login realm hands to Shiro as the principal. Its id is
 * filled by uuid() before insert, and the roles and menus lists are loaded at login rather than
 * stored in the table.
 */
package io.v.nutz.sys.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 系统用户；登录后作为 Shiro 的 principal，带着角色编码与菜单
 */
@Data
@Table("sys_user")
public class Sys_user implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String loginname;
    private String username;
    private String password;
    private String salt;
    private String mobile;
    private String email;
    private String sex;
    private String position;
    private String unitid;
    private String unionid;
    private String userState;
    private Boolean disabled;

    @Readonly
    private List<String> roles = new ArrayList<>();
    @Readonly
    private List<Sys_menu> menus = new ArrayList<>();
}
