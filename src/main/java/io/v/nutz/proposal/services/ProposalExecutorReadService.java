/*
 * Records the executive committee's reading of proposals. audit stores one opinion per proposal
 * and links it through executorOpinion; it moves a proposal on only when the reading step is a
 * process node and the proposal sits at it. revoke deletes that opinion and, under the same node
 * check, steps the proposal back if it is still at the next node.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;

import java.util.List;

/**
 * 执委会（校工会主席）审阅
 */
@IocBean
public class ProposalExecutorReadService {

    @Inject
    private Dao dao;

    @Inject
    private ProposalProcessService proposalProcessService;

    @Inject
    private ProposalAuditService proposalAuditService;

    /**
     * 每个提案记一条审阅意见（proposal_audit），其 id 写入 proposal_info.executorOpinion；
     * 执委会审阅是流程节点且提案正处在该环节时进入下一环节
     */
    public void audit(ProposalAudit audit, List<String> proposalIds) {
        // The node check is made once for the whole batch.
        boolean isNode = proposalProcessService.isNode(ProposalState.EXECUTORREAD);
        for (String id : proposalIds) {
            ProposalInfo info = dao.fetch(ProposalInfo.class, id);
            if (info == null) {
                // Proposals earlier in the list have already been updated when this throws, since
                // there is no transaction.
                throw new IllegalArgumentException("提案不存在");
            }
            // A later audit overwrites executorOpinion, so only the newest opinion id stays
            // linked; earlier audit rows are left in place.
            Chain chain = Chain.make("executorOpinion", proposalAuditService.insertAudit(audit, id).getId());
            // Outside the node, or at any other state, only the opinion is recorded and the state
            // is left unchanged.
            if (isNode && ProposalState.EXECUTORREAD.equals(info.getStateCode())) {
                chain.add("stateCode", proposalProcessService.getStateCode(id, ProposalStateDirectionEnum.NEXT, false));
            }
            dao.update(ProposalInfo.class, chain, Cnd.where("id", "=", id));
        }
    }

    /**
     * 撤回执委会意见：删除审阅记录并清空 executorOpinion；提案仍停在执委会审阅的下一环节时退回执委会审阅
     */
    public void revoke(String proposalId) {
        ProposalInfo info = dao.fetch(ProposalInfo.class, Strings.sNull(proposalId));
        if (info == null || Strings.isBlank(info.getExecutorOpinion())) {
            // Thrown when the proposal is missing or has no executive opinion to withdraw.
            throw new IllegalStateException("该提案没有执委会意见");
        }
        dao.clear(ProposalAudit.class, Cnd.where("id", "=", info.getExecutorOpinion()));
        Chain chain = Chain.make("executorOpinion", null);
        // The proposal steps back only if it is still at the exact node after EXECUTORREAD; one
        // that has moved further keeps its state and only loses the opinion.
        if (proposalProcessService.isNode(ProposalState.EXECUTORREAD)
                && info.getStateCode().equals(proposalProcessService.getSomeNodeNextStateCode(ProposalState.EXECUTORREAD, ProposalStateDirectionEnum.NEXT))) {
            chain.add("stateCode", ProposalState.EXECUTORREAD);
        }
        dao.update(ProposalInfo.class, chain, Cnd.where("id", "=", proposalId));
    }
}
