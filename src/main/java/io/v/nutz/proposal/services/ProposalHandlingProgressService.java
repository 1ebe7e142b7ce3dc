/*
 * Lists the handling progress of proposals filed as "determine". PAGE_SQL joins each proposal to
 * all of its reply rows, and grouping by proposal collapses them into host and help unit name
 * lists and reply counts. The latest feedback name comes from a correlated subquery. pageData
 * builds the conditions and hands the SQL to ProposalInfoService.pageData with the search.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 办理进度：已立案提案的当前状态、主办/协办单位、已答复单位数与最新反馈
 */
@IocBean
public class ProposalHandlingProgressService {

    @Inject
    private ProposalInfoService proposalInfoService;

    /**
     * pruMaster joins the names of type 1 units and pruSlave those of type 2; non-matching rows
     * give NULL and are skipped. Example: host A replied and helper B did not gives pruMaster A,
     * pruSlave B, unitCount 2, replyCount 1. The feedback name comes from the row with the highest
     * feedbackNumber.
     */
    private static final String PAGE_SQL = """
            SELECT
            	info.*,
            	su.username,
            	su.loginname,
            	state.stateName,
            	state.stateColor,
            	type.typeName,
            	jdh.jdhallname meetingName,
            	dbt.dbtname delegationName,
            	GROUP_CONCAT(DISTINCT CASE WHEN pr.undertakeType = 1 THEN pu.unitName END) pruMaster,
            	GROUP_CONCAT(DISTINCT CASE WHEN pr.undertakeType = 2 THEN pu.unitName END) pruSlave,
            	COUNT(DISTINCT pr.replyUnitId) unitCount,
            	COUNT(DISTINCT CASE WHEN pr.isReply IS TRUE THEN pr.replyUnitId END) replyCount,
            	(SELECT fd.`name` FROM proposal_feedback pf LEFT JOIN sys_dict fd ON fd.`code` = pf.feedbackCode
            	 WHERE pf.proposalId = info.id ORDER BY pf.feedbackNumber DESC LIMIT 1) feedBackResultName
            FROM
            	proposal_info info
            	LEFT JOIN `user` su ON su.id = info.createUser
            	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
            	LEFT JOIN proposal_type type ON type.id = info.typeId
            	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
            	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
            	LEFT JOIN proposal_reply pr ON pr.proposalId = info.id
            	LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId
            $condition
            """;

    /**
     * 已立案提案分页；stateCnd 为要看的状态编码（如 900、1000），为空时全部状态
     */
    public Object pageData(PageForm page, ProposalSearch search, String[] stateCnd) {
        // Only "determine" proposals are shown; "opinion" and "notGive" ones never appear here.
        Cnd cnd = Cnd.where("info.resultCode", "=", "determine");
        // A null or empty stateCnd keeps every state.
        if (stateCnd != null && stateCnd.length > 0) {
            cnd.and("info.stateCode", "in", stateCnd);
        }
        // Grouping is needed because the query aggregates; without it the join would give one row
        // per reply instead of one per proposal.
        cnd.groupBy("info.id");
        return proposalInfoService.pageData(Sqls.create(PAGE_SQL), page, search, cnd);
    }
}
