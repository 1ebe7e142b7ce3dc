/*
 * Handles the case filing review and shares its write path with unit confirmation. file does the
 * shared work: it fixes the target state once and stamps the result and filing style onto the
 * audit sample. Then, in one transaction, each proposal gets an inserted audit, an updated result,
 * style, host unit, type and state, optional clearing of old undertaking replies, and assignment
 * of new ones. revoke undoes a filing, edit only clears units, and backShow reads back what the
 * last filing stored.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.trans.Trans;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 立案审核：立案（determine）、作为意见（opinion）或不予立案（notGive），确定类别、主办和协办单位
 */
@IocBean
public class ProposalCaseService {

    @Inject
    private Dao dao;
    @Inject
    private ProposalInfoService proposalInfoService;
    @Inject
    private ProposalProcessService proposalProcessService;
    @Inject
    private ProposalAuditService proposalAuditService;
    @Inject
    private ProposalReplyService proposalReplyService;

    /**
     * 立案审核列表：isAudit 为 "false" 待审核（立案审核状态），"true" 已审核，空为全部
     */
    public Object pageData(PageForm page, ProposalSearch search) {
        return proposalInfoService.stagePageData(page, search, ProposalState.CASE);
    }

    /**
     * 立案审核：每件提案记一条审核意见（other 为立案结果），写入结果、立案样式、类别（给了才写）和主办单位，
     * 立案或作为意见时建立主办、协办单位的答复记录并进入立案的下一环节，不予立案时办结。auditType 不影响处理
     */
    public void audit(List<String> proposalIds, String resultCode, String determineTypeCode, String hostUnit,
                      List<String> helpUnit, String typeId, ProposalAudit audit, String auditType) {
        // auditType is not passed on. The case review writes to caseAuditId and does not clear
        // units first.
        file(proposalIds, resultCode, determineTypeCode, hostUnit, helpUnit, typeId, audit, ProposalState.CASE, "caseAuditId", false);
    }

    /**
     * 立案审核与确认承办单位共用：意见 id 写入 auditField，提案从 fromState 进入下一环节（不予立案时办结）；
     * clearUnits 时先清除原来的承办单位
     */
    public void file(List<String> proposalIds, String resultCode, String determineTypeCode, String hostUnit, List<String> helpUnit,
                     String typeId, ProposalAudit audit, Integer fromState, String auditField, boolean clearUnits) {
        // Any resultCode other than "notGive", null included, goes down the filing path.
        boolean notGive = "notGive".equals(resultCode);
        // notGive jumps straight to FINISH; otherwise the node after fromState is looked up once
        // for all ids.
        Integer stateCode = notGive ? ProposalState.FINISH
                : proposalProcessService.getSomeNodeNextStateCode(fromState, ProposalStateDirectionEnum.NEXT);
        // A null audit is replaced by a blank one; otherwise the caller's own object is changed by
        // the two setters below.
        ProposalAudit sample = audit == null ? new ProposalAudit() : audit;
        sample.setOther(resultCode);
        sample.setDetermineTypeCode(determineTypeCode);
        Trans.exec(() -> {
            for (String id : proposalIds) {
                ProposalAudit one = proposalAuditService.insertAudit(sample, id);
                // determineTypeCode is taken from the inserted audit. implementUnitId is written
                // as null when the proposal is not filed.
                Chain chain = Chain.make(auditField, one.getId())
                        .add("resultCode", resultCode)
                        .add("determineTypeCode", one.getDetermineTypeCode())
                        .add("implementUnitId", notGive ? null : hostUnit)
                        .add("stateCode", stateCode);
                // A blank typeId leaves the proposal's stored type as it is.
                if (Strings.isNotBlank(typeId)) {
                    chain.add("typeId", typeId);
                }
                dao.update(ProposalInfo.class, chain, Cnd.where("id", "=", id));
                // Clearing runs before assignment, so confirmation replaces the old units instead
                // of adding to them.
                if (clearUnits) {
                    proposalReplyService.clearUndertake(id);
                }
                // notGive proposals get no units assigned; with clearUnits they also lose the old
                // ones.
                if (!notGive) {
                    proposalReplyService.assignUndertake(id, hostUnit, helpUnit);
                }
            }
        });
    }

    /**
     * 编辑承办单位前清除原来交办的承办单位
     */
    public void edit(List<String> proposalIds) {
        // No transaction here: each proposal's units are cleared by its own call.
        for (String id : proposalIds) {
            proposalReplyService.clearUndertake(id);
        }
    }

    /**
     * 撤回立案：删除立案审核意见和承办单位，清空立案结果，回到立案审核状态
     */
    public void revoke(String proposalId) {
        // The proposal is read first because its caseAuditId names the audit row to delete.
        ProposalInfo info = dao.fetch(ProposalInfo.class, proposalId);
        Trans.exec(() -> {
            proposalReplyService.clearUndertake(proposalId);
            // Only the audit whose id is in caseAuditId is deleted; audits linked through other
            // fields stay.
            if (Strings.isNotBlank(info.getCaseAuditId())) {
                dao.clear(ProposalAudit.class, Cnd.where("id", "=", info.getCaseAuditId()));
            }
            // Returning to CASE makes the proposal show as pending in the case review list again.
            dao.update(ProposalInfo.class, Chain.make("caseAuditId", null).add("resultCode", null)
                    .add("determineTypeCode", null).add("implementUnitId", null).add("stateCode", ProposalState.CASE),
                    Cnd.where("id", "=", proposalId));
        });
    }

    /**
     * 回显：上次立案的结果、样式、类别、主办单位、协办单位和审核意见
     */
    public Object backShow(String proposalId) {
        ProposalInfo info = dao.fetch(ProposalInfo.class, proposalId);
        if (info == null) {
            return null;
        }
        // Only first-round replies (replyNumber 1) are read, so units from later reply rounds are
        // not shown.
        List<ProposalReply> units = dao.query(ProposalReply.class, Cnd.where("proposalId", "=", proposalId).and("replyNumber", "=", 1));
        // helpUnit keeps reply units of undertakeType 2, while the host unit comes from
        // implementUnitId. audit is null when no caseAuditId is stored.
        return NutMap.NEW()
                .addv("resultCode", info.getResultCode())
                .addv("determineTypeCode", info.getDetermineTypeCode())
                .addv("typeId", info.getTypeId())
                .addv("hostUnit", info.getImplementUnitId())
                .addv("helpUnit", units.stream().filter(v -> v.getUndertakeType() == 2).map(ProposalReply::getReplyUnitId).collect(Collectors.toList()))
                .addv("audit", info.getCaseAuditId() == null ? null : dao.fetch(ProposalAudit.class, info.getCaseAuditId()));
    }
}
