/*
 * Renders the proposal handbook page for users who hold the proposal.handbook permission.
 */
package io.v.nutz.proposal.controller.basics;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/proposal/handbook")
@Ok("json:full")
public class ProposalHandBookController {

    @At("")
    @Ok("beetl:/platform/proposal/basics/handbook.html")
    @RequiresPermissions("proposal.handbook")
    public void index() {
    }
}
