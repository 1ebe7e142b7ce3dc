/*
 * Shiro realm over the dao bean. At login it loads the user by loginname and attaches the codes of
 * every assigned role and every enabled menu reachable through those roles; the Sys_user becomes
 * the principal. Authorization later reads only those attached lists, so role or menu changes
 * reach a logged-in user only when that user logs in again.
 */
package io.v.nutz.web.commons.shiro;

import io.v.nutz.sys.models.Sys_menu;
import io.v.nutz.sys.models.Sys_user;
import org.apache.shiro.authc.*;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.mvc.Mvcs;


/**
 * sys_user 上的登录域：密码为加盐 SHA-256；角色为 sys_role.code，权限为 sys_menu.permission
 */
public class SimpleAuthorizingRealm extends AuthorizingRealm {

    private Dao _dao;

    /**
     * The Dao is fetched on first use from the default IoC of the current Mvcs context and then
     * cached in _dao.
     */
    private Dao dao() {
        if (_dao == null) {
            _dao = Mvcs.ctx().getDefaultIoc().get(Dao.class, "dao");
        }
        return _dao;
    }

    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // The cast requires a UsernamePasswordToken; LoginController creates one.
        String loginname = ((UsernamePasswordToken) token).getUsername();
        Sys_user user = dao().fetch(Sys_user.class, Cnd.where("loginname", "=", loginname));
        if (user == null) {
            throw new UnknownAccountException();
        }
        // Only an explicit TRUE locks the account; a null disabled value counts as enabled.
        if (Boolean.TRUE.equals(user.getDisabled())) {
            throw new LockedAccountException();
        }
        // The distinct codes of all roles linked to the user; a role that is linked twice is
        // listed once.
        Sql roles = Sqls.create("select distinct r.code from sys_role r join sys_user_role ur on ur.roleId = r.id where ur.userId = @id");
        roles.params().set("id", user.getId());
        roles.setCallback(Sqls.callback.strs());
        dao().execute(roles);
        user.setRoles(roles.getList(String.class));
        // Menus granted by any of the user's roles, each listed once, with disabled ones (a null
        // flag counts as enabled) left out, ordered by location.
        Sql menus = Sqls.create("select distinct m.* from sys_menu m join sys_role_menu rm on rm.menuId = m.id"
                + " join sys_user_role ur on ur.roleId = rm.roleId where ur.userId = @id and (m.disabled is null or m.disabled = false) order by m.location");
        menus.params().set("id", user.getId());
        menus.setCallback(Sqls.callback.entities());
        menus.setEntity(dao().getEntity(Sys_menu.class));
        dao().execute(menus);
        user.setMenus(menus.getList(Sys_menu.class));
        // The user object itself is the principal. The configured credentials matcher checks the
        // submitted password against the stored password and salt.
        return new SimpleAuthenticationInfo(user, user.getPassword(), ByteSource.Util.bytes(user.getSalt()), getName());
    }

    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // The information is built from the principal's lists loaded at login, not from a new
        // query.
        Sys_user user = (Sys_user) principals.getPrimaryPrincipal();
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        info.addRoles(user.getRoles());
        for (Sys_menu menu : user.getMenus()) {
            // Menus without a permission string grant nothing, so null or blank values are
            // skipped.
            if (menu.getPermission() != null && !menu.getPermission().isBlank()) {
                info.addStringPermission(menu.getPermission());
            }
        }
        return info;
    }
}
