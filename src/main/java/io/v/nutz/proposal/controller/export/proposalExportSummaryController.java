/*
 * Serves the proposal summary export page: a paged, filtered list of proposals as JSON, and an
 * Excel (.xlsx) download of the same joined data with columns chosen by the caller. Both query
 * methods start from a fixed SELECT with a `$condition` placeholder. They add filters to a Cnd,
 * group by `info.id` so each proposal yields one row, and then bind the Cnd with `setCondition`.
 * The field names that callers supply for free-text search pass through `isColumnName` before they
 * reach the SQL. Users who hold role H04 and none of the listed admin roles are limited to
 * `su.unionid in vi.getMangeUnionStr()`.
 */
package io.v.nutz.proposal.controller.export;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HtmlUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViTool;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
@At({"/platform/proposal/export/summary", "/platform/proposal/export/hz"})
@Ok("json:full")
public class proposalExportSummaryController {

    // Accepts a bare or single table-qualified identifier: `proposalName` and `info.proposalName`
    // match, while `info.a.b`, `name desc` and anything with quotes or spaces do not.
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    private static final Logger log = LoggerFactory.getLogger(proposalExportSummaryController.class);

    @Inject
    private Vi vi;
    @Inject
    private ProposalInfoService proposalInfoService;

    /**
     * 页面跳转
     */
    @At("")
    @Ok("beetl:/platform/proposal/export/summary.html")
    @RequiresPermissions("proposal.export.summary")
    public void index() {

    }

    /**
     * 首页数据
     */
    @At
    @ViReturn
    @RequiresPermissions("proposal.export.summary")
    public Object pageData(String searchName2,
                           String searchKeyword2,
                           PageForm page,
                           ProposalSearch search,
                           String stateCode,
                           String[] proposalTypes,
                           String[] proposalResult,
                           @Param("undertakeId") String undertakeId,
                           String[] determineTypeOptions) {
        // The SELECT left-joins one row per reply and feedback, so a proposal can come back as
        // several rows until the `groupBy("info.id")` further down collapses them.
        Cnd cnd = Cnd.NEW();
        // `GROUP_CONCAT(DISTINCT ...)` is needed because the extra `pr` join multiplies rows. For
        // example, three replies times two co-undertaking units gives six rows for one proposal,
        // and DISTINCT keeps each unit name once in `pruSlave`.
        Sql sql = Sqls.create(
                " SELECT\n" +
                        " 	info.*,\n" +
                        " 	su.username,\n" +
                        " 	su.loginname,\n" +
                        " 	state.stateName,\n" +
                        " 	state.stateColor,\n" +
                        " 	type.typeCode,\n" +
                        " 	type.typeName,\n" +
                        " 	jdh.jdhallname meetingName,\n" +
                        " 	dbt.dbtname delegationName,\n" +
                        " 	dbt.`code` delegationCode,\n" +
                        " 	manner.`name` mannerName,\n" +
                        " 	result.`name` resultName,\n" +
                        " 	masterPu.unitName AS pruMaster,\n" +
                        " 	masterPu.unitCode AS pruMasterCode,\n" +
                        " 	masterPr.replyContent,\n" +
                        " 	masterPr.handleOpinion,\n" +
                        " 	GROUP_CONCAT(DISTINCT(slavePu.unitName)) AS pruSlave,\n" +
                        " 	pf.feedbackCodeByUnderTake,\n" +
                        "  	pfDict.`name` feedbackResult\n" +
                        " FROM\n" +
                        " 	proposal_info info\n" +
                        " 	LEFT JOIN proposal_reply pr on pr.proposalId = info.id\n" +
                        " 	LEFT JOIN proposal_reply masterPr on masterPr.proposalId = info.id AND masterPr.undertakeType = 1\n" +
                        " 	LEFT JOIN proposal_undertake masterPu on masterPu.id = masterPr.replyUnitId\n" +
                        " 	LEFT JOIN proposal_reply slavePr on slavePr.proposalId = info.id AND slavePr.undertakeType = 2\n" +
                        " 	LEFT JOIN proposal_undertake slavePu on slavePu.id = slavePr.replyUnitId\n" +
                        " 	LEFT JOIN sys_user su ON su.id = info.createUser\n" +
                        " 	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                        " 	LEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                        " 	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                        " 	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                        " 	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                        " 	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                        " 	LEFT JOIN proposal_feedback pf on pf.proposalId = info.id\n" +
                        "  	LEFT JOIN sys_dict pfDict ON pfDict.`code` = pf.feedbackCode\n" +
                        "	$condition\n");
        // 获取所有提案的条件
        cnd.andEX("info.stateCode", "=", stateCode);
        // Matches the unit either as main undertaker or as co-undertaker. `Cnd.exps` builds a
        // grouped expression, so the OR stays inside its own parentheses and does not loosen the
        // other ANDed filters.
        if (StrUtil.isNotBlank(undertakeId)) {
            cnd.and(Cnd.exps("masterPr.replyUnitId", "=", undertakeId).or("slavePr.replyUnitId", "=", undertakeId));
        }

        // 权限验证：不具备管理类角色且具有 H04 角色时，只查看所管理机构的数据
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06", "tamange", "jdhdbt01") && ShiroUtil.hasRole("H04")) {
            // The union list is passed straight as the value of the `in` condition.
            cnd.and("su.unionid", " in ", vi.getMangeUnionStr());
        }

