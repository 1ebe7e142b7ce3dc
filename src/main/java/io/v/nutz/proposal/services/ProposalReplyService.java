/*
 * Keeps one ProposalReply row per proposal, undertaking unit and reply round, and drives the reply
 * step from those rows. Assigning units creates round 1, and newReplyRound copies the latest
 * round's units into the next round. unitReplyPage and nextWhenAllDone both look only at each
 * unit's highest replyNumber and only at the undertake types from needReplyTypes.
 * ProposalUnitReplyImplementationService reuses the same two methods for the implementation step.
 * audit saves or submits a reply across all conjoined proposals and, on submit, pushes
 * leader-approval to-do tasks; forwardReply hands a reply to another user, who then finds it
 * through getReplyIdList.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.proposal.models.ProposalBranchLeaderAudit;
import io.v.nutz.proposal.models.ProposalRelationUndertake;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskEnum;
import io.v.nutz.todoTask.TodoTaskInterface;
import io.v.nutz.web.commons.base.Globals;
import io.v.nutz.service.ViServiceImpl;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;
import io.v.nutz.proposal.models.ProposalReplyForward;
import org.nutz.dao.Cnd;
import org.nutz.lang.Strings;
import java.util.List;
import java.util.stream.Collectors;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.util.ShiroUtil;
import org.nutz.dao.Chain;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.lang.util.NutMap;

/**
 * 提案答复
 */
@IocBean(args = {"refer:dao"})
public class ProposalReplyService extends ViServiceImpl<ProposalReply> {

    // The Dao goes to ViServiceImpl, and every dao(), fetch, listMap and listPageMap call in this
    // class runs on it.
    public ProposalReplyService(Dao dao) {
        super(dao);
    }

    /**
     * 交办承办单位：为主办单位（undertakeType 1）和各协办单位（undertakeType 2）各建一条第 1 轮答复记录；空值和与主办重复的协办跳过
     */
    public void assignUndertake(String proposalId, String hostUnit, java.util.List<String> helpUnit) {
        // A blank host unit creates nothing, so a proposal can end up with only assisting units.
        if (org.nutz.lang.Strings.isNotBlank(hostUnit)) {
            insertUndertake(proposalId, hostUnit, 1, 1);
        }
        if (helpUnit != null) {
            // Blank ids, the host itself and repeats are dropped: host "A" with helpers
            // ["A","B","","B"] inserts a single type-2 row for "B".
            helpUnit.stream().filter(org.nutz.lang.Strings::isNotBlank).filter(v -> !v.equals(hostUnit)).distinct()
                    .forEach(v -> insertUndertake(proposalId, v, 2, 1));
        }
    }

    /**
     * 清除提案的承办单位（全部答复记录）
     */
    public void clearUndertake(String proposalId) {
        dao().clear(ProposalReply.class, org.nutz.dao.Cnd.where("proposalId", "=", proposalId));
        dao().clear(ProposalRelationUndertake.class, org.nutz.dao.Cnd.where("proposalId", "=", proposalId));
        // Only leader-audit rows with no auditId are removed. A kept row still counts in
        // insertUndertake's existence check, so assigning the same unit again creates no new
        // leader-audit row.
        dao().clear(ProposalBranchLeaderAudit.class, org.nutz.dao.Cnd.where("proposalId", "=", proposalId).and("auditId", "is", null));
    }

    /**
     * 再次答复：按最后一轮的各承办单位各建一条下一轮的答复记录
     */
    public void newReplyRound(String proposalId) {
        // Sorted by replyNumber descending, so the first element carries the latest round number.
        java.util.List<ProposalReply> last = dao().query(ProposalReply.class, org.nutz.dao.Cnd.where("proposalId", "=", proposalId).desc("replyNumber"));
        // With no reply rows there is no round to copy, and the relation flags are left unchanged.
        if (last.isEmpty()) {
            return;
        }
        // Clears the replied and committee-passed flags on every relation row of the proposal, so
        // the new round has to be submitted and reviewed again.
        dao().update(ProposalRelationUndertake.class, Chain.make("isReply", false).add("isCommitteePass", false), Cnd.where("proposalId", "=", proposalId));
        int number = last.get(0).getReplyNumber();
        // Rows numbered 2, 2 and 1 give number 2, so two round-3 rows are inserted with the same
        // units and types. Because the round is not 1, no relation or leader-audit rows are added.
        last.stream().filter(v -> v.getReplyNumber() == number)
                .forEach(v -> insertUndertake(proposalId, v.getReplyUnitId(), v.getUndertakeType(), number + 1));
    }

