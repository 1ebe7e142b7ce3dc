/*
 * Serves the proposal progress page, a per-meeting view of how far each proposal has got in
 * collecting co-proposers, and an endpoint that sends a reminder. pageData fills a CndPlus in
 * stages: state, role-based scope, type and result lists, a group of collection-state choices, the
 * meeting, two optional keyword searches, sorting on allowed columns, then creator and exact unit
 * filters. The condition is set into a join query whose subqueries count co-proposers, and
 * ProposalInfoService pages the result. remindProposalCreator passes the meeting id on to
 * ProposalConfigService.
 */
package io.v.nutz.proposal.controller.statistics;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalConfigService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProgressService;
import io.v.nutz.util.ShiroUtil;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;

/**
 * Every action returns full JSON by default; index overrides this with its Beetl template.
 */
@IocBean
@At("/platform/proposal/statistics/progress")
@Ok("json:full")
public class ProposalProgressController {

    /** 页面提供的搜索字段与排序字段 */
    private static final List<String> SEARCH_NAMES = List.of("info.proposalName", "info.proposalCode", "su.username", "su.unitname");
    /**
     * Sorting is accepted only on these names; secondedAgreeNum is an alias computed in the query,
     * not a table column.
     */
    private static final List<String> ORDER_NAMES = List.of("info.proposalCode", "secondedAgreeNum");

    @Inject
    private Vi vi;
    @Inject
    private ProposalInfoService proposalInfoService;
    @Inject
    private ProposalProgressService proposalProgressService;
    @Inject
    private ProposalConfigService proposalConfigService;


    @At("")
    @Ok("beetl:/platform/proposal/statistics/progress.html")
    @RequiresPermissions("proposal.statistics.progress")
    public void index() {
    }

