/*
 * Maps a proposal state code to the audit step run at that state. Each constant delegates to a
 * service bean taken by type from the default IoC of the Nutz MVC context. The caller selects the
 * constant whose code equals the proposal's stateCode and passes the whole request map to audit.
 */
package io.v.nutz.proposal.constants;

import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.services.ProposalAuditService;
import io.v.nutz.proposal.services.ProposalLeaderAuditService;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.Mvcs;

/**
 * /transact/audit 按提案当前状态分派的审核。
 * params 为整个请求，其中 audit 为 ProposalAudit（已带 userId、signId），reply 为 ProposalReply（已带签名 id）
 */
public enum ProposalAuditEnum {

    /** 代表团团长审核：通过进入下一节点，退回到上一节点 */
    DELEGATION(ProposalState.DELEGATION) {
        @Override
        public void audit(NutMap params) {
            ioc(ProposalAuditService.class).delegationAudit(params);
        }
    },
    /** 承办单位答复阶段：专委会审核某承办单位（undertakeId）的答复 */
    UNITREPLY(ProposalState.UNITREPLY) {
        @Override
        public void audit(NutMap params) {
            ioc(ProposalAuditService.class).committeeAudit(params);
        }
    },
    /** 领导审批答复 */
    LEADERAUDIT(ProposalState.LEADERAUDIT) {
        @Override
        public void audit(NutMap params) {
            // Only the reply object is passed on; the leader-audit service does not receive the
            // audit record from params.
            ioc(ProposalLeaderAuditService.class).audit((ProposalReply) params.get("reply"));
        }
    },
    /** 提案人反馈评分：params 的 feedback 为 ProposalFeedback（已带签名 id） */
    FEEDBACK_SCORE(ProposalState.FEEDBACKSCORE) {
        @Override
        public void audit(NutMap params) {
            ioc(io.v.nutz.proposal.services.ProposalReplyService.class).feedbackScore((io.v.nutz.proposal.models.ProposalFeedback) params.get("feedback"));
        }
    };

    /**
     * The state code this audit step belongs to, compared with proposal_info.stateCode.
     */
    private final Integer code;

    ProposalAuditEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    public abstract void audit(NutMap params);

    /**
     * Looks beans up by type, while ProposalMannerEnum fetches them by bean name.
     */
    static <T> T ioc(Class<T> type) {
        return Mvcs.ctx().getDefaultIoc().get(type);
    }
}
