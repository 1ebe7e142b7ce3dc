/*
 * Shows the leader view page and its paged proposal list. The list passes page and search to
 * ProposalInfoService.pageData together with a fresh, empty CndPlus.
 */
package io.v.nutz.proposal.controller.transact;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/proposal/transact/see")
public class LeaderSeeController {

    @Inject
    private ProposalInfoService proposalInfoService;

    @At("")
    @Ok("beetl:/platform/proposal/transact/leaderSee.html")
    @RequiresPermissions("proposal.transact.see")
    public void index() {}

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        // The empty CndPlus adds no condition of its own, so the filtering comes only from the
        // search object and whatever pageData derives from it.
        return proposalInfoService.pageData(page, search, CndPlus.create());
    }

}