    /**
     * 获取提案信息列表
     *
     * @param page          分页信息
     * @param proposalTypes 提案类型
     * @param levyStates    征集状态（0 未提交委员，1 未提交共同提案人，2 共同提案人已提交，3:已提交委员，4 其他）
     * @return
     */
    @At
    @ViReturn
    @RequiresPermissions("proposal.statistics.progress")
	public Object pageData(PageForm page, ProposalSearch search, String stateCode, String[] proposalTypes,String[] proposalResult, Integer[] levyStates, String searchName2, String searchKeyword2) {
        // 存放查询条件
        CndPlus cnd = CndPlus.create();

        //提案状态
        cnd.andExcludeEmpty("info.stateCode", "=", stateCode);

        //非管理员角色按数据权限过滤
        if (!ShiroUtil.hasAnyRoles("sysadmin","A06","tamange")) {
            //代表团成员查询本代表团的提案
            if(ShiroUtil.hasAnyRoles("jdhdbt01,jdhdbt02")){
                // Looks up the user's delegation membership for the meeting given in the search
                // form; its delegation id then limits the rows to that delegation's proposals.
                Jdh_db jdhDb = proposalInfoService.dao().fetch(Jdh_db.class, Cnd.where("dbid", "=", ShiroUtil.getUserId()).and("jdhid","=",search.getMeetingId()));
                // 本次会议不在任何代表团的，查不到代表团的提案
                cnd.and("info.delegationId"," = ",jdhDb == null ? "" : jdhDb.getDbtid());
            }
            // 获取组织机构查询权限
            if (ShiroUtil.hasRole("H04")) {
                // Users with H04 but none of the admin roles see only proposals whose creator
                // belongs to a unit that vi reports as manageable; this applies on top of any
                // delegation limit.
                cnd.and("su.unionid", " in ", vi.getMangeUnionStr());
            }
        }

        // 拼接查询条件
        if (proposalTypes != null && proposalTypes.length>0) {
            cnd.and("info.typeId", "in", proposalTypes);
        }

        if(proposalResult != null && proposalResult.length>0){
            cnd.and("info.resultCode", "in", proposalResult);
        }

        // Each chosen code adds one OR branch, so levyStates [1, 3] yields (stateCode = INVIRTE
        // with an unanswered co-proposer) OR stateCode = DELEGATION. Codes outside 0 to 4 add
        // nothing.
        if(levyStates != null && levyStates.length>0){
            // 选中的各征集状态之间为“或”
            SqlExpressionGroup levy = new SqlExpressionGroup();
            // 未提交委员
            if(ArrayUtil.contains(levyStates,0)){
                levy.or("info.stateCode","=", ProposalState.UNSUBMIT);
            }

            // 未提交共同提案人
            if(ArrayUtil.contains(levyStates,1)){
                // Codes 1 and 2 both need the INVIRTE state and differ only in whether a
                // co-proposer row has isAgree null or set, so a proposal with both kinds of row
                // matches either choice.
                levy.or(Cnd.exps("info.stateCode","=",ProposalState.INVIRTE)
                        .and(new Static("(select count(1) from proposal_seconded where isAgree is null and proposalId = info.id) > 0")));
            }

            // 共同提案人已提交
            if(ArrayUtil.contains(levyStates,2)){
                levy.or(Cnd.exps("info.stateCode","=",ProposalState.INVIRTE)
                        .and(new Static("(select count(1) from proposal_seconded where isAgree is not null and proposalId = info.id) > 0")));
            }

            // 已提交委员
            if(ArrayUtil.contains(levyStates,3)){
                levy.or("info.stateCode","=", ProposalState.DELEGATION);
            }

            // 其他
            if(ArrayUtil.contains(levyStates,4)){
                levy.or("info.stateCode",">",ProposalState.DELEGATION);
            }
            // If only unknown codes were sent, the group is empty and is left out, so collection
            // state does not limit the list.
            if (!levy.isEmpty()) {
                cnd.and(levy);
            }
        }

        // 创建sql语句
        Sql sql= Sqls.create("SELECT\n" +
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
                "    state.stateName,\n" +
                "    state.stateColor,\n" +
                "    type.typeName,\n" +
                "    jdh.jdhallname meetingName,\n" +
                "    dbt.dbtname delegationName,\n" +
                "    manner.`name` mannerName,\n" +
                "    result.`name` resultName\n" +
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
                "$condition\n");

        // 当前会议
        cnd.and("info.teacherMeetingId", "=", search.getMeetingId());
        // 模糊搜索查询
        if (Strings.isNotBlank(page.getSearchName()) && Strings.isNotBlank(page.getSearchKeyword()) && SEARCH_NAMES.contains(page.getSearchName())) {
            // Search columns come only from SEARCH_NAMES; the first and second keyword searches
            // are both ANDed, so when both are given a row must match both.
            cnd.where().andLike(page.getSearchName(), page.getSearchKeyword());
        }

        //第二组搜索条件
        if (Strings.isNotBlank(searchName2) && Strings.isNotBlank(searchKeyword2) && SEARCH_NAMES.contains(searchName2)) {
            cnd.where().andLike(searchName2, searchKeyword2);
        }

        //排序处理
        if (StrUtil.isNotBlank(page.getPageOrderName()) && StrUtil.isNotBlank(page.getPageOrderBy()) && ORDER_NAMES.contains(page.getPageOrderName())) {
            // Any value other than descending or ascending adds no user order.
            if (page.getPageOrderBy().equals("descending")) {
                cnd.orderBy(page.getPageOrderName(), "DESC");
            } else if (page.getPageOrderBy().equals("ascending")) {
                cnd.orderBy(page.getPageOrderName(), "ASC");
            }
        }

        //提案创建人
        if(Strings.isNotBlank(search.getCreateUser())){
            // The creator text is matched with LIKE against either the user name or the login
            // name.
            SqlExpressionGroup group = new SqlExpressionGroup();
            group.orLike("su.username",search.getCreateUser());
            group.orLike("su.loginname",search.getCreateUser());
            cnd.and(group);
        }

        // 精确查询条件
        cnd.andExcludeEmpty("info.delegationId", "=", search.getDelegationId());
        cnd.andExcludeEmpty("su.unionId", "=", search.getUnionId());
        cnd.andExcludeEmpty("su.unitId", "=", search.getUnitId());

        // The proposal_seconded join gives one row per co-proposer; grouping on info.id returns
        // one row per proposal. The count subqueries run apart from that join, so their numbers
        // are not multiplied.
        cnd.groupBy("info.id");
        // Added after any user order, so descending proposal code is the default order and breaks
        // ties otherwise.
        cnd.desc("info.proposalCode");
        sql.setCondition(cnd);
        return proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize() , sql);
    }

    /**
     * 提醒提案提交人提交
     * @param teacherMeetingId 当前会议id
     * @return
     */
    @At
    @POST
    @ViReturn
    @RequiresPermissions("proposal.statistics.progress")
    public Object remindProposalCreator(@Param("teacherMeetingId")String teacherMeetingId) {
        // The reminder itself happens in the config service; the endpoint returns null once that
        // call returns.
        proposalConfigService.remindProposalCreator(teacherMeetingId);
        return null;
    }
}
