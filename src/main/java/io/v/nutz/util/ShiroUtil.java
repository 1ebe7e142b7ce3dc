/*
 * Static helpers that read the current Shiro subject. The principal is fetched once per call and
 * inspected either by reflection (any property) or as a Sys_user (roles). Each method returns null
 * or false when nobody is logged in.
 */
package io.v.nutz.util;

import io.v.nutz.sys.models.Sys_user;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.nutz.lang.Mirror;

/**
 * 读取当前登录用户（Shiro principal 为 Sys_user）与其角色编码
 */
public class ShiroUtil {

    public static Object getPrincipal() {
        Subject subject = SecurityUtils.getSubject();
        return subject == null ? null : subject.getPrincipal();
    }

    public static Object getPrincipalProperty(String name) {
        Object principal = getPrincipal();
        // Mirror reads the named property by reflection, so this works for any principal type, not
        // only Sys_user.
        return principal == null ? null : Mirror.me(principal).getValue(principal, name);
    }

    public static String getUserId() {
        return (String) getPrincipalProperty("id");
    }

    public static boolean hasRole(String role) {
        Object principal = getPrincipal();
        // This is false when nobody is logged in or the principal is not a Sys_user. The argument
        // is trimmed, so " admin" matches a stored "admin".
        return principal instanceof Sys_user && ((Sys_user) principal).getRoles().contains(role.trim());
    }

    /**
     * 每个参数可以是以逗号分隔的多个角色编码，如 "sysadmin, tamange"
     */
    public static boolean hasAnyRoles(String... roles) {
        for (String item : roles) {
            // For example, "sysadmin, tamange" splits into "sysadmin" and " tamange", and hasRole
            // trims the second. Blank pieces such as those from ",," are skipped. The first match
            // returns true; no arguments return false.
            for (String role : item.split(",")) {
                if (!role.isBlank() && hasRole(role)) {
                    return true;
                }
            }
        }
        return false;
    }
}
