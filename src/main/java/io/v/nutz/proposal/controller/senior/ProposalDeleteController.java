/*
 * Deletes proposals in batches for senior users. index renders the page, and doBatchDelete accepts
 * only POST and passes the proposalIds array as a list to ProposalCommonService.doBatchDelete.
 */
package io.v.nutz.proposal.controller.senior;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.proposal.services.ProposalCommonService;

import java.util.Arrays;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;

/**
 * There is no class-level Ok here, so each action names its own view: a Beetl template for index
 * and JSON for doBatchDelete.
 */
@IocBean
@At("/platform/proposal/delete")
public class ProposalDeleteController {

    @Inject
    private ProposalCommonService proposalCommonService;

    @At("")
    @Ok("beetl:/platform/proposal/senior/seniorDelete.html")
    @RequiresPermissions("proposal.senior.delete")
    public void index() {
    }

    @At
    @POST
    @Ok("json:full")
    @ViReturn
    @RequiresPermissions("proposal.senior.delete")
    public Object doBatchDelete(@Param("proposalIds") String[] proposalIds) {
        // A missing or empty proposalIds array returns an error Result and the service is not
        // called.
        if(Lang.isEmpty(proposalIds)) {
            return Result.error("参数错误");
        }
        proposalCommonService.doBatchDelete(Arrays.asList(proposalIds));
        return null;
    }
}
