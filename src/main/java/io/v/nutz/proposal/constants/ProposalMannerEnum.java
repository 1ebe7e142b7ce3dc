/*
 * Each constant submits a proposal in its own manner. Both first check that the proposal exists
 * and is still at UNSUBMIT or INVIRTE, then write their constant name to mannerCode. Beans such as
 * the Dao named dao and the process and seconded services are fetched by name from the Nutz MVC
 * default IoC. Each returns a framework Result: an error with a message, or success carrying a
 * state code.
 */
package io.v.nutz.proposal.constants;

import cn.wizzer.framework.base.Result;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.proposal.services.ProposalSecondedService;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.Ioc;
import org.nutz.mvc.Mvcs;

/**
 * 提案方式，常量名即字典 proposal_manner 下的编码（proposal_info.mannerCode）；submit 按该方式提交提案
 */
public enum ProposalMannerEnum {
    /**
     * 附议提案：须已邀请附议人（首次邀请时提案已进入邀请附议）；
     * 记下提案方式后由附议人答复推进，同意人数满足配置的附议模式时进入下一节点
     */
    SECONDED {
        @Override
        public Object submit(String proposalId) {
            Dao dao = ioc().get(Dao.class, "dao");
            ProposalInfo info = dao.fetch(ProposalInfo.class, proposalId);
            if (info == null) {
                return Result.error("提案不存在！");
            }
            // Once the state is beyond INVIRTE, for example 300 at team-leader review,
            // resubmission is refused.
            if (!ProposalState.UNSUBMIT.equals(info.getStateCode()) && !ProposalState.INVIRTE.equals(info.getStateCode())) {
                return Result.error("提案已提交！");
            }
            // Seconding needs at least one invitation row; with zero rows, nothing is written.
            if (dao.count(ProposalSeconded.class, Cnd.where("proposalId", "=", proposalId)) == 0) {
                return Result.error("请先邀请附议人！");
            }
            // Only mannerCode changes here. The state stays where it is, and success carries the
            // stateCode read before the update.
            dao.update(ProposalInfo.class, Chain.make("mannerCode", name()), Cnd.where("id", "=", proposalId));
            return Result.success().addData(info.getStateCode());
        }
    },
    /**
     * 直接提交：不经附议，进入邀请附议之后的节点（团长审核）
     */
    DIRECT {
        @Override
        public Object submit(String proposalId) {
            Dao dao = ioc().get(Dao.class, "dao");
            ProposalInfo info = dao.fetch(ProposalInfo.class, proposalId);
            if (info == null) {
                return Result.error("提案不存在！");
            }
            if (!ProposalState.UNSUBMIT.equals(info.getStateCode()) && !ProposalState.INVIRTE.equals(info.getStateCode())) {
                return Result.error("提案已提交！");
            }
            // Asks the configured process chain for the node after INVIRTE instead of fixing
            // DELEGATION, so a changed chain is followed.
            Integer stateCode = ioc().get(ProposalProcessService.class, "proposalProcessService").getSomeNodeNextStateCode(ProposalState.INVIRTE, ProposalStateDirectionEnum.NEXT);
            // Manner and new state are written in one update, keyed by the proposal id.
            dao.update(ProposalInfo.class, Chain.make("mannerCode", name()).add("stateCode", stateCode), Cnd.where("id", "=", proposalId));
            // Team leaders are notified only when the chosen next node is team-leader review.
            if (ProposalState.DELEGATION.equals(stateCode)) {
                ioc().get(ProposalSecondedService.class, "proposalSecondedService").sendMsgToHead(proposalId);
            }
            return Result.success().addData(stateCode);
        }
    };

    /**
     * 按本方式提交提案，返回给页面的结果
     */
    public abstract Object submit(String proposalId);

    private static Ioc ioc() {
        return Mvcs.ctx().getDefaultIoc();
    }
}
