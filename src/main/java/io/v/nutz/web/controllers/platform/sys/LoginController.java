/*
 * Login pages and actions under /platform/login. doLogin hands the credentials to Shiro, which
 * checks them through the realm and answers JSON; logout ends the session and redirects back to
 * the login page.
 */
package io.v.nutz.web.controllers.platform.sys;

import cn.wizzer.framework.base.Result;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;

/**
 * 登录与退出
 */
@IocBean
@At("/platform/login")
@Ok("json:full")
public class LoginController {

    /**
     * The body is empty; the route only renders the login template.
     */
    @At("")
    @Ok("beetl:/platform/login.html")
    public void login() {
    }

    @At("/noauth")
    @Ok("beetl:/platform/noauth.html")
    public void noauth() {
    }

    @At
    @POST
    public Result doLogin(@Param("username") String username, @Param("password") String password) {
        try {
            // Any AuthenticationException, whether an unknown account, a locked account or a wrong
            // password, gives the same error message.
            SecurityUtils.getSubject().login(new UsernamePasswordToken(username, password));
            return Result.success();
        } catch (AuthenticationException e) {
            return Result.error("用户名或密码错误");
        }
    }

    @At
    @Ok(">>:/platform/login")
    public void logout() {
        // After logout, the @Ok ">>:" view redirects the browser to the login page.
        SecurityUtils.getSubject().logout();
    }
}