        // 按指定字段进行模糊搜索
        if (isColumnName(searchName2) && Strings.isNotBlank(searchKeyword2)) {
            // `searchName2` becomes a column name in the SQL rather than a bound value, which is
            // why `isColumnName` has to accept it first. A blank keyword skips the filter.
            cnd.where().andLike(searchName2, searchKeyword2);
        }

        // A null or empty array adds no type filter, so every type is returned.
        if (proposalTypes != null && proposalTypes.length > 0) {
            cnd.and("info.typeId", "in", proposalTypes);
        }

        if (proposalResult != null && proposalResult.length > 0) {
            cnd.and("info.resultCode", "in", proposalResult);

            // The determine-type filter is added only when "determine" is one of the selected
            // results and at least one option is given. It is ANDed onto the whole query, not just
            // onto the "determine" rows.
            if (ArrayUtil.contains(proposalResult, "determine") &&
                    determineTypeOptions != null && determineTypeOptions.length > 0) {
                cnd.and("info.determineTypeCode", "in", determineTypeOptions);
            }
        }

        // `sortAndSearch` receives the Cnd after all filters above are in place. Grouping and
        // binding to the SQL come only afterwards.
        proposalInfoService.sortAndSearch(cnd, page, search);

        cnd.groupBy("info.id");
        // `setCondition` fills `$condition`, so it must run after every `and`/`groupBy` call on
        // this Cnd.
        sql.setCondition(cnd);

        // Paging comes from the PageForm, and each row is a map keyed by column or alias.
        return proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 导出提案汇总表
     *
     * @param exportCnd         导出的条件
     * @param tableColumns      导出列的配置
     * @param response
     */
    @At
    @Ok("void")
    @RequiresPermissions("proposal.export.summary")
    public void exportByCnd(@Param("cnd") String exportCnd,
                            @Param("tableColumns") String tableColumns,
                            HttpServletResponse response) {
        // `exportCnd` is a JSON object of filter values from the page. `tableColumns` is a JSON
        // array of `{label, prop}` objects that fix the order and headers of the sheet.
        NutMap mapCnd = Json.fromJson(NutMap.class, exportCnd);
        List<NutMap> tableColumnList = Json.fromJsonAsList(NutMap.class, tableColumns);

        // Unlike `pageData`, this selects a fixed set of columns and joins `user` for the author.
        // It has no paging, so every matching proposal is exported.
        Sql sql = Sqls.create("SELECT\n" +
                " 	info.proposalCode,\n" +
                " 	info.proposalName,\n" +
                " 	info.brief,\n" +
                " 	info.measures,\n" +
                " 	su.username,\n" +
                " 	su.loginname,\n" +
                " 	state.stateName,\n" +
                " 	state.stateColor,\n" +
                " 	type.typeCode,\n" +
                " 	type.typeName,\n" +
                " 	jdh.jdhallname meetingName,\n" +
                " 	dbt.dbtname delegationName,\n" +
                " 	dbt.`code` delegationCode,\n" +
                " 	manner.`name` mannerName,\n" +
                " 	result.`name` resultName,\n" +
                " 	masterPu.unitName AS pruMaster,\n" +
                " 	masterPu.unitCode AS pruMasterCode,\n" +
                " 	masterPr.replyContent,\n" +
                " 	masterPr.handleOpinion,\n" +
                " 	GROUP_CONCAT(slavePu.unitName) AS pruSlave,\n" +
                " 	pf.feedbackCodeByUnderTake,\n" +
                "    pfDict.`name` feedbackResult\n" +
                " FROM\n" +
                " 	proposal_info info\n" +
                " 	LEFT JOIN proposal_reply masterPr on masterPr.proposalId = info.id AND masterPr.undertakeType = 1\n" +
                " 	LEFT JOIN proposal_undertake masterPu on masterPu.id = masterPr.replyUnitId\n" +
                " 	LEFT JOIN proposal_reply slavePr on slavePr.proposalId = info.id AND slavePr.undertakeType = 2\n" +
                " 	LEFT JOIN proposal_undertake slavePu on slavePu.id = slavePr.replyUnitId\n" +
                " 	LEFT JOIN `user` su ON su.id = info.createUser\n" +
                " 	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                " 	LEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                " 	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                " 	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                " 	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                " 	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                " 	LEFT JOIN proposal_feedback pf on pf.proposalId = info.id\n" +
                "    LEFT JOIN sys_dict pfDict ON pfDict.`code` = pf.feedbackCode\n" +
                "	$condition\n");
        Cnd cnd = Cnd.NEW();

        // Each search field name is checked as a column identifier before `likeEX` puts it into
        // the SQL. A missing or non-matching name skips that search.
        if (isColumnName(mapCnd.getString("searchName"))) {
            cnd.and(Cnd.likeEX(mapCnd.getString("searchName"), mapCnd.getString("searchKeyword")));
        }
        if (isColumnName(mapCnd.getString("searchName2"))) {
            cnd.and(Cnd.likeEX(mapCnd.getString("searchName2"), mapCnd.getString("searchKeyword2")));
        }
        // `andEX` leaves out a condition whose value is null or empty. An absent JSON key
        // therefore means "no filter" rather than matching only empty values.
        cnd.andEX("info.teacherMeetingId", "=", mapCnd.getString("meetingId"));
        if (StrUtil.isNotBlank(mapCnd.getString("undertakeId"))) {
            cnd.and(Cnd.exps("masterPr.replyUnitId", "=", mapCnd.getString("undertakeId")).or("slavePr.replyUnitId", "=", mapCnd.getString("undertakeId")));
        }
        // 权限验证：不具备管理类角色且具有 H04 角色时，只导出所管理机构的数据
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06", "tamange", "jdhdbt01") && ShiroUtil.hasRole("H04")) {
            // The same role restriction as `pageData` applies, so an export cannot return more
            // than the list page shows.
            cnd.and("su.unionid", " in ", vi.getMangeUnionStr());
        }
        // An absent or empty list adds no `in` condition because of `andEX`.
        List<String> proposalTypes = mapCnd.getAsList("proposalTypes", String.class);
        cnd.andEX("info.typeId", "in", proposalTypes);
        List<String> proposalResult = mapCnd.getAsList("proposalResult", String.class);
        cnd.andEX("info.resultCode", "in", proposalResult);

