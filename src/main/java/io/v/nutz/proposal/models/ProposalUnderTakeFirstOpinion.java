/*
 * Entity for proposal_under_take_first_opinion. It stores, per proposal and unit, whether the unit
 * can undertake the case, the opinion text, who wrote it and when.
 */
package io.v.nutz.proposal.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;
import java.util.Date;

/**
 * 承办单位签收时的初审意见
 */
@Data
@Table("proposal_under_take_first_opinion")
public class ProposalUnderTakeFirstOpinion implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String proposalId;
    /** proposal_undertake.id */
    private String underTakeId;
    /** 能否办理 */
    private Boolean canTake;
    @ColDefine(type = ColType.TEXT)
    private String opinion;
    private Date opionTime;
    /** 填写人 sys_user.id */
    private String userId;
}
