/*
 * Query object bound from list-page request parameters. isAudit has its own default; every other
 * field defaults to null when absent.
 */
package io.v.nutz.proposal.models;

import lombok.Data;

import java.io.Serializable;

/**
 * 提案列表的查询条件（请求参数）
 */
@Data
public class ProposalSearch implements Serializable {
    /** "true" 已审核，"false" 未审核，"" 全部 */
    private String isAudit = "";
    /** 教代会 jdh_jdhxx.id */
    private String meetingId;
    /** 提案人姓名或账号 */
    private String createUser;
    /**
     * The delegation, union, unit and result-code fields each hold one id or code to filter the
     * list by.
     */
    private String delegationId;
    private String unionId;
    private String unitId;
    private String resultCode;
    /** 提案名称或编号 */
    private String searchKeyWord;
}
