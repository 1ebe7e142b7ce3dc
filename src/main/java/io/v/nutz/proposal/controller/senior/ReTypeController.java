/*
 * Moves a proposal to another type. pageData lists proposals through ProposalInfoService.pageData
 * with no extra condition, and reType sets typeId on the proposal with the given id.
 */
package io.v.nutz.proposal.controller.senior;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/proposal/senior/again")
public class ReTypeController {
    @Inject
    private ProposalInfoService proposalInfoService;


    @At("")
    @Ok("beetl:/platform/proposal/senior/again.html")
    @RequiresPermissions("proposal.senior.again")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        // A fresh empty CndPlus is passed, so only the page and search form shape the result.
        return proposalInfoService.pageData(page, search, CndPlus.create());
    }

    @At
    @ViReturn
    @RequiresPermissions("proposal.senior.again")
    public Object reType(String id, String typeId) {
        // The Chain names only the typeId column, so this update writes no other field of the
        // proposal.
        proposalInfoService.update(Chain.make("typeId", typeId), Cnd.where("id", "=", id));
        return null;
    }
}
