/*
 * Routes the handling-progress statistics page and its paged data, and hands all querying to
 * ProposalHandlingProgressService.
 */
package io.v.nutz.proposal.controller.statistics;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalHandlingProgressService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/proposal/statistics/handlingProgress")
public class ProposalHandlingProgressController {

    @Inject
    private ProposalHandlingProgressService proposalHandlingProgressService;

    /**
     * Renders the page template for users holding the handling progress permission.
     */
    @At("")
    @Ok("beetl:/platform/proposal/statistics/handlingProgress.html")
    @RequiresPermissions("proposal.statistics.handling.progress")
    public void index() {
    }

    /**
     * Passes the paging form, search criteria and stateCnd array unchanged to the service, and
     * returns its result as JSON under the class-level view.
     */
    @At("/pageData")
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search, String[] stateCnd) {
        return proposalHandlingProgressService.pageData(page,search,stateCnd);
    }

}
