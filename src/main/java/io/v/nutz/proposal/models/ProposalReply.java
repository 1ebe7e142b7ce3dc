package io.v.nutz.proposal.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;
import java.util.Date;

/**
 * 承办单位答复：每个承办单位每轮一条
 */
@Data
@Table("proposal_reply")
public class ProposalReply implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String proposalId;
    /** 承办单位 proposal_undertake.id */
    private String replyUnitId;
    /** 1 主办，2 协办 */
    private Integer undertakeType;
    /** 答复轮次，从 1 开始 */
    private Integer replyNumber;
    /** 答复类型 */
    private Integer replyType;
    private Boolean isReply;
    /** 答复人 sys_user.id */
    private String replyPersonId;
    private Date replyTime;
    /** 答复人签名 sys_signature.id */
    private String replySignId;
    /** 答复内容（HTML） */
    @ColDefine(type = ColType.TEXT)
    private String replyContent;
    /** 办理结果：可以办理 / 部分可以办理 / 不能办理 */
    private String replyResult;
    /** 落实情况：已经落实 / 部分落实 / 未能落实 */
    private String implementState;
    /** 是否已填写落实情况 */
    private Boolean isImplementState;
    /** 办理意见 */
    @ColDefine(type = ColType.TEXT)
    private String handleOpinion;
    /** 分管领导审批 */
    private Boolean isLeaderAudit;
    private String leaderId;
    private Date leaderCheckTime;
    @ColDefine(type = ColType.TEXT)
    private String leaderCheckOpinion;
    /** 领导审批轮次 */
    private Integer leaderCheckNumber;
    /** 领导签名 sys_signature.id */
    private String leaderSignId;
    /** 领导审批待办 todo task id */
    private String leaderAuditReplyTaskId;
}
