/*
 * Lets a senior user put a proposal into a chosen workflow state. pageData lists proposals whose
 * stateCode is at most DELEGATION. doConfirm writes the given stateCode, and when isDelete is set
 * it first clears the proposal's seconding rows and its delegation audit link.
 */
package io.v.nutz.proposal.controller.senior;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.services.ProposalInfoService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.trans.Trans;

@IocBean
@At("/platform/proposal/senior/modify/proposalStateCode")
@Ok("json:full")
public class ModifyProposalStateCodeController {

    @Inject
    private Dao dao;

    @Inject
    private ProposalInfoService proposalInfoService;

    @At("")
    @Ok("beetl:/platform/proposal/senior/ModifyStateCode.html")
    @RequiresPermissions("proposal.senior.editProposalStateCode")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        CndPlus cnd = CndPlus.create();
        // This bound is passed in the CndPlus, together with the page and search form, to
        // pageData.
        cnd.and("info.stateCode", "<=", ProposalState.DELEGATION);
        return proposalInfoService.pageData(page, search, cnd);
    }

    @At
    @ViReturn
    @RequiresPermissions("proposal.senior.editProposalStateCode")
    public Object doConfirm(String id, String stateCode, boolean isDelete) {
        // Trans.exec runs the clears and the state update in one transaction, so an exception in
        // any step rolls back all of them.
        Trans.exec(() -> {
            if (isDelete) {
                // 清除候选人附议信息，清除核定信息
                dao.clear(ProposalSeconded.class, Cnd.where("proposalId", "=", id));
                // Setting delegationAuditId to null only detaches the proposal from its audit; no
                // audit row is deleted here.
                proposalInfoService.update(Chain.make("delegationAuditId", null), Cnd.where("id", "=", id));
            }
            // This update sits outside the isDelete branch, so the new state is written in both
            // cases.
            proposalInfoService.update(Chain.make("stateCode", stateCode), Cnd.where("id", "=", id));
        });
        return null;
    }






}
