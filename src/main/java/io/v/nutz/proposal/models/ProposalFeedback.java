/*
 * Entity for proposal_feedback. A proposer can give several rounds, told apart by feedbackNumber,
 * each with result codes, an opinion, a signature and the unsatisfied units.
 * ProposalAuditEnum.FEEDBACK_SCORE passes it whole to ProposalReplyService.feedbackScore.
 */
package io.v.nutz.proposal.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;
import java.util.Date;

/**
 * 提案人对答复的反馈评分
 */
@Data
@Table("proposal_feedback")
public class ProposalFeedback implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String proposalId;
    /** 反馈轮次，最新的最大 */
    private Integer feedbackNumber;
    /** 反馈人 sys_user.id */
    private String feedbackPerson;
    /** 反馈结果 sys_dict.code */
    private String feedbackCode;
    /** 对承办单位的反馈结果 sys_dict.code */
    private String feedbackCodeByUnderTake;
    /**
     * Free-text opinion, stored in a TEXT column.
     */
    @ColDefine(type = ColType.TEXT)
    private String feedbackOpinion;
    private Date feedbackTime;
    /** 评分签名 sys_signature.id */
    private String scoreSignId;
    /** 不满意的承办单位 id（JSON 数组） */
    @ColDefine(type = ColType.TEXT)
    private String unsatisfiedUnit;
}
