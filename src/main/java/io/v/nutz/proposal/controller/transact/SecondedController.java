/*
 * Serves the pages where seconders see and answer their seconding invitations on proposals.
 * pageData and getSecondedList each build a joined query over seconding records whose `$condition`
 * placeholder is filled from a CndPlus built from the user's roles and the search fields. For
 * sysadmin, pageData also attaches the other seconding records of each proposal as children.
 * doAudit records the current user's answer with a signature. Depending on the configured submit
 * mode, it may then move the proposal to its next state and notify, and it finally completes the
 * linked to-do task. No state is kept between calls beyond the injected DAO and services.
 */
package io.v.nutz.proposal.controller.transact;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.mode.ProposalSubmitMode;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.proposal.services.ProposalSecondedService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskEnum;
import io.v.nutz.todoTask.TodoTaskInterface;
import io.v.nutz.util.ShiroUtil;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/proposal/transact/seconded")
@Ok("json:full")
@IocBean
public class SecondedController {

    /**
     * Used directly by doAudit for the ownership count, the config fetch and the updates of
     * seconding, proposal and to-do rows.
     */
    @Inject
    private Dao dao;
    @Inject
    private ProposalInfoService proposalInfoService;
    @Inject
    private ProposalProcessService proposalProcessService;
    @Inject
    private SysSignatureService sysSignatureService;
    @Inject
    private ProposalSecondedService proposalSecondedService;
    @Inject
    private TodoTaskInterface todoTaskInterface;

    /**
     * 页面
     */
    @At("")
    @Ok("beetl:/platform/proposal/transact/seconded.html")
    @RequiresPermissions("proposal.transact.seconded")
    public void index() {
    }


