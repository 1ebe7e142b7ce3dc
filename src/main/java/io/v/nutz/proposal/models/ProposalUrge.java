/*
 * Entity for proposal_urge: one row each time a user urges a proposal, with that user and the
 * time.
 */
package io.v.nutz.proposal.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;
import java.util.Date;

/**
 * 催办记录
 */
@Data
@Table("proposal_urge")
public class ProposalUrge implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String proposalId;
    /** 催办人 sys_user.id */
    private String urgeUser;
    private Date urgeTime;
}
