/*
 * Lists finished proposals for the finished-proposal query page. pageData combines role-based
 * scoping, optional filters (state, type, result, meeting, creator, delegation, union, unit), up
 * to two keyword searches and an optional sort into one CndPlus. That CndPlus fills the
 * `$condition` of a query over proposal_info that adds per-proposal seconding counts and a conjoin
 * flag. The result is then paged through ProposalInfoService.
 */
package io.v.nutz.proposal.controller.transact;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 已办结提案查询
 */
@IocBean
@Ok("json:full")
@At("/platform/proposal/transact/allFinishedQuery")
public class allFinishedQueryController {

    /**
     * Supplies the unions managed by the current user, used to scope H04 users.
     */
    @Inject
    private Vi vi;
    @Inject
    private ProposalInfoService proposalInfoService;

    @At("")
    @Ok("beetl:/platform/proposal/transact/allFinishedQuery.html")
    @RequiresPermissions("proposal.transact.allFinishedQuery")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search, String stateCode, String[] proposalTypes, String[] proposalResult, Integer[] levyStates, String searchName2,String searchKeyword2) {
        CndPlus cnd = CndPlus.create();
        // Optional state filter. Because FINISH is always required further down, any stateCode
        // other than FINISH yields no rows.
        cnd.andExcludeEmpty("info.stateCode", "=", stateCode);
        // Users holding sysadmin, A06 or tamange see all finished proposals, while other users may
        // be narrowed by the checks below.
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06", "tamange")) {
            //权限控制
            if (ShiroUtil.hasAnyRoles("jdhdbt01,jdhdbt02")) {
                //查询委办关系
                Jdh_db jdhDb = proposalInfoService.dao().fetch(Jdh_db.class, Cnd.where("dbid", "=", ShiroUtil.getUserId()).and("jdhid", "=", search.getMeetingId()));
                // Delegation users are limited to the delegation they belong to for the searched
                // meeting. With no membership row the value is "", so the condition is still added
                // rather than dropped.
                cnd.and("info.delegationId"," = ",jdhDb == null ? "" : jdhDb.getDbtid());
            }
            // H04 users are limited to proposals whose creator belongs to one of the unions they
            // manage.
            if (ShiroUtil.hasRole("H04")) {
                //查询管理的界别
                cnd.and("su.unionid"," in ",vi.getMangeUnionStr());
            }
        }

        // Array filters become IN conditions only when non-empty, so a null or empty array means
        // no filter.
        if(proposalTypes != null && proposalTypes.length >0){
            cnd.and("info.typeId","in",proposalTypes);
        }

        if(proposalResult != null && proposalResult.length >0){
            cnd.and("info.resultCode","in",proposalResult);
        }

        cnd.and("info.stateCode","=",ProposalState.FINISH);

        // secondedNum counts distinct seconders and secondedAgreeNum counts distinct agreeing
        // ones. isConjoin is true when any proposal_conjoin row's JSON array proposalIds contains
        // this id, with JSON_QUOTE turning the id into a JSON string. Joining proposal_seconded
        // repeats a proposal once per seconding row, which the later groupBy collapses.
        Sql sql = Sqls.create("" +
                "SELECT\n" +
                "	su.username,\n" +
                "    su.loginname,\n" +
                "    su.mobile,\n" +
                "    su.unitname,\n" +
                "    (select count(DISTINCT(seconderId))from proposal_seconded where proposalId = info.id) AS secondedNum,\n" +
                "    (select count(DISTINCT(seconderId))from proposal_seconded where proposalId = info.id and isAgree = 1) AS secondedAgreeNum,\n" +
                "    IF(info.delegationAuditId is NULL,'未审核','已审核') AS delegationAudit,\n" +
                "    info.id,\n" +
                "    info.proposalName,\n" +
                "    info.proposalCode,\n" +
                "    info.oldProposalCode,\n" +
                "    info.determineTypeCode,\n" +
                "    info.resultCode,\n" +
                "    state.stateName,\n" +
                "    state.stateColor,\n" +
                "    type.typeName,\n" +
                "    jdh.jdhallname meetingName,\n" +
                "    dbt.dbtname delegationName,\n" +
                "    manner.`name` mannerName,\n" +
                "    result.`name` resultName,\n" +
                "    (\n" +
                " \t SELECT\n" +
                "  \t    count( 1 ) > 0\n" +
                "     FROM\n" +
                "        proposal_conjoin\n" +
                "     where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))\n" +
                "    ) AS isConjoin\n" +
                "FROM\n" +
                "	proposal_info info\n" +
                "	LEFT JOIN proposal_seconded ps on ps.proposalId = info.id\n" +
                "	LEFT JOIN `user` su ON su.id = info.createUser\n" +
                "	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                "	LEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                "	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                "	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                "	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                "	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                "$condition\n" +
                "");

        // Unlike the andExcludeEmpty filters, the meeting condition is added even when no meeting
        // id was given.
        cnd.and("info.teacherMeetingId", "=", search.getMeetingId());
        // column names go into the SQL as-is, so only plain identifiers are accepted
        if (Strings.isNotBlank(page.getSearchName()) && Strings.isNotBlank(page.getSearchKeyword())) {
            // Searching by "proposalCode" matches either the current or the old proposal code. Any
            // other column name must pass the identifier pattern.
            if("proposalCode".equals(page.getSearchName())){
                SqlExpressionGroup seg = new SqlExpressionGroup();
                seg.orLike("info.proposalCode",page.getSearchKeyword());
                seg.orLike("info.oldProposalCode",page.getSearchKeyword());
                cnd.and(seg);
            }else if (page.getSearchName().matches("[A-Za-z_][A-Za-z0-9_.]*")) {
                cnd.where().andLike(page.getSearchName(), page.getSearchKeyword());
            }
        }

        // A second, independent keyword search under the same identifier rule. Both searches can
        // apply together.
        if (Strings.isNotBlank(searchName2) && Strings.isNotBlank(searchKeyword2)
                && searchName2.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            cnd.where().andLike(searchName2, searchKeyword2);
        }
        // Sorting applies only to "descending" or "ascending" on a column name that passes the
        // identifier pattern. Other order values are ignored.
        if (StrUtil.isNotBlank(page.getPageOrderName()) && StrUtil.isNotBlank(page.getPageOrderBy())
                && page.getPageOrderName().matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            if (page.getPageOrderBy().equals("descending")) {
                cnd.orderBy(page.getPageOrderName(), "DESC");
            } else if (page.getPageOrderBy().equals("ascending")) {
                cnd.orderBy(page.getPageOrderName(), "ASC");
            }
        }
        if (Strings.isNotBlank(search.getCreateUser())) {
            SqlExpressionGroup group = new SqlExpressionGroup();
            group.orLike("su.username", search.getCreateUser());
            group.orLike("su.loginname", search.getCreateUser());
            cnd.and(group);
        }

        //所属委办
        cnd.andExcludeEmpty("info.delegationId", "=", search.getDelegationId());
        cnd.andExcludeEmpty("su.unionId", "=", search.getUnionId());
        cnd.andExcludeEmpty("su.unitId", "=", search.getUnitId());
        //分组
        cnd.groupBy("info.id");
        // Added after any caller-chosen sort, so it acts as the final tie-breaker.
        cnd.desc("info.proposalCode");

        sql.setCondition(cnd);

        // Runs the grouped query, yielding one row per finished proposal, through the service's
        // paging with the requested page number and size.
        return proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }
}
