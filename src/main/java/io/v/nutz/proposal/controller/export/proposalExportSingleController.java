/*
 * Serves the single proposal-info export page, whose pageData returns one page of proposals. Each
 * row joins the submitter, state, type, meeting, delegation, dictionary names, lead unit and a
 * concatenated list of co-units. Filters come from request parameters and from role-based union
 * scoping; ProposalInfoService.sortAndSearch then adds the shared search and sort conditions
 * before the rows are grouped by proposal.
 */
package io.v.nutz.proposal.controller.export;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.util.ShiroUtil;

import java.util.regex.Pattern;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * <p>
 * 提案信息导出 controller
 * </p>
 *
 */
@IocBean
@At("/platform/proposal/export/single")
@Ok("json:full")
public class proposalExportSingleController {
    /**
     * Supplies the list of unions the current user manages, used for scoping.
     */
    @Inject
    private Vi vi;

    @Inject
    private ProposalInfoService proposalInfoService;

    /**
     * Same identifier-or-qualified-name rule used before a client-chosen column is searched.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    /**
     * 页面视图
     */
    @At("")
    @Ok("beetl:/platform/proposal/export/single.html")
    @RequiresPermissions("proposal.export.single")
    public void index() {
    }

    /**
     * 业务-分页查询提案信息
     */
    @At
    @ViReturn
    @RequiresPermissions("proposal.export.single")
    public Object pageData(String searchName2, String searchKeyword2, PageForm page, ProposalSearch search, String stateCode, String[] proposalTypes, String[] proposalResult, @Param("undertakeId") String undertakeId,String[] determineTypeOptions) {
        Cnd cnd = Cnd.NEW();
        // GROUP_CONCAT gathers every co-unit name into pruSlave, and grouping by info.id yields
        // one row per proposal however many co-units it has.
        Sql sql = Sqls.create(" SELECT\n"
                + " 	info.*,\n"
                + " 	su.username,\n"
                + " 	su.loginname,\n"
                + " 	state.stateName,\n"
                + " 	state.stateColor,\n"
                + " 	type.typeCode,\n"
                + " 	type.typeName,\n"
                + " 	jdh.jdhallname meetingName,\n"
                + " 	dbt.dbtname delegationName,\n"
                + " 	dbt.`code` delegationCode,\n"
                //提案方式、立案结果
                + " 	manner.`name` mannerName,\n"
                + " 	result.`name` resultName,\n"
                //主办单位
                + " 	zbpu.unitName pruMaster,\n"
                + "    zbpu.unitCode pruMasterCode,\n"
                //协办单位
                + "    GROUP_CONCAT( xbpu.unitName ) pruSlave\n"
                + " FROM\n"
                + " 	proposal_info info\n"
                + " 	LEFT JOIN sys_user su ON su.id = info.createUser\n"
                + " 	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n"
                + " 	LEFT JOIN proposal_type type ON type.id = info.typeId\n"
                + " 	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n"
                + " 	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n"
                + " 	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n"
                + " 	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n"
                //主办单位
                + " 	LEFT JOIN proposal_reply zbpr ON zbpr.proposalId = info.id AND zbpr.undertakeType = 1\n"
                + " 	LEFT JOIN proposal_undertake zbpu ON zbpu.id = zbpr.replyUnitId\n"
                //协办单位
                + " 	LEFT JOIN proposal_reply xbpr ON xbpr.proposalId = info.id AND xbpr.undertakeType = 2\n"
                + " 	LEFT JOIN proposal_undertake xbpu ON xbpu.id = xbpr.replyUnitId\n"
                + "	$condition\n");
        // Skipped when stateCode is null or empty, so all states are listed.
        cnd.andEX("info.stateCode", "=", stateCode);
        //proposal.export.single 提案信息导出单独接口特殊处理
        if (StrUtil.isNotBlank(undertakeId)) {
            // The two unit matches are built as one expression group, so the OR stays inside its
            // own clause and does not loosen the other AND conditions.
            cnd.and(Cnd.exps("zbpr.replyUnitId", "=", undertakeId).or("xbpr.replyUnitId", "=", undertakeId));
        }
        //非全部权限情况下查询用户管辖下的工会
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06", "tamange", "jdhdbt01") && ShiroUtil.hasRole("H04")) {
            cnd.and("su.unionid", " in ", vi.getMangeUnionStr());
        }
        // The secondary search uses searchName2 as a column only when it passes isColumnName;
        // otherwise the keyword is ignored.
        if (Strings.isNotBlank(searchName2) && isColumnName(searchName2) && Strings.isNotBlank(searchKeyword2)) {
            cnd.where().andLike(searchName2, searchKeyword2);
        }
        //根据提案类型查询
        if (proposalTypes != null && proposalTypes.length > 0) {
            cnd.and("info.typeId", "in", proposalTypes);
        }
        // Filters by the selected filing results; an empty or missing array leaves results
        // unfiltered.
        if (proposalResult != null && proposalResult.length > 0) {
            cnd.and("info.resultCode", "in", proposalResult);
            // Determine subtypes are applied only when "determine" is among the selected results;
            // for results ["opinion"] any determineTypeOptions are ignored.
            if (ArrayUtil.contains(proposalResult, "determine") && determineTypeOptions != null && determineTypeOptions.length > 0) {
                cnd.and("info.determineTypeCode", "in", determineTypeOptions);
            }
        }
        // Runs before groupBy so the shared search and sort conditions join this Cnd first.
        proposalInfoService.sortAndSearch(cnd, page, search);
        cnd.groupBy("info.id");
        sql.setCondition(cnd);
        return proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * A null name returns false.
     */
    private static boolean isColumnName(String name) {
        return name != null && COLUMN_NAME.matcher(name).matches();
    }
}