    /**
     * 分页数据
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        CndPlus cnd = CndPlus.create();
        // One row per seconding record. The LEFT JOINs keep a seconding row even when its
        // proposal, users or lookup rows are absent, and `$condition` is replaced by the CndPlus
        // passed to setCondition further down.
        Sql sql = Sqls.create(" SELECT\n" +
                " \tinfo.*,\n" +
                " \tps.id secondedId,\n" +
                " \tps.isAgree,\n" +
                " \tpsu.username secondedUserName,\n" +
                " \tsu.username,\n" +
                " \tsu.loginname,\n" +
                " \tstate.stateName,\n" +
                " \tstate.stateColor,\n" +
                " \ttype.typeCode,\n" +
                " \ttype.typeName,\n" +
                " \tjdh.jdhallname meetingName,\n" +
                " \tdbt.dbtname delegationName,\n" +
                " \tdbt.`code` delegationCode,\n" +
                " \tmanner.`name` mannerName,\n" +
                " \tresult.`name` resultName\n" +
                " FROM\n" +
                " \tproposal_seconded ps\n" +
                " \tLEFT JOIN proposal_info info ON info.id = ps.proposalId\n" +
                " \tLEFT JOIN `user` su ON su.id = info.createUser\n" +
                " \tLEFT JOIN `user` psu ON psu.id = ps.seconderId\n" +
                " \tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                " \tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                " \tLEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                " \tLEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                " \tLEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                " \tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                "\t$condition\n");

        // Unless the user holds one of the listed roles, only invitations addressed to the current
        // user (seconderId equal to the principal id) are listed.
        if (!ShiroUtil.hasAnyRoles("tamange,sysadmin")) {
            cnd.and("ps.seconderId", "=", ShiroUtil.getPrincipalProperty("id"));
        }
        // Relies on state codes being ordered, so that ">=" keeps proposals whose state is
        // UNSUBMIT or later.
        cnd.and("info.stateCode", ">=", ProposalState.UNSUBMIT);

        // A value of "true" means already answered: the state is INVIRTE or later and isAgree is
        // set. Any other non-blank value means pending: the state is exactly INVIRTE and isAgree
        // is null. A blank value applies neither filter.
        if (Strings.isNotBlank(search.getIsAudit())) {
            if (search.getIsAudit().equals("true")) {
                cnd.and("info.stateCode", ">=", ProposalState.INVIRTE).and("ps.isAgree", "is not", null);
            } else {
                cnd.and("info.stateCode", "=", ProposalState.INVIRTE).and("ps.isAgree", "is", null);
            }
        }
        // the column name goes into the SQL as-is, so only plain identifiers are accepted
        if (Strings.isNotBlank(page.getSearchName()) && Strings.isNotBlank(page.getSearchKeyword())
                && page.getSearchName().matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            // The LIKE runs on a caller-chosen column only when both name and keyword are
            // non-blank and the name matches the identifier pattern. For example,
            // "info.proposalName" passes, while "x)" is silently ignored.
            cnd.where().andLike(page.getSearchName(), page.getSearchKeyword());
        }
        if (Strings.isNotBlank(search.getCreateUser())) {
            // The creator filter matches either the username or the login name, grouped so that
            // the OR stays inside the surrounding AND conditions.
            SqlExpressionGroup group = new SqlExpressionGroup();
            group.orLike("su.username", search.getCreateUser());
            group.orLike("su.loginname", search.getCreateUser());
            cnd.and(group);
        }
        cnd.andExcludeEmpty("info.teacherMeetingId", "=", search.getMeetingId());
        //所属委办
        cnd.andExcludeEmpty("info.delegationId", "=", search.getDelegationId());
        cnd.andExcludeEmpty("su.unionId", "=", search.getUnionId());
        cnd.andExcludeEmpty("su.unitId", "=", search.getUnitId());
        // Sysadmin sees every seconding row, so grouping by info.id leaves one row per proposal,
        // and the remaining rows of that proposal are loaded as children below.
        if (ShiroUtil.hasRole("sysadmin")) {
            cnd.groupBy("info.id");
        }

        // Sorts by proposal code, then state, then newest first, then by whether the invitation
        // was agreed.
        cnd.asc("info.proposalCode").asc("info.stateCode").desc("info.createTime");
        cnd.asc("ps.isAgree");
        sql.setCondition(cnd);

        // Non-sysadmin users get the flat page as is, with no child lookups.
        if (!ShiroUtil.hasRole("sysadmin")) {
            return proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
        }

        Pagination pagination = proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
        List<NutMap> list = pagination.getList();
        // Runs one extra query per row on the page; for example, a page of 10 proposals issues 10
        // child queries. hasSeconded becomes true when the proposal has at least one other
        // seconding record.
        list.forEach((v) -> {
            Sql sqlChild = Sqls.create(" SELECT\n" +
                    " \tinfo.*,\n" +
                    " \tps.id secondedId,\n" +
                    " \tps.isAgree,\n" +
                    " \tpsu.username secondedUserName,\n" +
                    " \tsu.username,\n" +
                    " \tsu.loginname,\n" +
                    " \tstate.stateName,\n" +
                    " \tstate.stateColor,\n" +
                    " \ttype.typeName,\n" +
                    " \tjdh.jdhallname meetingName,\n" +
                    " \tdbt.dbtname delegationName,\n" +
                    " \tmanner.`name` mannerName,\n" +
                    " \tresult.`name` resultName\n" +
                    "\n" +
                    " FROM\n" +
                    " \tproposal_seconded ps\n" +
                    " \tLEFT JOIN proposal_info info ON info.id = ps.proposalId\n" +
                    " \tLEFT JOIN sys_user su ON su.id = info.createUser\n" +
                    " \tLEFT JOIN sys_user psu ON psu.id = ps.seconderId\n" +
                    " \tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                    " \tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                    " \tLEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                    " \tLEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                    " \tLEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                    " \tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                    "\t$condition\n");
            CndPlus cndChild = CndPlus.create();
            // Children are the same proposal's seconding records, minus the one already shown as
            // the parent row.
            cndChild.and("info.id", "=", v.getString("id"));
            cndChild.and("ps.id", "!=", v.getString("secondedId"));
            cndChild.asc("info.stateCode").desc("info.createTime");
            cndChild.asc("ps.isAgree");
            sqlChild.setCondition(cndChild);
            List<NutMap> childList = proposalInfoService.listMap(sqlChild);
            v.setv("children", childList);
            v.setv("hasSeconded", Lang.isNotEmpty(childList));
        });
        pagination.setList(list);
        return pagination;
    }

    /**
     * 审核
     */
    @At
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresAuthentication
    public Object doAudit(String secondedId, String proposalId, Boolean flag, String seconderSign) {
        // Both ids are required. Without them an error is returned before anything is written.
        if (StrUtil.isBlank(secondedId) || StrUtil.isBlank(proposalId)) {
            return Result.error().addMsg("参数丢失");
        }
        // The seconding row must match the given id, the given proposal and the current user as
        // seconder. Otherwise the user is answering an invitation that is not theirs, and nothing
        // is written.
        if (dao.count(ProposalSeconded.class, Cnd.where("id", "=", secondedId).and("proposalId", "=", proposalId).and("seconderId", "=", ShiroUtil.getUserId())) == 0) {
            return Result.error().addMsg("只能答复自己的附议邀请");
        }
        //获取配置表
        ProposalConfig proposalConfig = dao.fetch(ProposalConfig.class);

        // The signature row is stored first so that its id can be saved on the seconding row
        // together with the agree flag and the answer time. All writes share the READ_COMMITTED
        // transaction set by @Aop.
        String seconderSignId = sysSignatureService.insert(new Sys_signature(seconderSign)).getId();
        dao.update(ProposalSeconded.class, Chain.make("isAgree", flag).add("seconderSignId", seconderSignId).add("secondedTime", DateUtil.getDate()), Cnd.where("id", "=", secondedId));

        //查询提案的附议记录
        List<NutMap> secondedList = proposalInfoService.listMap(Sqls.create("SELECT * FROM proposal_seconded WHERE proposalId = @proposalId").setParam("proposalId", proposalId));

        //判断附议模式
        if (proposalConfig.getSubmitMode().equals(ProposalSubmitMode.AMT.getCode()) && secondedList.stream().allMatch(v -> StrUtil.isNotBlank(v.getString("isAgree")))) {

            // In AMT mode the proposal is evaluated only once every invitee has a non-blank
            // isAgree. The list is read after this answer was saved, so this answer counts. For
            // example, with 5 invitees, 3 agreeing and seconderNum 3, 3 >= 3 and the proposal
            // advances.
            long agreeCount = secondedList.stream().filter(x -> x.getInt("isAgree") == 1).count();
            //达到附议数
            if (agreeCount >= proposalConfig.getSeconderNum()) {
                //获取下一状态
                Integer stateCode = proposalProcessService.getStateCode(proposalId, ProposalStateDirectionEnum.NEXT, false);

                // Moves the proposal to the next state given by the process service, then notifies
                // through sendMsgToHead.
                dao.update(ProposalInfo.class, Chain.make("stateCode", stateCode), Cnd.where("id", "=", proposalId));
                proposalSecondedService.sendMsgToHead(proposalId);
            }

        }

        // In AUTOMATIC mode the proposal advances as soon as an agreeing answer makes the agree
        // count exactly seconderNum. For example, with seconderNum 2, the second agreement
        // triggers the move, and a third agreement no longer matches the "==" test, so the
        // proposal does not advance twice.
        if (proposalConfig.getSubmitMode().equals(ProposalSubmitMode.AUTOMATIC.getCode())) {
            long agreeCount = secondedList.stream().filter(v -> v.getInt("isAgree") == 1).count();
            if (Boolean.TRUE.equals(flag) && agreeCount == proposalConfig.getSeconderNum()) {
                //获取下一状态
                Integer stateCode = proposalProcessService.getStateCode(proposalId, ProposalStateDirectionEnum.NEXT, false);

                dao.update(ProposalInfo.class, Chain.make("stateCode", stateCode), Cnd.where("id", "=", proposalId));
                proposalSecondedService.sendMsgToHead(proposalId);
            }
        }

        //更新待办任务状态
        ProposalSeconded proposalSeconded = dao.fetch(ProposalSeconded.class, secondedId);
        // The to-do task linked to this invitation is closed with the current login name as its
        // processor. A missing task id or a missing task row is skipped.
        if (StrUtil.isNotBlank(proposalSeconded.getTaskId())) {
            TodoTask todoTask = dao.fetch(TodoTask.class, proposalSeconded.getTaskId());
            if (todoTask != null) {
                todoTask.setProcessorId(ShiroUtil.getPrincipalProperty("loginname").toString());
                todoTask.setStatus(TodoTaskEnum.TaskStatus.COMPLETE.name());
                todoTaskInterface.updateTask(todoTask);
            }
        }
        // Success returns null, while the two failure paths above return Result errors.
        return null;
    }

