/*
 * Serves the proposal committee review step. pageData delegates listing to the shared stage query
 * for CASE_CHECK. audit reviews every proposal of a merged group in one transaction: each gets a
 * review record whose id is appended to its JSON list of review ids, plus the result and
 * second-review flag. The state then moves back to unit reply with a new reply round, or on to the
 * next configured node.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.Strings;
import org.nutz.trans.Trans;

import java.util.ArrayList;
import java.util.List;

/**
 * 提案委员会审查
 */
@IocBean
public class ProposalCaseCheckService {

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
     * 审查列表：isAudit 为 "false" 待审查，"true" 已审查，空为全部
     */
    public Object pageData(PageForm page, ProposalSearch search) {
        return proposalInfoService.stagePageData(page, search, ProposalState.CASE_CHECK);
    }

    /**
     * 审查并案的各件提案：每件记一条意见并追加到 caseCheckAuditId（JSON 数组），audit.flag 为 false 时审查结果为 0（未通过）否则为 1，
     * 记下是否需要再次审批；需要再次答复时各承办单位开始下一轮答复、回到承办单位答复，否则进入下一环节
     */
    public void audit(List<String> conjoinIds, ProposalAudit audit, Boolean needSecondReply, Boolean needSecondAudit) {
        // A null needSecondReply counts as false.
        boolean secondReply = Boolean.TRUE.equals(needSecondReply);
        // The target state is worked out once, before the loop, so every merged proposal ends in
        // the same state.
        Integer stateCode = secondReply ? ProposalState.UNITREPLY
                : proposalProcessService.getSomeNodeNextStateCode(ProposalState.CASE_CHECK, ProposalStateDirectionEnum.NEXT);
        // One transaction covers all inserts, updates and new reply rounds, so a failure on any
        // proposal rolls back the whole group.
        Trans.exec(() -> {
            for (String id : conjoinIds) {
                ProposalAudit one = proposalAuditService.insertAudit(audit, id);
                ProposalInfo info = dao.fetch(ProposalInfo.class, id);
                // A blank caseCheckAuditId starts a new list; otherwise the stored JSON array is
                // parsed. For example, ["a1"] becomes ["a1","a2"] after review a2.
                List<String> auditIds = Strings.isBlank(info.getCaseCheckAuditId()) ? new ArrayList<>()
                        : Json.fromJsonAsList(String.class, info.getCaseCheckAuditId());
                auditIds.add(one.getId());
                // caseCheckResult is 0 only when flag is exactly FALSE; a null flag counts as
                // passed (1).
                dao.update(ProposalInfo.class, Chain.make("caseCheckAuditId", Json.toJson(auditIds, JsonFormat.tidy()))
                        .add("caseCheckResult", Boolean.FALSE.equals(audit.getFlag()) ? 0 : 1)
                        .add("caseCheckNeedSecondAudit", Boolean.TRUE.equals(needSecondAudit) ? 1 : 0)
                        .add("stateCode", stateCode), Cnd.where("id", "=", id));
                // The new reply round is opened after the proposal is moved to UNITREPLY, and only
                // when a second reply was asked for.
                if (secondReply) {
                    proposalReplyService.newReplyRound(id);
                }
            }
        });
    }
}
