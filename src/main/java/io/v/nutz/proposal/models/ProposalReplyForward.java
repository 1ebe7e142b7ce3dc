/*
 * Entity for proposal_reply_forward. It records that the reply of one unit on a proposal was
 * handed from forwardUserId to userId, and when.
 */
package io.v.nutz.proposal.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;
import java.util.Date;

/**
 * 答复转发：承办单位把答复交给本单位另一人代办
 */
@Data
@Table("proposal_reply_forward")
public class ProposalReplyForward implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** proposal_reply.id */
    private String replyId;
    private String proposalId;
    /** 承办单位 proposal_undertake.id */
    private String replyUnitId;
    /** 代办人 sys_user.id */
    private String userId;
    /** 转发人 sys_user.id */
    private String forwardUserId;
    /**
     * Time of the hand-over.
     */
    private Date forwardTime;
}
