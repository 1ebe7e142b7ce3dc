/*
 * Role service built on the dao bean. It can empty every realm's authorization cache, so that the
 * next permission check rebuilds roles and permissions through the realm.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViServiceImpl;
import io.v.nutz.sys.models.Sys_role;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 角色
 */
@IocBean(args = {"refer:dao"})
public class SysRoleService extends ViServiceImpl<Sys_role> {

    public SysRoleService(Dao dao) {
        super(dao);
    }

    /**
     * 清除 Shiro 缓存的授权（角色、权限）信息
     */
    public void clearCache() {
        // This does nothing unless the security manager holds realms. Only AuthorizingRealm
        // instances that have an authorization cache are cleared; their authentication cache is
        // left untouched.
        if (SecurityUtils.getSecurityManager() instanceof RealmSecurityManager sm && sm.getRealms() != null) {
            sm.getRealms().forEach(realm -> {
                if (realm instanceof AuthorizingRealm r && r.getAuthorizationCache() != null) {
                    r.getAuthorizationCache().clear();
                }
            });
        }
    }
}
