/*
 * User service built on the dao bean. It can also empty both Shiro caches of every authorizing
 * realm, so changed user records are read again instead of being served from cache.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViServiceImpl;
import io.v.nutz.sys.models.Sys_user;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 系统用户
 */
@IocBean(args = {"refer:dao"})
public class SysUserService extends ViServiceImpl<Sys_user> {

    public SysUserService(Dao dao) {
        super(dao);
    }

    /**
     * 清除 Shiro 缓存的用户登录与授权信息
     */
    public void clearCache() {
        // Both caches are cleared here, not only authorization, because the cached authentication
        // info carries the Sys_user principal with its roles and menus.
        if (SecurityUtils.getSecurityManager() instanceof RealmSecurityManager sm && sm.getRealms() != null) {
            sm.getRealms().forEach(realm -> {
                if (realm instanceof AuthorizingRealm r) {
                    clear(r.getAuthenticationCache());
                    clear(r.getAuthorizationCache());
                }
            });
        }
    }

    // A realm may have no cache of either kind configured, so a null cache is simply skipped.
    private static void clear(Cache<?, ?> cache) {
        if (cache != null) {
            cache.clear();
        }
    }
}
