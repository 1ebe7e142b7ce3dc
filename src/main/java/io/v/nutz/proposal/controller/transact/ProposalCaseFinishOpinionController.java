/*
 * Serves the case-finish opinion step of proposal handling with an index page, a paged table query
 * and an audit action. pageData builds a CndPlus condition from the caller's roles, the request
 * filters, the search boxes and the sort. It injects that condition into a hand-written SQL at
 * $condition and hands the SQL to proposalInfoService.listPageMap for paging. A caller-supplied
 * column name reaches the SQL only after isColumnName accepts it. doAudit stores an audit record,
 * optionally with a signature, and moves the proposal to ProposalState.FINISH, pointing it at that
 * audit.
 */
package io.v.nutz.proposal.controller.transact;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@At("/platform/proposal/transact/caseFinishOpinion")
@IocBean
@Ok("json:full")
public class ProposalCaseFinishOpinionController {

    private final static Logger log = LoggerFactory.getLogger(ProposalCaseFinishOpinionController.class);
    @Inject
    private Dao dao;

    @Inject
    private ProposalInfoService proposalInfoService;

    /**
     * Used only for the list of unions the current user manages, in the role filter of pageData.
     */
    @Inject
    private Vi vi;

    /**
     * 提案办理批复反馈
     */
    @At("")
    @Ok("beetl:/platform/proposal/transact/caseFinishOpinion.html")
    @RequiresPermissions("proposal.transact.caseFinishOpinion")
    public void index() {
    }

    /**
     * 提案办理批复反馈-表格数据
     */
    @At
    @ViReturn
    @RequiresPermissions("proposal.transact.caseFinishOpinion")
    public Object pageData(PageForm page, ProposalSearch search, String stateCode, String[] proposalTypes, String[] proposalResult, Integer[] levyStates, String searchName2, String searchKeyword2) {
        // Conditions accumulate here and are only rendered into the query when setCondition runs
        // near the end, so every and, orderBy and groupBy call must come before that.
        CndPlus cnd = CndPlus.create();
        cnd.andExcludeEmpty("info.stateCode", "=", stateCode);
        // Users holding none of the three listed roles get their rows narrowed below; holders of
        // any of them skip this block and see all delegations and unions.
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06", "tamange")) {
        	if (ShiroUtil.hasAnyRoles("jdhdbt01,jdhdbt02")) 
        	{
        	    //按当前用户所在代表团过滤
        	    Jdh_db jdhDb = proposalInfoService.dao().fetch(Jdh_db.class, Cnd.where("dbid", "=", ShiroUtil.getUserId()).and("jdhid", "=", search.getMeetingId()));
        		// When the user has no delegation record for the meeting, an empty string is
        		// compared instead of skipping the filter, so the delegation restriction is still
        		// added.
        		cnd.and("info.delegationId", " = ", jdhDb == null ? "" : jdhDb.getDbtid());
        	}
            //按所管理的联合会过滤
            if (ShiroUtil.hasRole("H04")) {
                // Restricts rows to proposals whose author belongs to one of the unions returned
                // by getMangeUnionStr.
                cnd.and("su.unionid", " in ", vi.getMangeUnionStr());
            }
        }

        if (proposalTypes != null && proposalTypes.length > 0) {
            cnd.and("info.typeId", "in", proposalTypes);
        }
        if (proposalResult != null && proposalResult.length > 0) {
            cnd.and("info.resultCode", "in", proposalResult);
        }
        // Lower bound on state: only proposals that have reached the case-finish-opinion step are
        // listed.
        cnd.and("info.stateCode", ">=", ProposalState.CASE_FINISH_OPINION);

        if (Strings.isNotBlank(search.getIsAudit())) {
            // An isAudit of "true" keeps proposals already past this step (stateCode greater than
            // CASE_FINISH_OPINION); any other non-blank value, such as "false", keeps only those
            // waiting at it (equal).
            cnd.and("info.stateCode", "true".equals(search.getIsAudit()) ? ">" : "=", ProposalState.CASE_FINISH_OPINION);
        } else {
            cnd.and("info.stateCode", ">=", ProposalState.CASE_FINISH_OPINION);
        }

        // The join on proposal_seconded yields one row per seconder, which is why the condition
        // groups by info.id, while the seconder counts come from correlated subqueries over
        // DISTINCT seconderId. isConjoin is true when some proposal_conjoin row's JSON proposalIds
        // array holds this id as a JSON string. $condition is replaced by the CndPlus built around
        // this statement, supplying its WHERE, GROUP BY and ORDER BY.
        Sql sql = Sqls.create("""
                SELECT
                	su.username,
                    su.loginname,
                    su.mobile,
                    su.unitname,
                    (select count(DISTINCT(seconderId))from proposal_seconded where proposalId = info.id) AS secondedNum,
                    (select count(DISTINCT(seconderId))from proposal_seconded where proposalId = info.id and isAgree = 1) AS secondedAgreeNum,
                    IF(info.delegationAuditId is NULL,'未审核','已审核') AS delegationAudit,
                    info.id,
                    info.proposalName,
                    info.proposalCode,
                    info.oldProposalCode,
                    info.determineTypeCode,
                    info.stateCode,
                    info.resultCode,
                    state.stateName,
                    state.stateColor,
                    type.typeName,
                    jdh.jdhallname meetingName,
                    dbt.dbtname delegationName,
                    manner.`name` mannerName,
                    result.`name` resultName,
                    (
                 	 SELECT
                  	    count( 1 ) > 0 
                     FROM
                        proposal_conjoin 
                     where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))
                    ) AS isConjoin
                FROM
                	proposal_info info
                	LEFT JOIN proposal_seconded ps on ps.proposalId = info.id
                	LEFT JOIN `user` su ON su.id = info.createUser
                	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
                	LEFT JOIN proposal_type type ON type.id = info.typeId
                	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
                	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode
                	LEFT JOIN sys_dict result ON result.`code` = info.resultCode
                $condition
                """);

