/*
 * Produces the per-delegation summary: a page of submitted proposals, and for one meeting a list
 * of delegations with their proposal totals by result. corpsPageData binds named @ parameters for
 * the state and result codes. It fills $condition with a CndPlus that restricts the meeting,
 * narrows delegations by the current user's roles and sets the order.
 */
package io.v.nutz.proposal.controller.statistics;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/proposal/statistics/delegation")
public class DelegationSumController {

    @Inject
    private ProposalInfoService proposalInfoService;

    /**
     * Renders the delegation statistics template for users with proposal.statistics.delegation.
     */
    @At("")
    @Ok("beetl:/platform/proposal/statistics/delegation.html")
    @RequiresPermissions("proposal.statistics.delegation")
    public void index() {

    }


    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        CndPlus cnd = CndPlus.create();
        // Only proposals whose stateCode is above ProposalState.UNSUBMIT go to the service.
        cnd.and("info.stateCode", ">", ProposalState.UNSUBMIT); //过滤未提交的提案
        return proposalInfoService.pageData(page, search, cnd);
    }


    @At
    @ViReturn
    @RequiresAuthentication
    public Object corpsPageData(String meetingId) {
        CndPlus cnd = CndPlus.create();
        // Every count is tied both to the delegation and to the meeting that delegation belongs to
        // (dbt.jdhid), so a delegation's figures never include proposals from another meeting.
        // total counts stateCode above @unSubmit; the other three count by exact resultCode.
        Sql sql = Sqls.create("SELECT\n" +
                "    dbt.id,\n" +
                "\tdbt.dbtname,\n" +
                "\t(SELECT COUNT(1) FROM proposal_info info WHERE info.delegationId = dbt.id AND info.teacherMeetingId = dbt.jdhid AND info.stateCode > @unSubmit) total,\n" +
                "\t(SELECT COUNT(1) FROM proposal_info info WHERE info.delegationId = dbt.id AND info.teacherMeetingId = dbt.jdhid AND info.resultCode  = @determine) determine,\n" +
                "\t(SELECT COUNT(1) FROM proposal_info info WHERE info.delegationId = dbt.id AND info.teacherMeetingId = dbt.jdhid AND info.resultCode = @opinion) opinion,\n" +
                "\t(SELECT COUNT(1) FROM proposal_info info WHERE info.delegationId = dbt.id AND info.teacherMeetingId = dbt.jdhid AND info.resultCode = @notGive) notGive\n" +
                "FROM\n" +
                "\tjdh_dbt dbt $condition\n");
        sql.setParam("unSubmit", ProposalState.UNSUBMIT);
        sql.setParam("determine", "determine");
        sql.setParam("opinion", "opinion");
        sql.setParam("notGive", "notGive");
        // Users holding none of sysadmin, A06 or tamange but holding jdhdbt01 see only the
        // delegations linked to them for this meeting through sys_user_role. Every other user sees
        // all delegations.
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06","tamange") && ShiroUtil.hasRole("jdhdbt01")) { //团指示能看到哪些团体
            cnd.and("dbt.id", " in ", "SELECT sur.dbtid FROM sys_user_role sur WHERE sur.userId = '" + ShiroUtil.getPrincipalProperty("id") + "' AND sur.roleId = 'c1765c03459840c2b621d140f575c869' AND sur.jdhid = '" + Sqls.escapeSqlFieldValue(meetingId) + "'");
        }
        // andExcludeEmpty drops this clause when meetingId is empty, so the list then spans the
        // delegations of every meeting.
        cnd.andExcludeEmpty("dbt.jdhid", "=", meetingId); //所属会议
        cnd.asc("dbt.`code`");
        sql.setCondition(cnd);
        // The whole list is returned in one go with no paging, ordered by delegation code.
        return proposalInfoService.listMap(sql);
    }

}