    /**
     * 获取同一提案的其他附议记录
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getSecondedList(String id, String secondedId) {
        // Same joined query as the sysadmin child lookup in pageData, plus a constant hasChildren
        // of false on every row.
        Sql sql = Sqls.create(" SELECT\n" +
                " \tinfo.*,\n" +
                " \tps.id secondedId,\n" +
                " \tps.isAgree,\n" +
                " \tpsu.username secondedUserName,\n" +
                " \tsu.username,\n" +
                " \tsu.loginname,\n" +
                " \tstate.stateName,\n" +
                " \tstate.stateColor,\n" +
                " \ttype.typeName,\n" +
                " \tjdh.jdhallname meetingName,\n" +
                " \tdbt.dbtname delegationName,\n" +
                " \tmanner.`name` mannerName,\n" +
                " \tresult.`name` resultName,\n" +
                " \tfalse AS 'hasChildren'\n" +
                " FROM\n" +
                " \tproposal_seconded ps\n" +
                " \tLEFT JOIN proposal_info info ON info.id = ps.proposalId\n" +
                " \tLEFT JOIN sys_user su ON su.id = info.createUser\n" +
                " \tLEFT JOIN sys_user psu ON psu.id = ps.seconderId\n" +
                " \tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                " \tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                " \tLEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                " \tLEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                " \tLEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                " \tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                "\t$condition\n");
        CndPlus cnd = CndPlus.create();
        // Returns the other seconding records of proposal id, excluding secondedId, in the same
        // order used for pageData children.
        cnd.and("info.id", "=", id);
        cnd.and("ps.id", "!=", secondedId);
        cnd.asc("info.stateCode").desc("info.createTime");
        cnd.asc("ps.isAgree");
        sql.setCondition(cnd);

        return proposalInfoService.listMap(sql);
    }

}
