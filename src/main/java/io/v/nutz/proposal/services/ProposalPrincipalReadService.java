/*
 * Records principal and secretary review opinions, keeping the list of audit ids as a compact JSON
 * array in secretaryOpinions. audit appends one new audit per proposal and, when PRINCIPALREAD is
 * an enabled node, moves proposals at that state to the next enabled node. revoke deletes the
 * current user's audits for a proposal, rewrites the array, and, when something was removed and
 * the node is enabled, sets the proposal back to PRINCIPALREAD.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.util.ShiroUtil;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * 校长、书记审阅：意见 id 记在 proposal_info.secretaryOpinions（JSON 数组）
 */
@IocBean
public class ProposalPrincipalReadService {

    @Inject
    private Dao dao;
    @Inject
    private ProposalAuditService proposalAuditService;
    @Inject
    private ProposalProcessService proposalProcessService;

    /**
     * 为每件提案记一条审阅意见（审阅人为当前用户）；本节点在流程中时，处于本节点的提案进入下一节点
     */
    public void audit(ProposalAudit audit, List<String> proposalIds) {
        // The node check is done once, so it applies to every proposal in the batch.
        boolean isNode = proposalProcessService.isNode(ProposalState.PRINCIPALREAD);
        for (String proposalId : proposalIds) {
            ProposalInfo info = dao.fetch(ProposalInfo.class, proposalId);
            // Earlier opinions from other reviewers are kept, and the new audit id is appended
            // after them.
            List<String> opinions = opinions(info);
            opinions.add(proposalAuditService.insertAudit(audit, proposalId).getId());
            Chain chain = Chain.make("secretaryOpinions", Json.toJson(opinions, JsonFormat.compact()));
            // Only a proposal currently at PRINCIPALREAD advances; one at another state just gets
            // the opinion added.
            if (isNode && ProposalState.PRINCIPALREAD.equals(info.getStateCode())) {
                chain.add("stateCode", proposalProcessService.getSomeNodeNextStateCode(ProposalState.PRINCIPALREAD, ProposalStateDirectionEnum.NEXT));
            }
            dao.update(ProposalInfo.class, chain, Cnd.where("id", "=", proposalId));
        }
    }

    /**
     * 撤回当前用户对该提案的审阅意见；本节点在流程中时提案回到本节点
     */
    public void revoke(String proposalId) {
        ProposalInfo info = dao.fetch(ProposalInfo.class, proposalId);
        List<String> opinions = opinions(info);
        // With no stored ids the query is skipped, so an empty IN list never reaches the database.
        List<ProposalAudit> mine = opinions.isEmpty() ? List.of()
                : dao.query(ProposalAudit.class, Cnd.where("id", "in", opinions).and("userId", "=", ShiroUtil.getUserId()));
        for (ProposalAudit audit : mine) {
            // Each of the user's ids is removed from the list and its audit row is deleted, so the
            // array no longer points at deleted rows.
            opinions.remove(audit.getId());
            dao.delete(audit);
        }
        // An empty list is stored as null rather than as an empty JSON array.
        Chain chain = Chain.make("secretaryOpinions", opinions.isEmpty() ? null : Json.toJson(opinions, JsonFormat.compact()));
        // The state is reset to PRINCIPALREAD from whatever state the proposal has, but only when
        // at least one opinion was removed.
        if (!mine.isEmpty() && proposalProcessService.isNode(ProposalState.PRINCIPALREAD)) {
            chain.add("stateCode", ProposalState.PRINCIPALREAD);
        }
        dao.update(ProposalInfo.class, chain, Cnd.where("id", "=", proposalId));
    }

    /**
     * Returns a new mutable list, because audit and revoke add to or remove from it.
     */
    private List<String> opinions(ProposalInfo info) {
        return Strings.isBlank(info.getSecretaryOpinions()) ? new ArrayList<>()
                : new ArrayList<>(Json.fromJsonAsList(String.class, info.getSecretaryOpinions()));
    }
}
