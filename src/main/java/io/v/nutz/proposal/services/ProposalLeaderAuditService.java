/*
 * Lists and approves the replies of undertaking units at the leader-approval stage. pageData joins
 * each reply with its proposal, author, state and unit. Users without the tamange or sysadmin role
 * see only replies from the units they are assigned to under the leader role. audit marks every
 * replied record, across the linked proposals, of the units that getUnderTakeByLeaderAndProId
 * returns as approved and completes each record's to-do task. Afterwards it moves to the next
 * enabled node each such proposal that is at LEADERAUDIT and has no replied reply still waiting
 * for approval.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.service.ViServiceImpl;
import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskEnum;
import io.v.nutz.todoTask.TodoTaskInterface;
import io.v.nutz.util.ShiroUtil;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;

import java.util.List;

/**
 * 领导审批承办单位的答复
 */
@IocBean(args = {"refer:dao"})
public class ProposalLeaderAuditService extends ViServiceImpl<ProposalReply> {

    /** 分管校领导，sys_user_role.cbdwid 为其分管的承办单位 */
    private static final String LEADER_ROLE_ID = "153cba3fb88b4c88b7c1002f0eb63749";

    @Inject
    private ProposalCommonService proposalCommonService;
    @Inject
    private ProposalProcessService proposalProcessService;
    @Inject
    private TodoTaskInterface todoTaskInterface;

    public ProposalLeaderAuditService(Dao dao) {
        super(dao);
    }

    /**
     * 已答复的答复，每行一个承办单位的一次答复；isAudit："false" 待审批，"true" 已审批，"" 全部。
     * 非 tamange、sysadmin 只看自己分管的承办单位
     */
    public Object pageData(PageForm page, Cnd cnd, ProposalSearch search) {
        Sql sql = Sqls.create("""
                SELECT
                	pr.*,
                	info.proposalCode,
                	info.proposalName,
                	info.stateCode,
                	info.teacherMeetingId,
                	su.username,
                	su.loginname,
                	state.stateName,
                	state.stateColor,
                	ut.unitName replyUnitName
                FROM
                	proposal_reply pr
                	LEFT JOIN proposal_info info ON info.id = pr.proposalId
                	LEFT JOIN `user` su ON su.id = info.createUser
                	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
                	LEFT JOIN proposal_undertake ut ON ut.id = pr.replyUnitId
                $condition
                """);
        // Only replies that have actually been submitted are listed, whatever the audit filter.
        cnd.and(new Static("pr.isReply IS TRUE"));
        // A null filter is treated like an empty one and falls through to the default branch.
        switch (search.getIsAudit() == null ? "" : search.getIsAudit()) {
            case "true":
                cnd.and(new Static("pr.isLeaderAudit IS TRUE"));
                break;
            case "false":
                // Waiting means the proposal sits at LEADERAUDIT and the reply is not yet
                // approved; IS NOT TRUE also counts a null flag as not approved.
                cnd.and("info.stateCode", "=", ProposalState.LEADERAUDIT).and(new Static("pr.isLeaderAudit IS NOT TRUE"));
                break;
            default:
                // The default branch lists every reply whose proposal has reached or passed
                // LEADERAUDIT.
                cnd.and("info.stateCode", ">=", ProposalState.LEADERAUDIT);
        }
        if (!ShiroUtil.hasAnyRoles("tamange,sysadmin")) {
            List<String> units = proposalProcessService.getUnderTakeId(ShiroUtil.getUserId(), LEADER_ROLE_ID);
            // A user with no assigned units gets a one-element list holding the empty string, so
            // the IN clause keeps a value and matches only replies whose unit id is that empty
            // string.
            cnd.and("pr.replyUnitId", "IN", units.isEmpty() ? List.of("") : units);
        }
        sql.setCondition(cnd);
        return listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 审批通过：并案提案中同一分管领导负责的各承办单位的答复记为已审批（审批人、时间、意见、签名），
     * 完成其待办；提案的答复全部审批后进入下一节点
     */
    public void audit(ProposalReply reply) {
        // The ids come from findConjoin for this proposal, and the update below runs over all of
        // them.
        List<String> conjoin = proposalCommonService.findConjoin(reply.getProposalId());
        List<String> underTakeList = proposalCommonService.getUnderTakeByLeaderAndProId(reply.getReplyUnitId(), reply.getProposalId());
        List<ProposalReply> replies = dao().query(ProposalReply.class, Cnd.where("proposalId", "in", conjoin)
                .and("replyUnitId", "in", underTakeList).and("isReply", "=", true));
        for (ProposalReply v : replies) {
            // The approval fields come from the submitted reply and the current user. An existing
            // check number is kept, and a missing one becomes 1.
            Chain chain = Chain.make("isLeaderAudit", true)
                    .add("leaderId", ShiroUtil.getUserId())
                    .add("leaderCheckTime", DateUtil.getDateTime())
                    .add("leaderCheckOpinion", reply.getLeaderCheckOpinion())
                    .add("leaderSignId", reply.getLeaderSignId())
                    .add("leaderCheckNumber", v.getLeaderCheckNumber() == null ? 1 : v.getLeaderCheckNumber());
            dao().update(ProposalReply.class, chain, Cnd.where("id", "=", v.getId()));
            completeLeaderTask(v);
        }
        // A proposal advances only when it is at LEADERAUDIT and has no replied-but-unapproved
        // reply left. If two units replied and only one is approved here, left is 1 and the
        // proposal stays.
        for (String proposalId : conjoin) {
            ProposalInfo info = dao().fetch(ProposalInfo.class, proposalId);
            int left = dao().count(ProposalReply.class, Cnd.where("proposalId", "=", proposalId)
                    .and(new Static("isReply IS TRUE AND isLeaderAudit IS NOT TRUE")));
            if (info != null && ProposalState.LEADERAUDIT.equals(info.getStateCode()) && left == 0) {
                dao().update(ProposalInfo.class, Chain.make("stateCode",
                        proposalProcessService.getSomeNodeNextStateCode(ProposalState.LEADERAUDIT, ProposalStateDirectionEnum.NEXT)),
                        Cnd.where("id", "=", proposalId));
            }
        }
    }

    /**
     * 办结该答复的领导审批待办（leaderAuditReplyTaskId），办理人为当前用户
     */
    public void completeLeaderTask(ProposalReply reply) {
        // A reply with no task id, or whose task row no longer exists, is skipped without error.
        TodoTask todoTask = Strings.isBlank(reply.getLeaderAuditReplyTaskId()) ? null : dao().fetch(TodoTask.class, reply.getLeaderAuditReplyTaskId());
        if (todoTask != null) {
            // The processor is recorded as the current user's login name, which must be present in
            // the principal.
            todoTask.setProcessorId(ShiroUtil.getPrincipalProperty("loginname").toString());
            todoTask.setStatus(TodoTaskEnum.TaskStatus.COMPLETE.name());
            todoTaskInterface.updateTask(todoTask);
        }
    }
}