        cnd.andEX("info.delegationId", "=", mapCnd.getString("delegationId"));
        cnd.andEX("info.stateCode", "=", mapCnd.getString("stateCode"));
        cnd.andEX("su.unionId", "=", mapCnd.getString("unionId"));
        cnd.andEX("su.unitId", "=", mapCnd.getString("unitId"));
        // Ordering by proposal code fixes the row order of the sheet, and grouping keeps one row
        // per proposal.
        cnd.asc("info.proposalCode");
        cnd.groupBy("info.id");
        sql.setCondition(cnd);

        List<NutMap> list = proposalInfoService.listMap(sql);
        // The rich-text fields are stored as escaped HTML. Unescaping first turns `&lt;p&gt;` into
        // `<p>`, and `cleanHtmlTag` then removes the tag, leaving plain text for the cell.
        // `replyContent` defaults to "" because the main-reply join is empty when no main reply
        // exists.
        list.forEach(v -> {
            v.put("brief", HtmlUtil.cleanHtmlTag(HtmlUtil.unescape(v.getString("brief"))));
            v.put("measures", HtmlUtil.cleanHtmlTag(HtmlUtil.unescape(v.getString("measures"))));
            v.put("replyContent", HtmlUtil.cleanHtmlTag(HtmlUtil.unescape(v.getString("replyContent", ""))));
        });

        // Each `{label, prop}` becomes one column with header `label`, a value read from the row
        // map key `prop`, and width 20. For example, `{"label":"Name","prop":"proposalName"}`
        // shows `info.proposalName`, while a `prop` that matches no selected column gives an empty
        // column.
        List<ExcelExportEntity> excelExportEntities = new ArrayList<>();
        tableColumnList.forEach(v -> {
            excelExportEntities.add(new ExcelExportEntity(v.getString("label"), v.getString("prop"), 20));
        });
        try {
            // Response headers are set with the download name before any bytes are written to the
            // output stream.
            ViTool.excelResponse(response, "提案表.xlsx");
            ExportParams exportParams = new ExportParams();
            // XSSF produces the .xlsx format that matches the file name.
            exportParams.setType(ExcelType.XSSF);
            Workbook workbook = ExcelExportUtil.exportExcel(
                    exportParams, excelExportEntities, list
            );
            // The workbook is written straight to the servlet stream; nothing is stored on disk.
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            // The failure is logged and rethrown unchecked via `Lang.wrapThrow`, so the framework
            // sees the error rather than an empty download.
            log.error("导出提案汇总表失败", e);
            throw Lang.wrapThrow(e);
        }
    }

    // Returns false for null. Otherwise the whole string must match `COLUMN_NAME`, not just a
    // prefix.
    private static boolean isColumnName(String name) {
        return name != null && COLUMN_NAME.matcher(name).matches();
    }
}
