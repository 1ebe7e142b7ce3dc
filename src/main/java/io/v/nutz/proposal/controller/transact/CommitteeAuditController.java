/*
 * Lists, for the committee screen, proposals whose resultCode is determine. The page query is
 * built here and paged by ProposalInfoService.pageData, which also receives the search form and
 * the condition.
 */
package io.v.nutz.proposal.controller.transact;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;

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
@At("/platform/proposal/transact/committee")
public class CommitteeAuditController {
    @Inject
    private ProposalInfoService proposalInfoService;


    @At("")
    @Ok("beetl:/platform/proposal/transact/committee.html")
    @RequiresPermissions("proposal.transact.committee")
    public void index() {

    }

    
    /**
     * Each row also gets isAllPass, which counts the proposal's undertaking rows that are replied,
     * not committee-passed and not deleted, and is true when that count is zero. Example: two
     * replied rows with one passed gives a count of 1, so false. A proposal with no such rows
     * gives true.
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        CndPlus cnd = CndPlus.create();
        // language=SQL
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
            	manner.`name` mannerName,
            	result.`name` resultName,
            	((SELECT COUNT(1) FROM proposal_relation_undertake WHERE proposalId = info.id AND isReply IS TRUE AND isCommitteePass IS NOT TRUE AND delFlag IS FALSE)<=0) isAllPass
            FROM
            	proposal_info info
            	LEFT JOIN sys_user su ON su.id = info.createUser
            	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
            	LEFT JOIN proposal_type type ON type.id = info.typeId
            	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
            	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
            	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode
            	LEFT JOIN sys_dict result ON result.`code` = info.resultCode
            	$condition
            """);
        // The fixed condition is added before the call, so it applies together with whatever
        // pageData derives from the search form.
        cnd.and("info.resultCode", "=", "determine");

        return proposalInfoService.pageData(sql, page, search, cnd);
    }


}
