/*
 * IoC bean that exposes the inherited ViServiceImpl operations for Sys_user_role and is built with
 * the bean named dao.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViServiceImpl;
import io.v.nutz.sys.models.Sys_user_role;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 用户角色关联
 */
@IocBean(args = {"refer:dao"})
public class SysUserRoleService extends ViServiceImpl<Sys_user_role> {

    public SysUserRoleService(Dao dao) {
        super(dao);
    }
}
