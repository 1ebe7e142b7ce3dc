/*
 * Entity for proposal_branch_leader_audit; it tracks, per proposal and undertaking unit, whether
 * the branch leader has commented and which audit row holds the comment.
 */
package io.v.nutz.proposal.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 分管校领导批示：每个提案的每个承办单位一条
 */
@Data
@Table("proposal_branch_leader_audit")
public class ProposalBranchLeaderAudit implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String proposalId;
    /** proposal_undertake.id */
    private String underTakeId;
    /** 0 未批示，1 已批示 */
    private Integer isAudit;
    /** 批示意见 proposal_audit.id */
    private String auditId;
}
