/*
 * Serves the integrated statistics screens. Two routes render the same Beetl template under
 * different permissions, and pageData returns a filtered page of proposals with their names,
 * undertaking units and first feedback. pageData builds a Cnd from the request filters and a role
 * check, and lets ProposalInfoService.sortAndSearch add to it from the page and search forms. The
 * Cnd then becomes the $condition of a grouped SQL, which is paged through listPageMap.
 */
package io.v.nutz.proposal.controller.statistics;

import cn.hutool.core.util.ArrayUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 综合管理统计
 *
 */
@IocBean
@Ok("json:full")
@At({"/platform/proposal/statistics/integrated"})
public class IntegratedController {

    @Inject
    private Vi vi;

    @Inject
    private ProposalInfoService proposalInfoService;

    @At("")
    @Ok("beetl:/platform/proposal/statistics/integrated.html")
    @RequiresPermissions("proposal.statistics.integrated")
    public void index() {

    }

    // Same template as index, reachable under a separate permission,
    // proposal.statistics.integrated.two.
    @At("/two")
    @Ok("beetl:/platform/proposal/statistics/integrated.html")
    @RequiresPermissions("proposal.statistics.integrated.two")
    public void two() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page,
                           ProposalSearch search,
                           String stateCode, String[] proposalTypes, String[] proposalResult,
                           String[] determineTypeOptions, String undertakeId) {
        Cnd cnd = Cnd.NEW();
        // proposal_reply is joined three times (main undertaker, co-undertakers, and any reply for
        // the undertaker filter), which multiplies the rows per proposal. The query therefore
        // depends on grouping by info.id to return one row each. GROUP_CONCAT DISTINCT folds the
        // co-undertaking unit names into one comma-separated pruSlave string. feedBackResultName
        // takes the feedback with the lowest feedbackNumber.
        String sqlSrc = " SELECT\n " +
                "\tinfo.*,\n " +
                "\tsu.username,\n " +
                "\tsu.loginname,\n " +
                "\tstate.stateName,\n " +
                "\tstate.stateColor,\n " +
                "\ttype.typeName,\n " +
                "\tjdh.jdhallname meetingName,\n " +
                "\tdbt.dbtname delegationName,\n " +
                "\tmanner.`name` mannerName,\n " +
                "\tresult.`name` resultName,\n " +
                "\tzbpu.unitName pruMaster,\n" +
                "    zbpu.unitCode pruMasterCode,\n" +
                "    GROUP_CONCAT( DISTINCT xbpu.unitName ) pruSlave,\n" +
                "    lalevel.`name` laLevelName,\n" +
                "    ( SELECT\n" +
                "    \tfcsd.`name`\n" +
                "    \tFROM\n" +
                "    \t\tproposal_feedback pf\n" +
                "    \t\tLEFT JOIN sys_dict fcsd ON fcsd.`code` = pf.feedbackCode\n" +
                "    \tWHERE\n" +
                "    \t\tpf.proposalId = info.id\n" +
                "    \tORDER BY\n" +
                "    \t\tpf.feedbackNumber\n" +
                "    \t\tLIMIT 1\n" +
                "    )feedBackResultName\n" +
                " FROM\n " +
                "\tproposal_info info\n " +
                "\tLEFT JOIN `user` su ON su.id = info.createUser\n " +
                "\tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n " +
                "\tLEFT JOIN proposal_type type ON type.id = info.typeId\n " +
                "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n " +
                "\tLEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n " +
                "\tLEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n " +
                "\tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n " +
                "\tLEFT JOIN proposal_reply zbpr ON zbpr.proposalId = info.id AND zbpr.undertakeType = 1\n " +
                "\tLEFT JOIN proposal_undertake zbpu ON zbpu.id = zbpr.replyUnitId\n " +
                "\tLEFT JOIN proposal_reply xbpr ON xbpr.proposalId = info.id AND xbpr.undertakeType = 2\n " +
                "\tLEFT JOIN proposal_undertake xbpu ON xbpu.id = xbpr.replyUnitId\n " +
                "\tLEFT JOIN sys_dict lalevel ON lalevel.`code` = info.determineTypeCode\n " +
                "\tLEFT JOIN proposal_reply pr on pr.proposalId = info.id\n" +
                "\t$condition\n";
        Sql sql = Sqls.create(sqlSrc);

        // Without this grouping each proposal would repeat once per reply row joined above, and
        // pruSlave would not be aggregated.
        cnd.groupBy("info.id");
        // andEX skips the clause when stateCode is null or empty, so then no state filter applies.
        cnd.andEX("info.stateCode", "=", stateCode);
        // 非管理角色且具有H04角色时，只能查看所管辖单位的提案
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06", "tamange","jdhdbt01") && ShiroUtil.hasRole("H04")) {
            // The unit list comes from vi.getMangeUnionStr() and is compared with the creator's
            // su.unionid.
            cnd.and("su.unionid" , " in ", vi.getMangeUnionStr());
        }
        // Null or empty arrays are skipped, so an untouched filter means every type rather than
        // none.
        if (proposalTypes != null && proposalTypes.length > 0) {
            cnd.and("info.typeId", "in", proposalTypes);
        }
        if (proposalResult != null && proposalResult.length > 0) {
            cnd.and("info.resultCode", "in", proposalResult);
            // determineTypeOptions is read only when determine is among the chosen results;
            // otherwise it is ignored even if sent. Both clauses are ANDed with the result filter.
            // Example: results [determine] with options [a, b] keeps only determine proposals
            // whose determineTypeCode is a or b.
            if (ArrayUtil.contains(proposalResult, "determine") && determineTypeOptions != null && determineTypeOptions.length > 0) {
                //立案样式
                cnd.and("info.determineTypeCode", "in", determineTypeOptions);
            }
        }
        // Keeps proposals that have a reply row from the given undertaking unit, read through the
        // pr join; the grouping still returns each proposal once. An empty undertakeId adds
        // nothing.
        cnd.andEX("pr.replyUnitId","=",undertakeId);
        // Receives the Cnd built so far, with the page and search forms, so search and sort
        // clauses can be added before the Cnd is bound to the Sql.
        proposalInfoService.sortAndSearch(cnd, page, search);
        sql.setCondition(cnd);
        // Pages by the form's page number and size; because of the grouping by info.id, each
        // proposal is one entry.
        return proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }
}
