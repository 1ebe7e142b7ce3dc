package io.v.nutz.proposal.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;
import org.nutz.dao.impl.jdbc.mysql.MysqlJsonAdaptor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 提案
 */
@Data
@Table("proposal_info")
public class ProposalInfo implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** 提案编号：年份 + 序号，按数值取最大 */
    @ColDefine(type = ColType.INT, width = 11)
    private String proposalCode;
    private String oldProposalCode;
    private String proposalName;
    /** 案由（HTML） */
    @ColDefine(type = ColType.TEXT)
    private String brief;
    /** 建议措施（HTML） */
    @ColDefine(type = ColType.TEXT)
    private String measures;
    /** 提案人 sys_user.id */
    private String createUser;
    private Date createTime;
    /** 状态编码 proposal_state.stateCode */
    private Integer stateCode;
    /** 提案类别 proposal_type.id */
    private String typeId;
    /** 教代会 jdh_jdhxx.id */
    private String teacherMeetingId;
    /** 代表团 jdh_dbt.id */
    private String delegationId;
    /** 代表团所属分工会 */
    private String delegationUnionId;
    /** 代表团长审核意见 proposal_audit.id */
    private String delegationAuditId;
    /** 预审意见 proposal_audit.id（预审通过时记下） */
    private String preAuditId;
    /** 提交方式 sys_dict.code */
    private String mannerCode;
    /** 立案结果 sys_dict.code：determine / opinion / notGive */
    private String resultCode;
    /** 立案样式 sys_dict.code：emphasis / ordinary */
    private String determineTypeCode;
    /** 提案人签名 sys_signature.id */
    private String signId;
    /** 主办单位 proposal_undertake.id */
    private String implementUnitId;
    /** 立案审核意见 proposal_audit.id */
    private String caseAuditId;
    /** 承办单位确认意见 proposal_audit.id */
    private String caseUnitAuditId;
    /** 办结意见 proposal_audit.id */
    private String caseFinishOpinionAuditId;
    /** 提案委员会审查意见 */
    @ColDefine(type = ColType.TEXT)
    private String caseCheckAuditId;
    /** 审查结果：0 未通过 */
    private Integer caseCheckResult;
    /** 审查后是否需要再次审批：0/1 */
    private Integer caseCheckNeedSecondAudit;
    /** 委员阅读意见 proposal_audit.id 列表（JSON 数组） */
    @ColDefine(type = ColType.TEXT, adaptor = MysqlJsonAdaptor.class)
    private List<String> membersOpinions;
    /** 执委会意见 */
    @ColDefine(type = ColType.TEXT)
    private String executorOpinion;
    /** 校长、书记审阅意见 proposal_audit.id 列表（JSON 数组） */
    @ColDefine(type = ColType.TEXT)
    private String secretaryOpinions;
    /** 分管校领导批示意见（JSON 数组） */
    @ColDefine(type = ColType.TEXT)
    private String branchLeaderOpinions;
    /** 优秀提案 */
    private Boolean excellent;
    /** 公开 */
    private Boolean publicity;
}
