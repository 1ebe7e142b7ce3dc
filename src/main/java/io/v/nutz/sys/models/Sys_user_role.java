/*
 * Join entity for table sys_user_role. The realm's role and menu queries match on its userId and
 * roleId.
 */
package io.v.nutz.sys.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 用户角色关联，附带作用范围：承办单位 cbdwid、代表团 dbtid、教代会 jdhid
 */
@Data
@Table("sys_user_role")
public class Sys_user_role implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String userId;
    private String roleId;
    private String cbdwid;
    private String dbtid;
    private String jdhid;
}
