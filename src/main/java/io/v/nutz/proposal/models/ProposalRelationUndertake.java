/*
 * Entity for proposal_relation_undertake, linking a proposal to a unit.
 * ProposalAuditService.committeeAudit reads live rows (delFlag false) and sets their reply and
 * pass flags.
 */
package io.v.nutz.proposal.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 提案与承办单位的关系
 */
@Data
@Table("proposal_relation_undertake")
public class ProposalRelationUndertake implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String proposalId;
    /** proposal_undertake.id */
    private String undertakeId;
    /** 1 主办，2 协办 */
    private Integer undertakeType;
    /**
     * Set back to false, together with isCommitteePass, when the committee returns the reply.
     */
    private Boolean isReply;
    private Boolean isCommitteePass;
    private Boolean delFlag;
}
