/*
 * Answers yes-or-no checks for proposal tasks by counting matching rows, returning the raw count
 * as JSON to authenticated callers: 0 means the condition does not hold, and a positive count
 * means it does.
 */
package io.v.nutz.proposal.controller.common;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.service.ViService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * @name 议案任务通用接口
 */
@IocBean
@At("/platform/proposal/task/common")
@Ok("json:full")
public class ProposalTaskCommonController {

    @Inject
    private ProposalInfoService proposalInfoService;

    @Inject("ProposalSeconded")
    private ViService<ProposalSeconded> proposalSecondedViService;

    /**
     * @param proposal_id $MMGA=$REQUIRE.proposal_id
     * @param id          $MMGA=$REQUIRE.id
     * @name 判断是否可以附议
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object isSeconded(String proposal_id, String id) {
        // Counts seconding rows for this proposal and id whose isAgree is still null; a result
        // above 0 means the seconding has not yet been answered.
        return proposalSecondedViService.count(Cnd.where("proposalId","=",proposal_id).and("id","=",id).and("isAgree","is",null));
    }

    /**
     * @param proposal_id $MMGA=$REQUIRE.proposal_id
     * @name 判断是否可以分派
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object isDelegationAudit(String proposal_id) {
        // Counts the proposal only while delegationAuditId is unset, so 1 means it is still
        // unassigned, and 0 means it is assigned or the id is unknown.
        return proposalInfoService.count(Cnd.where("id","=",proposal_id).and("delegationAuditId","is",null));
    }

    /**
     * @param proposal_id $MMGA=$REQUIRE.proposal_id
     * @name 判断是否可以立案
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object isSecretaryAudit(String proposal_id) {
        // Counts the proposal only while caseAuditId is unset, so 1 means its case registration is
        // not yet audited, and 0 means it is audited or the id is unknown.
        return proposalInfoService.count(Cnd.where("id","=",proposal_id).and("caseAuditId","is",null));
    }

    /**
     * @param proposal_id $MMGA=$REQUIRE.proposal_id
     * @param undertake_id $MMGA=$REQUIRE.undertake_id
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object isReplyOnUnderTake(String proposal_id,String undertake_id) {
        return null;
    }

}
