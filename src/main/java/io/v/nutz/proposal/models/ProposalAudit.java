/*
 * Entity for proposal_audit, one row per opinion. Rows are written by
 * ProposalAuditService.insertAudit, which fills userId, the user names and auditTime when they are
 * absent.
 */
package io.v.nutz.proposal.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;
import java.util.Date;

/**
 * 审核（意见）记录
 */
@Data
@Table("proposal_audit")
public class ProposalAudit implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String proposalId;
    /** 审核人 sys_user.id */
    private String userId;
    private String username;
    private String loginName;
    /** 通过 / 退回 */
    private Boolean flag;
    /** 意见 */
    @ColDefine(type = ColType.TEXT)
    private String opinion;
    /** 结果编码（sys_dict.code）或 JSON */
    @ColDefine(type = ColType.TEXT)
    private String other;
    /** 立案样式 sys_dict.code */
    private String determineTypeCode;
    /** 签名 sys_signature.id */
    private String signId;
    /**
     * Set to the current time by insertAudit when the sample leaves it null.
     */
    private Date auditTime;
}