        // Always added, so the result is confined to the meeting given in search.
        cnd.and("info.teacherMeetingId", "=", search.getMeetingId());
        //搜索功能
        if (Strings.isNotBlank(page.getSearchName()) && Strings.isNotBlank(page.getSearchKeyword())) {
            if ("proposalCode".equals(page.getSearchName())) {
                // Searching by proposal code matches either the current or the old code, grouped
                // so the OR does not loosen the other conditions.
                SqlExpressionGroup seg = new SqlExpressionGroup();
                seg.orLike("info.proposalCode", page.getSearchKeyword());
                seg.orLike("info.oldProposalCode", page.getSearchKeyword());
                cnd.and(seg);
            } else if (isColumnName(page.getSearchName())) {
                // The search name becomes a column identifier in the SQL, so it is used only after
                // isColumnName approves it; any other name is ignored without error.
                cnd.where().andLike(page.getSearchName(), page.getSearchKeyword());
            }
        }
        //第二搜索框
        if (Strings.isNotBlank(searchName2) && Strings.isNotBlank(searchKeyword2) && isColumnName(searchName2)) {
            cnd.where().andLike(searchName2, searchKeyword2);
        }
        //自定义排序
        if (StrUtil.isNotBlank(page.getPageOrderName()) && StrUtil.isNotBlank(page.getPageOrderBy()) && isColumnName(page.getPageOrderName())) {
            // Only the exact values descending and ascending set a sort; anything else leaves only
            // the default proposalCode order.
            if (page.getPageOrderBy().equals("descending")) {
                cnd.orderBy(page.getPageOrderName(), "DESC");
            } else if (page.getPageOrderBy().equals("ascending")) {
                cnd.orderBy(page.getPageOrderName(), "ASC");
            }
        }
        //建议人搜索
        if (Strings.isNotBlank(search.getCreateUser())) {
            // Author search matches either the user's name or the login name.
            SqlExpressionGroup group = new SqlExpressionGroup();
            group.orLike("su.username", search.getCreateUser());
            group.orLike("su.loginname", search.getCreateUser());
            cnd.and(group);
        }

        cnd.andExcludeEmpty("info.delegationId", "=", search.getDelegationId());
        cnd.andExcludeEmpty("su.unionId", "=", search.getUnionId());
        cnd.andExcludeEmpty("su.unitId", "=", search.getUnitId());
        // Collapses the duplicate rows produced by the proposal_seconded join to one per proposal.
        cnd.groupBy("info.id");
        cnd.desc("info.proposalCode");
        sql.setCondition(cnd);
        // Page number and size from the form drive listPageMap, which runs sql with the condition
        // set above.
        return proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * Accepts a plain or dotted SQL identifier: each dot-separated part must start with a letter
     * or underscore and continue with letters, digits or underscores. The -1 limit keeps trailing
     * empty parts, so "info." and "a..b" fail. "info.proposalName" passes, while "info.id desc"
     * fails on the space. Character.isLetter also admits non-ASCII letters. An empty string yields
     * one empty part and is rejected; callers check for blank first, and null would throw.
     */
    private static boolean isColumnName(String name) {
        for (String part : name.split("\\.", -1)) {
            if (part.isEmpty() || !(Character.isLetter(part.charAt(0)) || part.charAt(0) == '_')) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                char c = part.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '_') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 审核
     *
     * @param audit
     * @param sign
     * @return
     */
    @At
    @ViReturn
    @RequiresPermissions("proposal.transact.caseFinishOpinion")
    public Object doAudit(@Param("data") ProposalAudit audit, String sign) {
        // The auditor is taken from the session, not from the submitted data.
        audit.setUserId(ShiroUtil.getUserId());
        if (StrUtil.isNotBlank(sign)) {
            // The signature is inserted first so its generated id can be stored on the audit; with
            // a blank sign no signature row is made and setSignId is not called.
            String signId = dao.insert(new Sys_signature().setData(sign)).getId();
            audit.setSignId(signId);
        }
        // The audit must be inserted before the update below, since its generated id is what the
        // proposal row records.
        dao.insert(audit);
        // Marks the proposal finished and links it to this audit in one update on the proposal
        // named by the audit.
        dao.update(ProposalInfo.class, Chain.make("caseFinishOpinionAuditId", audit.getId()).add("stateCode", ProposalState.FINISH), Cnd.where("id", "=", audit.getProposalId()));
        return null;
    }

}
