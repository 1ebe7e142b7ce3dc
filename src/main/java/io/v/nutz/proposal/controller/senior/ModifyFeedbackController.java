/*
 * Serves the senior feedback-editing screen. index renders the page. pageData lists proposals
 * whose stateCode is past FEEDBACKSCORE and whose resultCode is "determine". getFeedbackData
 * returns every feedback row of one proposal, and doEdit rewrites the code and opinion of one
 * feedback row. Both read queries use the proposal_feedback table: pageData shows only the
 * highest-numbered feedback per proposal, while getFeedbackData shows all of them, newest first.
 * Reads go through ProposalInfoService and the single write goes through the injected Dao.
 */
package io.v.nutz.proposal.controller.senior;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalFeedback;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProcessService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * The class-level Ok makes every action answer with JSON unless a method overrides it, as index
 * does with its Beetl template.
 */
@IocBean
@At("/platform/proposal/senior/modify/feedback")
@Ok("json:full")
public class ModifyFeedbackController {

    @Inject
    private ProposalInfoService proposalInfoService;

    @Inject
    private ProposalProcessService proposalProcessService;

    @Inject
    private Dao dao;

    @At("")
    @Ok("beetl:/platform/proposal/senior/ModifyFeedback.html")
    @RequiresPermissions("proposal.senior.feedback")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        // The correlated subquery takes the dictionary name of the feedback row with the largest
        // feedbackNumber for each proposal. With rows numbered 1 and 2 it yields the name for row
        // 2, and with no feedback rows it yields NULL. The $condition placeholder is filled by the
        // Cnd built below.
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
                " \tSELECT\n" +
                " \t\tdict.`name`\n" +
                " \tFROM\n" +
                " \t\tproposal_feedback pf\n" +
                " \t\tLEFT JOIN sys_dict dict ON dict.`code` = pf.feedbackCode\n" +
                " \tWHERE\n" +
                " \t\tpf.proposalId = info.id\n" +
                " \tORDER BY\n" +
                " \t\tpf.feedbackNumber DESC\n" +
                " \t\tLIMIT 1\n" +
                " \t) AS feedBackResultName\n" +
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
        Cnd cnd = Cnd.NEW();
        // The two fixed filters go into cnd before sortAndSearch, so the user's search and sort
        // terms are added alongside them rather than in their place.
        cnd.and("info.stateCode", ">", ProposalState.FEEDBACKSCORE);
        cnd.and("info.resultCode", "=","determine");
        proposalInfoService.sortAndSearch(cnd, page, search);

        // setCondition comes after sortAndSearch has finished adding to cnd, so every term reaches
        // the SQL.
        sql.setCondition(cnd);
        return proposalInfoService.list(page, sql);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object getFeedbackData(String id) {
        // The @proposalId placeholder is bound through setParam rather than built into the string.
        // The DESC order puts the latest feedback round first.
        Sql sql = Sqls.create("SELECT\n" +
                "\tpf.*,\n" +
                "\tsu.username,\n" +
                " \tsu.loginname,\n" +
                "\tdict.`name` feedbackResult\n" +
                "FROM\n" +
                "\tproposal_feedback pf\n" +
                "\tLEFT JOIN sys_user su ON su.id = pf.feedbackPerson\n" +
                "\tLEFT JOIN sys_dict dict ON dict.`code` = pf.feedbackCode\n" +
                "\n" +
                "WHERE\n" +
                "\tpf.proposalId = @proposalId\n" +
                "ORDER BY\n" +
                "\tpf.feedbackNumber DESC\n")
                .setParam("proposalId", id);
        return proposalInfoService.listMap(sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("proposal.senior.feedback")
    public Object doEdit(String id, String feedbackOpinion, String feedbackCode) {
        // Only feedbackCode and feedbackOpinion are set on the fetched row. Because
        // updateIgnoreNull skips null fields, the other columns keep their stored values, and a
        // null argument also leaves its own column unchanged.
        ProposalFeedback feedback = dao.fetch(ProposalFeedback.class, Cnd.where("id", "=", id));
        feedback.setFeedbackCode(feedbackCode);
        feedback.setFeedbackOpinion(feedbackOpinion);
        dao.updateIgnoreNull(feedback);
        return null;
    }


}
