/*
 * Lists the branch-leader instruction rows page by page, one row per proposal and undertaking
 * unit, each joined to its proposal and lookup names. pageData builds the base query and narrows
 * the caller's Cnd in three ways: by instruction status, by the proposal's state, and by unit. The
 * state rule depends on whether the branch-leader read step is a node of the configured process.
 * Users without the tamange or sysadmin role are limited to units linked to them under the leader
 * role, and the paged map query then runs.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalBranchLeaderAudit;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.service.ViServiceImpl;
import io.v.nutz.util.ShiroUtil;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

import java.util.List;

/**
 * 分管校领导批示：proposal_branch_leader_audit 每个提案的每个承办单位一条
 */
@IocBean(args = {"refer:dao"})
public class ProposalBranchLeaderReadService extends ViServiceImpl<ProposalBranchLeaderAudit> {

    /** 分管校领导，sys_user_role.cbdwid 为其分管的承办单位 */
    private static final String LEADER_ROLE_ID = "153cba3fb88b4c88b7c1002f0eb63749";

    // Used both to tell whether the branch-leader step is a process node and to fetch the units
    // tied to the current user under the leader role.
    @Inject
    private ProposalProcessService proposalProcessService;

    public ProposalBranchLeaderReadService(Dao dao) {
        super(dao);
    }

    /**
     * 每行一个提案的一个承办单位；isAudit："false" 待批示，"true" 已批示，"" 全部。
     * 本节点不在流程中时列出已立案之后的提案。非 tamange、sysadmin 只看自己分管的承办单位
     */
    public Object pageData(PageForm page, Cnd cnd, ProposalSearch search) {
        // $condition is replaced by the Cnd set on the sql. proposal_info is inner-joined, so
        // instruction rows whose proposal no longer exists are dropped.
        Sql sql = Sqls.create("""
                SELECT
                	info.*,
                	bla.underTakeId,
                	bla.isAudit,
                	bla.auditId,
                	ut.unitName underTakeName,
                	pa.opinion auditOpinion,
                	su.username,
                	su.loginname,
                	state.stateName,
                	state.stateColor,
                	type.typeName,
                	jdh.jdhallname meetingName,
                	dbt.dbtname delegationName
                FROM
                	proposal_branch_leader_audit bla
                	JOIN proposal_info info ON info.id = bla.proposalId
                	LEFT JOIN `user` su ON su.id = info.createUser
                	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
                	LEFT JOIN proposal_type type ON type.id = info.typeId
                	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
                	LEFT JOIN proposal_undertake ut ON ut.id = bla.underTakeId
                	LEFT JOIN proposal_audit pa ON pa.id = bla.auditId
                $condition
                """);
        // In the process, pending rows must sit exactly at BRANCHLEADERREAD and "all" means that
        // state or later. Outside the process, both mean any state after CASE.
        boolean isNode = proposalProcessService.isNode(ProposalState.BRANCHLEADERREAD);
        // A null isAudit is treated as "", so it falls through to the default branch.
        switch (search.getIsAudit() == null ? "" : search.getIsAudit()) {
            case "true":
                // Done rows are filtered by isAudit = 1 only, with no limit on the proposal's
                // state.
                cnd.and("bla.isAudit", "=", 1);
                break;
            case "false":
                cnd.and("bla.isAudit", "=", 0);
                cnd.and("info.stateCode", isNode ? "=" : ">", isNode ? ProposalState.BRANCHLEADERREAD : ProposalState.CASE);
                break;
            default:
                cnd.and("info.stateCode", isNode ? ">=" : ">", isNode ? ProposalState.BRANCHLEADERREAD : ProposalState.CASE);
        }
        if (!ShiroUtil.hasAnyRoles("tamange,sysadmin")) {
            List<String> units = proposalProcessService.getUnderTakeId(ShiroUtil.getUserId(), LEADER_ROLE_ID);
            // An empty unit list is replaced by a one-element list so the IN clause always has an
            // operand.
            cnd.and("bla.underTakeId", "IN", units.isEmpty() ? List.of("") : units);
        }
        // The condition is attached only after every filter is added. listPageMap pages the map
        // rows by the form's page number and size.
        sql.setCondition(cnd);
        return listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }
}