    // Always inserts an unsubmitted reply row. Only round 1 also creates the unit's relation row
    // and, if needed, its leader-audit row.
    private void insertUndertake(String proposalId, String unitId, int undertakeType, int replyNumber) {
        ProposalReply reply = new ProposalReply();
        reply.setProposalId(proposalId);
        reply.setReplyUnitId(unitId);
        reply.setUndertakeType(undertakeType);
        reply.setReplyNumber(replyNumber);
        reply.setIsReply(false);
        dao().insert(reply);
        if (replyNumber == 1) {
            // 承办关系（委员会审核、催办、统计读取）一条；该单位还没有分管领导批示记录时建一条
            ProposalRelationUndertake relation = new ProposalRelationUndertake();
            relation.setProposalId(proposalId);
            relation.setUndertakeId(unitId);
            relation.setUndertakeType(undertakeType);
            relation.setIsReply(false);
            relation.setIsCommitteePass(false);
            relation.setDelFlag(false);
            dao().insert(relation);
            // The early return skips only the leader-audit insert, because the relation row above
            // is already written. This keeps at most one leader-audit row per proposal and unit
            // created here.
            if (dao().count(ProposalBranchLeaderAudit.class, Cnd.where("proposalId", "=", proposalId).and("underTakeId", "=", unitId)) > 0) {
                return;
            }
            ProposalBranchLeaderAudit leaderAudit = new ProposalBranchLeaderAudit();
            leaderAudit.setProposalId(proposalId);
            leaderAudit.setUnderTakeId(unitId);
            leaderAudit.setIsAudit(0);
            dao().insert(leaderAudit);
        }
    }

    /**
     * 转给该用户代为答复的答复 id（proposal_reply_forward.userId）
     */
    public List<String> getReplyIdList(String userId) {
        // Blank reply ids and repeats are dropped. unitReplyPage uses the result to show forwarded
        // rows to the current user.
        return dao().query(ProposalReplyForward.class, Cnd.where("userId", "=", userId)).stream()
                .map(ProposalReplyForward::getReplyId).filter(Strings::isNotBlank).distinct().collect(Collectors.toList());
    }

    /** 承办单位负责人角色 T01 */
    private static final String UNDERTAKE_ROLE_ID = "2b17b5d68c754914b4637dddb66ea4ed";

    @Inject
    private ProposalProcessService proposalProcessService;

    @Inject
    private ProposalCommonService proposalCommonService;

    @Inject
    private TodoTaskInterface todoTaskInterface;

    /**
     * 答复提交后给该单位的分管校领导推送审批待办，待办 id 记在答复的 leaderAuditReplyTaskId，领导审批或退回时办结
     */
    private void pushLeaderTask(String proposalId, String unitId, Integer replyNumber) {
        // Processors are users who hold the role id in this query and are scoped to the unit
        // through cbdwid. User-role rows whose user no longer exists are dropped, and each
        // processor is identified by loginname.
        List<TodoTask.Processor> processors = dao().query(Sys_user_role.class, Cnd.where("roleId", "=", "153cba3fb88b4c88b7c1002f0eb63749").and("cbdwid", "=", unitId))
                .stream().map(v -> dao().fetch(Sys_user.class, v.getUserId())).filter(java.util.Objects::nonNull).map(v -> {
                    TodoTask.Processor processor = new TodoTask.Processor();
                    processor.setProcessorId(v.getLoginname());
                    return processor;
                }).collect(Collectors.toList());
        // With nobody to notify, no task is pushed and leaderAuditReplyTaskId keeps its earlier
        // value.
        if (processors.isEmpty()) {
            return;
        }
        ProposalInfo info = dao().fetch(ProposalInfo.class, proposalId);
        TodoTask task = new TodoTask();
        task.setTaskId(TodoTaskInterface.createTaskId(org.nutz.lang.random.R.UU16()));
        task.setSubject("【提案】" + info.getProposalName() + "--领导审批");
        // The initiator is the logged-in user who submitted the reply.
        task.setInitiatorId((String) ShiroUtil.getPrincipalProperty("loginname"));
        task.setPcViewUrl(Globals.AppDomain + "/platform/proposal/transact/leader/leaderAudit");
        task.setBizId(proposalId);
        task.setBizType("领导审批");
        task.setStatus(TodoTaskEnum.TaskStatus.ACTIVE.name());
        task.setCreateTime(cn.hutool.core.date.DateUtil.now());
        task.setProcessors(processors);
        todoTaskInterface.pushTask(task);
        // Stores the task id on this unit's row for this round only, so the approval or return
        // step can find and close that task.
        dao().update(ProposalReply.class, Chain.make("leaderAuditReplyTaskId", task.getTaskId()),
                Cnd.where("proposalId", "=", proposalId).and("replyUnitId", "=", unitId).and("replyNumber", "=", replyNumber));
    }

