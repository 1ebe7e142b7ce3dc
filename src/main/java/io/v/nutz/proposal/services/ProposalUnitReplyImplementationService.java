/*
 * Handles the implementation step of undertaking units by reusing ProposalReplyService. Listing
 * goes through unitReplyPage, keyed on the isImplementState flag at the implementation state.
 * Submitting writes the implementation fields to the unit's row on every conjoined proposal, then
 * calls nextWhenAllDone so each proposal advances once every required unit has filled in its
 * latest round.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.sys.models.Sys_signature;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;

import java.util.List;

/**
 * 提案办理答复及落实：承办单位填写落实情况
 */
@IocBean
public class ProposalUnitReplyImplementationService {

    @Inject
    private Dao dao;

    @Inject
    private ProposalReplyService proposalReplyService;

    @Inject
    private ProposalCommonService proposalCommonService;

    /**
     * 落实情况列表：全部承办单位
     */
    public Object pageDataBySuperAdmin(PageForm page, Cnd cnd, ProposalSearch search) {
        return proposalReplyService.unitReplyPage(page, cnd, search, ProposalState.UNIT_REPLY_IMPLEMENTATION, "isImplementState", false);
    }

    /**
     * 落实情况列表：本人负责的承办单位，及转给本人代办的答复
     */
    public Object pageDataByUnitAdmin(PageForm page, Cnd cnd, ProposalSearch search) {
        return proposalReplyService.unitReplyPage(page, cnd, search, ProposalState.UNIT_REPLY_IMPLEMENTATION, "isImplementState", true);
    }

    /**
     * 提交落实情况（implementState、handleOpinion、签名），并案的提案一并提交；
     * 需答复的单位都已填写后提案进入下一环节
     */
    public void audit(ProposalReply reply, String replySign) {
        // A non-blank id takes precedence; otherwise the unit's latest round is used.
        ProposalReply row = Strings.isNotBlank(reply.getId()) ? dao.fetch(ProposalReply.class, reply.getId())
                : proposalReplyService.lastReply(reply.getProposalId(), reply.getReplyUnitId());
        if (row == null) {
            throw new IllegalArgumentException("答复记录不存在");
        }
        ProposalInfo info = dao.fetch(ProposalInfo.class, row.getProposalId());
        // Only the step is checked, so a row that was already filled in can be submitted again and
        // its values overwritten.
        if (info == null || !ProposalState.UNIT_REPLY_IMPLEMENTATION.equals(info.getStateCode())) {
            throw new IllegalStateException("提案不在填写落实情况环节");
        }
        // implementState is written even when null. handleOpinion is written only when given.
        Chain chain = Chain.make("isImplementState", true).add("implementState", reply.getImplementState());
        if (reply.getHandleOpinion() != null) {
            chain.add("handleOpinion", reply.getHandleOpinion());
        }
        if (Strings.isNotBlank(replySign)) {
            chain.add("replySignId", dao.insert(new Sys_signature(replySign)).getId());
        }
        List<String> ids = proposalCommonService.findConjoin(row.getProposalId());
        // The same fields go to this unit's row of this round on every proposal returned by
        // findConjoin.
        dao.update(ProposalReply.class, chain, Cnd.where("proposalId", "in", ids)
                .and("replyUnitId", "=", row.getReplyUnitId()).and("replyNumber", "=", row.getReplyNumber()));
        // Runs after the update so the just-written rows already count as done.
        proposalReplyService.nextWhenAllDone(ids, ProposalState.UNIT_REPLY_IMPLEMENTATION, "isImplementState");
    }
}
