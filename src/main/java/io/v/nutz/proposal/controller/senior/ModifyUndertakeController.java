/*
 * Lets a senior user change the host unit and help units of a proposal after case assignment.
 * pageData lists proposals with stateCode from CASEUNIT up to, but not including, FEEDBACKSCORE
 * and resultCode other than "notGive". Each row also carries the host unit name and the
 * comma-joined help unit names from the first reply round. doEdit compares the submitted units
 * with the ProposalReply rows of the given id, then deletes removed units and inserts new ones for
 * every id from findConjoin. Finally it either moves each proposal to UNITREPLY or overwrites its
 * case-unit audit opinion.
 */
package io.v.nutz.proposal.controller.senior;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalInfoService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * RequiresAuthentication at class level covers every action, which is why pageData has no guard of
 * its own.
 */
@IocBean
@Ok("json:full")
@RequiresAuthentication
@At("/platform/proposal/senior/modify/undertake")
public class ModifyUndertakeController {

    @Inject
    private ProposalInfoService proposalInfoService;

    @Inject
    private ProposalCommonService proposalCommonService;

    @Inject
    private Dao dao;

    @At("")
    @Ok("beetl:/platform/proposal/senior/modifyUndertake.html")
    @RequiresPermissions("proposal.senior.modify")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(PageForm page, ProposalSearch search) {
        // undertakeType 1 marks the host unit and 2 the help units, matching the values doEdit
        // writes. Both subqueries look only at replyNumber 1. GROUP_CONCAT joins the help unit
        // names into one string, and each subquery yields NULL when a proposal has no matching
        // rows.
        Sql sql = Sqls.create("SELECT\n" +
                "\tinfo.*,\n" +
                "\tsu.username,\n" +
                "\tsu.loginname,\n" +
                "\tstate.stateName,\n" +
                "\tstate.stateColor,\n" +
                "\ttype.typeCode,\n" +
                "\ttype.typeName,\n" +
                "\tjdh.jdhallname meetingName,\n" +
                "\tdbt.dbtname delegationName,\n" +
                "\tmanner.`name` mannerName,\n" +
                "\tresult.`name` resultName,\n" +
                "\t(\n" +
                "  \tSELECT\n" +
                "  \t\tpu.unitName\n" +
                "  \tFROM\n" +
                "  \t\tproposal_reply pr\n" +
                "  \t\tLEFT JOIN  proposal_undertake pu ON pu.id = pr.replyUnitId\n" +
                "  \tWHERE\n" +
                "  \t\tpr.undertakeType = 1\n" +
                "  \t\tAND pr.replyNumber = 1\n" +
                "  \t\tAND pr.proposalId = info.id\n" +
                "  \t)pruMaster,\n" +
                "  \t(\n" +
                "  \tSELECT\n" +
                "  \t\tGROUP_CONCAT(pu.unitName)\n" +
                "  \tFROM\n" +
                "  \t\tproposal_reply pr\n" +
                "  \t\tLEFT JOIN  proposal_undertake pu ON pu.id = pr.replyUnitId\n" +
                "  \tWHERE\n" +
                "  \t\tpr.undertakeType = 2\n" +
                "  \t\tAND pr.replyNumber = 1\n" +
                "  \t\tAND pr.proposalId = info.id\n" +
                "  \tORDER BY pu.unitCode\n" +
                "  \t) pruSlave\n" +
                "FROM\n" +
                "\tproposal_info info\n" +
                "\tLEFT JOIN `user` su ON su.id = info.createUser\n" +
                "\tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                "\tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                "\tLEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                "\tLEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                "\tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                "$condition\n");
        // The lower bound is inclusive and the upper bound exclusive: a proposal at CASEUNIT
        // matches, but one at FEEDBACKSCORE does not.
        Cnd cnd = Cnd.NEW();
        cnd.and("info.stateCode", ">=", ProposalState.CASEUNIT);
        cnd.and("info.stateCode", "<", ProposalState.FEEDBACKSCORE);
        cnd.and("info.resultCode", "!=", "notGive");
        proposalInfoService.sortAndSearch(cnd, page, search);

        sql.setCondition(cnd);
        return proposalInfoService.list(page, sql);
    }

    /**
     * txREAD_COMMITTED wraps all the deletes, inserts and updates below, so a failure partway
     * through rolls them back together.
     */
    @At
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresPermissions("proposal.senior.modify")
    public Object doEdit(String id, String hostUnit, String[] helpUnits, boolean isChangeProcess, String opinion) {
        // When helpUnits is missing it becomes an empty array, so every old help unit counts as
        // removed and none counts as added.
        if (helpUnits == null) helpUnits = new String[0];
        List<String> conjoinList = proposalCommonService.findConjoin(id);
        // The old units are read only from the replies of id itself. The same old-versus-new
        // comparison is then applied to every proposal in conjoinList.
        List<ProposalReply> replyList = dao.query(ProposalReply.class, Cnd.where("proposalId", "=", id));
        // 获取旧的主承办单位和协办单位
        String oldHostUnit = replyList.stream().filter(v -> v.getUndertakeType() == 1).map(ProposalReply::getReplyUnitId).findFirst().orElse("");
        List<String> oldHelpUnits = replyList.stream().filter(v -> v.getUndertakeType() == 2).map(ProposalReply::getReplyUnitId).collect(Collectors.toList());
        // 获取新单位中的协办单位

        List<String> newHelpUnits = Arrays.asList(helpUnits);
        // 将删除的另一个单位的在办信息删除
        List<String> needDeleteHelpUnits = oldHelpUnits.stream().filter(v -> !newHelpUnits.contains(v)).collect(Collectors.toList());

        // Removed help units are deleted in one statement across all proposals in conjoinList, and
        // the query is skipped when nothing was removed. For example, old [A, B] and new [B, C]
        // give [A].
        if (Lang.isNotEmpty(needDeleteHelpUnits)) {
            dao.clear(ProposalReply.class, Cnd.where("replyUnitId", "IN", needDeleteHelpUnits).and("proposalId", "in", conjoinList));
        }


        // Each proposal in conjoinList receives the same host and help unit changes.
        for (String pid : conjoinList) {
            // 判断是否有变更主承办单位
            if (!hostUnit.equals(oldHostUnit)) {
                // 将旧的承办单位删除
                dao.clear(ProposalReply.class, Cnd.where("replyUnitId", "=", oldHostUnit).and("proposalId", "=", pid));
                // 增加主承办单位
                ProposalReply reply = new ProposalReply();
                // The new host reply starts at round 1, unanswered, with leader check number 1 and
                // no leader audit. These are the same starting values the help-unit rows below
                // receive.
                reply.setProposalId(pid);
                reply.setReplyUnitId(hostUnit);
                reply.setReplyNumber(1);
                reply.setUndertakeType(1);
                reply.setIsReply(false);
                reply.setLeaderCheckNumber(1);
                reply.setIsLeaderAudit(false);
                dao.insert(reply);
            }

            //判断协办单位是否有修改

            List<String> needInsertHelpUnits = Arrays.stream(helpUnits).filter(v -> !oldHelpUnits.contains(v)).collect(Collectors.toList());
            // 将需要插入的单位插入进表
            if (Lang.isNotEmpty(needInsertHelpUnits)) {
                // With old [A, B] and new [B, C], only C is inserted here; B keeps its existing
                // row and its reply progress.
                for (String needInsertHelpUnit : needInsertHelpUnits) {
                    ProposalReply reply = new ProposalReply();
                    reply.setProposalId(pid);
                    reply.setReplyUnitId(needInsertHelpUnit);
                    reply.setReplyNumber(1);
                    reply.setUndertakeType(2);
                    reply.setIsReply(false);
                    reply.setLeaderCheckNumber(1);
                    reply.setIsLeaderAudit(false);
                    dao.insert(reply);
                }
            }
            //变更流程
            if (isChangeProcess) {
                // With isChangeProcess set, each proposal moves to the UNITREPLY state and the
                // opinion argument is not used.
                dao.update(ProposalInfo.class, Chain.make("stateCode", ProposalState.UNITREPLY), Cnd.where("id", "=", pid));
            }
            //直接修改办理意见
            else {
                // Otherwise a non-blank opinion is written to the ProposalAudit row that the
                // proposal's caseUnitAuditId points to; a blank opinion changes nothing.
                if (StrUtil.isNotBlank(opinion)) {
                    ProposalInfo info = dao.fetch(ProposalInfo.class, pid);
                    dao.update(ProposalAudit.class, Chain.make("opinion", opinion), Cnd.where("id", "=", info.getCaseUnitAuditId()));
                }
            }

        }

        return null;
    }

}