    /**
     * 回复意见列表：全部承办单位
     */
    public Object pageDataBySuperAdmin(PageForm page, Cnd cnd, ProposalSearch search) {
        // byUnit false lists every unit's rows with no per-user filter.
        return unitReplyPage(page, cnd, search, ProposalState.UNITREPLY, "isReply", false);
    }

    /**
     * 回复意见列表：本人负责的承办单位，及转给本人代办的答复
     */
    public Object pageDataByUnitAdmin(PageForm page, Cnd cnd, ProposalSearch search) {
        // byUnit true limits the rows to units the current user is responsible for and replies
        // forwarded to them.
        return unitReplyPage(page, cnd, search, ProposalState.UNITREPLY, "isReply", true);
    }

    /**
     * 承办单位最后一轮答复记录的列表，每行是一个提案的一个承办单位；协办单位无需答复时只列主办单位。
     * isAudit 为 "false"：处在 stateCode 环节且 doneField 未完成；"true"：doneField 已完成；其他：stateCode 及以后
     */
    public Pagination unitReplyPage(PageForm page, Cnd cnd, ProposalSearch search, int stateCode, String doneField, boolean byUnit) {
        // Returns one result row per reply row, joined with proposal, creator, state, type,
        // meeting, delegation and result-dictionary data. isConjoin is true when any
        // proposal_conjoin row's proposalIds JSON array contains the proposal id. $condition is
        // replaced by cnd.
        Sql sql = Sqls.create("""
                SELECT
                	info.*,
                	su.username,
                	su.loginname,
                	state.stateName,
                	state.stateColor,
                	type.typeName,
                	jdh.jdhallname meetingName,
                	dbt.dbtname delegationName,
                	result.`name` resultName,
                	pr.id replyId,
                	pr.replyUnitId underTakeId,
                	pr.undertakeType,
                	pr.replyNumber,
                	pr.isReply,
                	pr.isImplementState,
                	pr.replyTime,
                	pu.unitName underTakeName,
                	(SELECT count(1) > 0 FROM proposal_conjoin WHERE JSON_CONTAINS(proposalIds, JSON_QUOTE(info.id))) AS isConjoin
                FROM
                	proposal_reply pr
                	JOIN proposal_info info ON info.id = pr.proposalId
                	LEFT JOIN `user` su ON su.id = info.createUser
                	LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId
                	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
                	LEFT JOIN proposal_type type ON type.id = info.typeId
                	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
                	LEFT JOIN sys_dict result ON result.`code` = info.resultCode
                $condition
                """);
        cnd.and("pr.undertakeType", "in", needReplyTypes());
        // Keeps only each unit's latest round: a unit with rows for rounds 1 and 2 appears once,
        // as round 2.
        cnd.and(new Static("pr.replyNumber = (SELECT MAX(r.replyNumber) FROM proposal_reply r WHERE r.proposalId = pr.proposalId AND r.replyUnitId = pr.replyUnitId)"));
        // sNull turns a missing isAudit into a non-matching value, so it falls to default.
        // Example: with stateCode at the reply step, the default lists proposals at that step or
        // any later one.
        switch (Strings.sNull(search.getIsAudit())) {
            case "true" -> cnd.and("pr." + doneField, "=", true);
            // IS NOT TRUE also matches NULL, so rows whose flag was never set count as pending.
            case "false" -> cnd.and("info.stateCode", "=", stateCode).and(new Static("pr." + doneField + " IS NOT TRUE"));
            default -> cnd.and("info.stateCode", ">=", stateCode);
        }
        // The per-user filter is ORed inside its own group, so it narrows the conditions above
        // rather than widening them.
        if (byUnit) {
            String userId = ShiroUtil.getUserId();
            List<String> units = proposalProcessService.getUnderTakeId(userId, UNDERTAKE_ROLE_ID);
            List<String> replyIds = getReplyIdList(userId);
            SqlExpressionGroup mine = new SqlExpressionGroup();
            if (!units.isEmpty()) {
                mine.or("pr.replyUnitId", "in", units);
            }
            if (!replyIds.isEmpty()) {
                mine.or("pr.id", "in", replyIds);
            }
            // 既不负责承办单位也没有转来的答复：一行也不列
            cnd.and(units.isEmpty() && replyIds.isEmpty() ? new Static("1 = 0") : mine);
        }
        sql.setCondition(cnd);
        // Paging and the row-to-map conversion are done by listPageMap from the base service.
        return listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 需要答复的承办类型：主办 1；配置了协办单位需答复时再加协办 2
     */
    public List<Integer> needReplyTypes() {
        // A configuration value of null or false means only host units (type 1) must reply.
        return Boolean.TRUE.equals(proposalProcessService.getProposalConfig().getSlaveUnitConfig().getIsNeedReply()) ? List.of(1, 2) : List.of(1);
    }

    /**
     * 该单位在该提案上最后一轮的答复记录；没有时为 null
     */
    public ProposalReply lastReply(String proposalId, String unitId) {
        // fetch with a descending replyNumber order returns the highest round's row.
        return dao().fetch(ProposalReply.class, Cnd.where("proposalId", "=", proposalId).and("replyUnitId", "=", unitId).desc("replyNumber"));
    }

    /**
     * 能否答复：提案处在承办单位答复环节，该单位是承办单位且最后一轮尚未提交。code 为 0 表示可以
     */
    public Result checkCanReply(String proposalId, String underTakeId) {
        // Checks run in order and the first failure is returned: missing proposal, wrong step,
        // unit not assigned, latest round already submitted.
        ProposalInfo info = dao().fetch(ProposalInfo.class, Strings.sNull(proposalId));
        if (info == null) {
            return Result.error("提案不存在");
        }
        if (!ProposalState.UNITREPLY.equals(info.getStateCode())) {
            return Result.error("提案不在承办单位答复环节");
        }
        ProposalReply reply = lastReply(proposalId, underTakeId);
        if (reply == null) {
            return Result.error("该单位不是此提案的承办单位");
        }
        if (Boolean.TRUE.equals(reply.getIsReply())) {
            return Result.error("该单位已提交答复");
        }
        return Result.success();
    }

    /**
     * 保存或提交答复，并案的提案一并答复。reply 以 id（或 proposalId + replyUnitId）指明答复记录；
     * 提交时记下答复人、时间，待专委会审核（ProposalAuditService.committeeAudit 决定提案何时进入下一环节）
     */
    public void audit(ProposalReply reply, String replySign, Boolean isSave) {
        // A non-blank id takes precedence; otherwise the unit's latest round is used.
        ProposalReply row = Strings.isNotBlank(reply.getId()) ? fetch(reply.getId()) : lastReply(reply.getProposalId(), reply.getReplyUnitId());
        if (row == null) {
            throw new IllegalArgumentException("答复记录不存在");
        }
        // Failures from checkCanReply surface as IllegalStateException carrying its message. The
        // check covers only the row's own proposal, not the conjoined ones.
        Result can = checkCanReply(row.getProposalId(), row.getReplyUnitId());
        if (can.getCode() != 0) {
            throw new IllegalStateException(can.getMsg());
        }
        // replyType is set to 2 on every save and every submit.
        Chain chain = Chain.make("replyType", 2);
        if (Strings.isNotBlank(replySign)) {
            // Each call with a signature stores a new Sys_signature row and links its generated
            // id.
            chain.add("replySignId", dao().insert(new Sys_signature(replySign)).getId());
        }
        // Null content or result is left out of the update, so a partial save does not erase
        // earlier text.
        if (reply.getReplyContent() != null) {
            chain.add("replyContent", reply.getReplyContent());
        }
        if (reply.getReplyResult() != null) {
            chain.add("replyResult", reply.getReplyResult());
        }
        // isSave null or false means submit. Only an explicit true saves a draft.
        boolean submit = !Boolean.TRUE.equals(isSave);
        if (submit) {
            // Submitting also resets isLeaderAudit to false, so the leader must approve this
            // version again.
            chain.add("isReply", true).add("isLeaderAudit", false).add("replyTime", DateUtil.getDateTime()).add("replyPersonId", ShiroUtil.getUserId());
        }
        List<String> ids = proposalCommonService.findConjoin(row.getProposalId());
        // Writes the same fields to this unit's row of this round on every proposal returned by
        // findConjoin.
        dao().update(ProposalReply.class, chain, Cnd.where("proposalId", "in", ids)
                .and("replyUnitId", "=", row.getReplyUnitId()).and("replyNumber", "=", row.getReplyNumber()));
        if (submit) {
            // Each affected relation row is marked replied and sent back for committee review.
            dao().update(ProposalRelationUndertake.class, Chain.make("isReply", true).add("isCommitteePass", false),
                    Cnd.where("proposalId", "in", ids).and("undertakeId", "=", row.getReplyUnitId()));
            // One leader task is pushed per conjoined proposal.
            ids.forEach(id -> pushLeaderTask(id, row.getReplyUnitId(), row.getReplyNumber()));
        }
    }

    /**
     * 处在 stateCode 环节、需答复单位最后一轮的 doneField 都已为真的提案，进入流程的下一环节
     */
    public void nextWhenAllDone(List<String> proposalIds, int stateCode, String doneField) {
        for (String id : proposalIds) {
            ProposalInfo info = dao().fetch(ProposalInfo.class, id);
            // Proposals that are missing, have no state or sit at another step are skipped without
            // error.
            if (info == null || info.getStateCode() == null || info.getStateCode() != stateCode) {
                continue;
            }
            // Counts the latest-round rows of the required types whose flag is not true. The flag
            // column name is spliced into the SQL text through setVar.
            Sql undone = Sqls.fetchInt("""
                    SELECT COUNT(1) FROM proposal_reply pr
                    WHERE pr.proposalId = @id AND pr.undertakeType IN (@types) AND pr.$field IS NOT TRUE
                    	AND pr.replyNumber = (SELECT MAX(r.replyNumber) FROM proposal_reply r WHERE r.proposalId = pr.proposalId AND r.replyUnitId = pr.replyUnitId)
                    """).setParam("id", id).setParam("types", needReplyTypes()).setVar("field", doneField);
            dao().execute(undone);
            Integer next = proposalProcessService.getStateCode(id, ProposalStateDirectionEnum.NEXT, false);
            // The proposal advances only when nothing is pending and a next state exists. Example:
            // host done, helper pending, helpers required, so the count is 1 and the proposal
            // stays.
            if (undone.getInt() == 0 && next != null) {
                dao().update(ProposalInfo.class, Chain.make("stateCode", next), Cnd.where("id", "=", id));
            }
        }
    }

    /**
     * 所有轮次、所有承办单位的答复：unitName、replyNumber、replyTime（yyyy-MM-dd HH:mm:ss，未答复为 null）、
     * replySignData（签名 data URL）、replyContent 等
     */
    public List<NutMap> getUndertakeReply(String proposalId) {
        // Hosts are listed before helpers, then by round. DATE_FORMAT of a NULL replyTime yields
        // NULL.
        Sql sql = Sqls.create("""
                SELECT
                	pr.id,
                	pr.proposalId,
                	pr.replyUnitId,
                	pr.undertakeType,
                	pr.replyNumber,
                	pr.replyResult,
                	pr.implementState,
                	pr.replyContent,
                	DATE_FORMAT(pr.replyTime, '%Y-%m-%d %H:%i:%s') replyTime,
                	pu.unitName,
                	s.`data` replySignData
                FROM
                	proposal_reply pr
                	LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId
                	LEFT JOIN sys_signature s ON s.id = pr.replySignId
                WHERE
                	pr.proposalId = @proposalId
                ORDER BY pr.undertakeType, pr.replyNumber
                """).setParam("proposalId", proposalId);
        return listMap(sql);
    }

    /**
     * 同一承办单位的其他负责人、经办人（sys_user_role.cbdwid = unitId），可把答复转给他们
     */
    public List<NutMap> findSameUnitUser(String unitId) {
        // DISTINCT removes duplicates when a user holds both listed roles in the unit. The current
        // user is excluded.
        Sql sql = Sqls.create("""
                SELECT DISTINCT u.id, u.username, u.loginname
                FROM sys_user_role sur
                	JOIN sys_user u ON u.id = sur.userId
                WHERE sur.cbdwid = @unitId AND sur.roleId IN (@roles) AND u.id != @userId
                ORDER BY u.loginname
                """).setParam("unitId", unitId).setParam("roles", List.of(UNDERTAKE_ROLE_ID, "15e6c978ddd492df1ab53dade256c8fa"))
                .setParam("userId", Strings.sNull(ShiroUtil.getUserId()));
        return listMap(sql);
    }

    /**
     * 转发答复：每条记下转给谁（userId）代办；只给了 proposalId + replyUnitId 时取该单位最后一轮的答复
     */
    public void forwardReply(List<ProposalReplyForward> list) {
        for (ProposalReplyForward forward : list) {
            // A non-blank replyId takes precedence; otherwise the unit's latest round is used.
            ProposalReply reply = Strings.isNotBlank(forward.getReplyId()) ? fetch(forward.getReplyId()) : lastReply(forward.getProposalId(), forward.getReplyUnitId());
            // An exception stops the loop, and forwards from earlier items have already been
            // inserted by then.
            if (reply == null || Strings.isBlank(forward.getUserId())) {
                throw new IllegalArgumentException("转发的答复或人员不存在");
            }
            // The caller's proposal and unit fields are replaced with those of the resolved reply
            // row.
            forward.setReplyId(reply.getId());
            forward.setProposalId(reply.getProposalId());
            forward.setReplyUnitId(reply.getReplyUnitId());
            forward.setForwardUserId(ShiroUtil.getUserId());
            forward.setForwardTime(DateUtil.getDateTime());
            dao().insert(forward);
        }
    }

    /**
     * 提案人反馈评分：记一次反馈（轮次为已有最大轮次加一，反馈人为当前用户），提案进入反馈评分的下一环节
     */
    public void feedbackScore(io.v.nutz.proposal.models.ProposalFeedback feedback) {
        ProposalInfo info = dao().fetch(ProposalInfo.class, Strings.sNull(feedback.getProposalId()));
        if (info == null || !ProposalState.FEEDBACKSCORE.equals(info.getStateCode())) {
            throw new IllegalStateException("提案不在反馈评分环节");
        }
        io.v.nutz.proposal.models.ProposalFeedback last = dao().fetch(io.v.nutz.proposal.models.ProposalFeedback.class,
                Cnd.where("proposalId", "=", info.getId()).desc("feedbackNumber"));
        // The id is cleared so a caller-supplied id is not reused for the new row.
        feedback.setId(null);
        // Feedback numbers 1 and 2 already present give 3; no earlier feedback gives 1.
        feedback.setFeedbackNumber(last == null || last.getFeedbackNumber() == null ? 1 : last.getFeedbackNumber() + 1);
        feedback.setFeedbackPerson(ShiroUtil.getUserId());
        feedback.setFeedbackTime(DateUtil.getDateTime());
        dao().insert(feedback);
        // The next state comes from the step itself rather than from a per-proposal lookup, unlike
        // nextWhenAllDone.
        Integer next = proposalProcessService.getSomeNodeNextStateCode(ProposalState.FEEDBACKSCORE, ProposalStateDirectionEnum.NEXT);
        dao().update(ProposalInfo.class, Chain.make("stateCode", next), Cnd.where("id", "=", info.getId()));
    }
}
