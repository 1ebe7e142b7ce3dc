/*
 * Handles the pre-audit step for proposals waiting at CASE. Listing reuses
 * ProposalInfoService.pageData with a condition chosen by isAudit. audit always stores an audit
 * record through ProposalAuditService. A pass links that record through preAuditId, and a
 * rejection sends the proposal back to the nearest earlier enabled state.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 预审：团长审核通过、待立案（CASE）的提案，立案审核之前先预审；通过记 preAuditId，退回到上一节点
 */
@IocBean
public class ProposalPreAuditService {

    @Inject
    private ProposalInfoService proposalInfoService;
    @Inject
    private ProposalProcessService proposalProcessService;
    @Inject
    private ProposalAuditService proposalAuditService;

    /**
     * isAudit："false" 待预审，"true" 已预审通过，"" 全部
     */
    public Object pageData(PageForm page, ProposalSearch search) {
        CndPlus cnd = CndPlus.create();
        // Waiting means at CASE with no preAuditId; done means any proposal with a preAuditId,
        // whatever its current state.
        switch (search.getIsAudit() == null ? "" : search.getIsAudit()) {
            case "true":
                cnd.and("info.preAuditId", "IS NOT", null);
                break;
            case "false":
                cnd.and("info.stateCode", "=", ProposalState.CASE).and("info.preAuditId", "IS", null);
                break;
            default:
                // All means proposals at CASE plus those already pre-audited, joined in one OR
                // group so they stay a single AND term.
                cnd.and(Cnd.exps("info.stateCode", "=", ProposalState.CASE).or("info.preAuditId", "IS NOT", null));
        }
        return proposalInfoService.pageData(page, search, cnd);
    }

    /**
     * 记下预审意见；通过记 preAuditId，不通过退回到上一节点
     */
    public void audit(String proposalId, boolean isPass, ProposalAudit audit) {
        // The opinion is saved whether or not the proposal passes.
        ProposalAudit one = proposalAuditService.insertAudit(audit, proposalId);
        // A pass leaves the state unchanged. A rejection uses getStateCode with includeDisabled
        // false, so disabled states are skipped when stepping back.
        Chain chain = isPass ? Chain.make("preAuditId", one.getId())
                : Chain.make("stateCode", proposalProcessService.getStateCode(proposalId, ProposalStateDirectionEnum.PREV, false));
        proposalInfoService.dao().update(ProposalInfo.class, chain, Cnd.where("id", "=", proposalId));
    }
}
