/*
 * Serves "/" and "/home". Anonymous visitors get a redirect to the login page; a logged-in user's
 * Sys_user principal becomes the model of the home template.
 */
package io.v.nutz.web.controllers.platform.sys;

import io.v.nutz.util.ShiroUtil;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.view.ServerRedirectView;

/**
 * 首页：未登录转到登录页，已登录列出其菜单指向的页面
 */
@IocBean
public class HomeController {

    @At({"/", "/home"})
    @Ok("beetl:/platform/home.html")
    public Object home() {
        Object user = ShiroUtil.getPrincipal();
        // When nobody is logged in, the controller returns a redirect view in place of the
        // template model.
        return user == null ? new ServerRedirectView("/platform/login") : user;
    }
}
