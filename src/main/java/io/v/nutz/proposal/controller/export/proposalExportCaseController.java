/*
 * Lists and exports proposals whose state code lies beyond ProposalState.CASE, either as a paged
 * JSON query or as one Excel workbook. pageData and exportAllProposal build the same Cnd filter
 * from the same request parameters, put it into the shared SQL template through its $condition
 * placeholder, and run it through ProposalInfoService. The export also turns the props JSON into
 * columns, fills a remark for rows with result notGive, numbers the rows and writes the xlsx to
 * the response. The filter code exists in both methods, so any change must be made in both to keep
 * the page and the file in agreement.
 */
package io.v.nutz.proposal.controller.export;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 立案审查流程 已立案提案导出
 **/
@IocBean
@At("/platform/proposal/export/case")
@Ok("json:full")
public class proposalExportCaseController {

    /**
     * Used only by the export's catch block to log a failure before rethrowing it.
     */
    private static final Logger log = LoggerFactory.getLogger(proposalExportCaseController.class);

    /**
     * Supplies the managed-union value for the H04 role restriction.
     */
    @Inject
    private Vi vi;
    @Inject
    private ProposalInfoService proposalInfoService;

    /**
     * The reply join with undertakeType 1 fills pruMaster and pruMasterCode, and the undertakeType
     * 2 replies are concatenated into pruSlave. Because GROUP_CONCAT is an aggregate, the
     * condition must group by info.id; without it the whole result would collapse into a single
     * row.
     */
    private static final String SQL = " SELECT\n" +
            "     \tinfo.*,\n" +
            "     \tsu.username,\n" +
            "     \tsu.loginname,\n" +
            "     \tstate.stateName,\n" +
            "     \tstate.stateColor,\n" +
            "     \ttype.typeCode,\n" +
            "     \ttype.typeName,\n" +
            "     \tjdh.jdhallname meetingName,\n" +
            "     \tdbt.dbtname delegationName,\n" +
            "     \tdbt.`code` delegationCode,\n" +
            "     \tmanner.`name` mannerName,\n" +
            "     \tresult.`name` resultName,\n" +
            "     \tzbpu.unitName pruMaster,\n" +
            "        zbpu.unitCode pruMasterCode,\n" +
            "        GROUP_CONCAT( xbpu.unitName ) pruSlave\n" +
            "     FROM\n" +
            "     \tproposal_info info\n" +
            "     \tLEFT JOIN sys_user su ON su.id = info.createUser\n" +
            "     \tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
            "     \tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
            "     \tLEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
            "     \tLEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
            "     \tLEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
            "     \tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
            "     \tLEFT JOIN proposal_reply zbpr ON zbpr.proposalId = info.id AND zbpr.undertakeType = 1\n" +
            "     \tLEFT JOIN proposal_undertake zbpu ON zbpu.id = zbpr.replyUnitId\n" +
            "     \tLEFT JOIN proposal_reply xbpr ON xbpr.proposalId = info.id AND xbpr.undertakeType = 2\n" +
            "     \tLEFT JOIN proposal_undertake xbpu ON xbpu.id = xbpr.replyUnitId\n" +
            "    \t$condition\n";


    /**
     * Only renders the page template; the data comes from pageData.
     */
    @At("")
    @Ok("beetl:/platform/proposal/export/case.html")
    @RequiresPermissions("proposal.export.case")
    public void index() {
    }

    /**
     * Returns one page of rows, using the page number and size from the PageForm.
     */
    @At
    @ViReturn
    @RequiresPermissions("proposal.export.case")
    public Object pageData(PageForm page,
                           ProposalSearch search,
                           String stateCode,
                           // 多选条件
                           String[] proposalTypes,
                           String[] proposalResult,
                           String searchName2,
                           String searchKeyword2,
                           @Param("undertakeId") String undertakeId,
                           String[] determineTypeOptions) {
        // 条件
        Cnd cnd = Cnd.NEW();
        // sql
        Sql sql = Sqls.create(SQL);

        // 过滤承办单位
        if (StrUtil.isNotBlank(undertakeId)){
            // Wrapping the OR in Cnd.exps keeps it as one group, so a proposal matches when either
            // of its reply joins points at the unit, and the following AND conditions still apply
            // to both branches.
            cnd.and(Cnd.exps("zbpr.replyUnitId", "=", undertakeId).or("xbpr.replyUnitId", "=", undertakeId));
        }

        // 状态流程
        cnd.andEX("info.stateCode", "=", stateCode);
        // 只查询提案立案之后的
        cnd.and("info.stateCode", ">", ProposalState.CASE);

        // 非管理员的H04角色只查询所管理单位用户创建的提案
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06", "tamange", "jdhdbt01") && ShiroUtil.hasRole("H04")) {
            // Applies only when the user holds H04 and none of the four listed roles, limiting
            // rows to proposals created by users in the managed unions.
            cnd.and("su.unionid", " in ", vi.getMangeUnionStr());
        }

        // 快速搜索, 字段名直接拼入sql, 只允许字段名字符
        if (Strings.isNotBlank(searchName2) && Strings.isNotBlank(searchKeyword2)
                && searchName2.matches("[A-Za-z0-9_.]+")) {
            // The regex lets a name such as info.title through but rejects any value containing
            // spaces, quotes or semicolons.
            cnd.where().andLike(searchName2, searchKeyword2);
        }
        // 提案分类 多选
        if (proposalTypes != null && proposalTypes.length > 0) {
            // The ids arrive as a string array from the multi-select; an empty or absent array
            // adds no filter.
            cnd.and("info.typeId", "in", proposalTypes);
        }
        // 提案结果 多选
        if (proposalResult != null && proposalResult.length > 0) {
            cnd.and("info.resultCode", "in", proposalResult);
            // 确定办理类型 多选
            if (ArrayUtil.contains(proposalResult, "determine") && determineTypeOptions != null && determineTypeOptions.length > 0) {
                // Determine types narrow the rows only when "determine" is among the selected
                // results and at least one type was chosen; otherwise the determine type is
                // ignored.
                cnd.and("info.determineTypeCode", "in", determineTypeOptions);
            }
        }
        // 升序
        cnd.asc("info.resultCode");
        // Grouping per proposal gives one row for each proposal, and pruSlave gathers the names of
        // all of its type 2 units.
        cnd.groupBy("info.id");
        // 排序和查询
        proposalInfoService.sortAndSearch(cnd, page, search);
        // Fills the $condition placeholder of the template with the finished condition.
        sql.setCondition(cnd);
        return proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * Reuses the pageData filter but fetches every matching row with listMap instead of a single
     * page, then streams an Excel file. props must be a JSON object that maps row keys to column
     * titles.
     */
    @At
    @Ok("void")
    @RequiresPermissions("proposal.export.case")
    public void exportAllProposal(String props,
                                  PageForm page,
                                  ProposalSearch search,
                                  String stateCode,
                                  String[] proposalTypes,
                                  String[] proposalResult,
                                  String searchName2,
                                  String searchKeyword2,
                                  @Param("undertakeId") String undertakeId,
                                  String[] determineTypeOptions,
                                  HttpServletResponse response) throws Exception{
        // 条件
        Cnd cnd = Cnd.NEW();
        // sql
        Sql sql = Sqls.create(SQL);

        // 过滤承办单位
        if (StrUtil.isNotBlank(undertakeId)){
            // Same grouped OR on either reply join as in pageData.
            cnd.and(Cnd.exps("zbpr.replyUnitId", "=", undertakeId).or("xbpr.replyUnitId", "=", undertakeId));
        }

        // 状态
        cnd.andEX("info.stateCode", "=", stateCode);
        // 只查询提案立案之后的
        cnd.and("info.stateCode", ">", ProposalState.CASE);

        // 非管理员的H04角色只查询所管理单位用户创建的提案
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06", "tamange", "jdhdbt01") && ShiroUtil.hasRole("H04")) {
            // Same role restriction as in pageData, so the export holds no rows the page would
            // hide.
            cnd.and("su.unionid", " in ", vi.getMangeUnionStr());
        }

        // 快速搜索, 字段名直接拼入sql, 只允许字段名字符
        if (Strings.isNotBlank(searchName2) && Strings.isNotBlank(searchKeyword2)
                && searchName2.matches("[A-Za-z0-9_.]+")) {
            cnd.where().andLike(searchName2, searchKeyword2);
        }
        // 提案分类 多选
        if (proposalTypes != null && proposalTypes.length > 0) {
            cnd.and("info.typeId", "in", proposalTypes);
        }
        // 提案结果 多选
        if (proposalResult != null && proposalResult.length > 0) {
            cnd.and("info.resultCode", "in", proposalResult);
            // 确定办理类型 多选
            if (ArrayUtil.contains(proposalResult, "determine") && determineTypeOptions != null && determineTypeOptions.length > 0) {
                cnd.and("info.determineTypeCode", "in", determineTypeOptions);
            }
        }
        // 升序
        cnd.asc("info.resultCode");
        // 排序和查询
        proposalInfoService.sortAndSearch(cnd, page, search);
        // Still required here because of GROUP_CONCAT in the template.
        cnd.groupBy("info.id");
        sql.setCondition(cnd);

        // 创建excel格式
        List<ExcelExportEntity> entityList = new ArrayList<>();
        // props转map
        Map<String,String> propMap = Json.fromJson(Map.class, props);

        // Key and width are the second and third arguments; index is filled in further down with
        // 1-based row numbers.
        entityList.add(new ExcelExportEntity("序号","index", 20));
        // Each props entry becomes a column of width 20, with its value as the title and its key
        // as the row field. For example, {"title":"Title"} gives a column titled Title that is
        // filled from each row's title.
        propMap.forEach((k,v) -> entityList.add(new ExcelExportEntity(v, k, 20)));
        // The remark column is wider than the others and is filled only for notGive rows.
        entityList.add(new ExcelExportEntity("备注","remark", 100));

        // 立案数据
        List<NutMap> proposalList = proposalInfoService.listMap(sql);
        // 备注字段
        proposalList.forEach(v -> {
            // Only rows with result notGive get a remark; every other row has no remark key.
            if ("notGive".equals(v.getString("resultCode"))) {
                // Runs one query per notGive row, looking up the audit record by the row's
                // caseAuditId.
                ProposalAudit audit = proposalInfoService.dao().fetch(ProposalAudit.class, Cnd.where("id", "=", v.getString("caseAuditId")));
                // A missing audit record leaves the remark unset instead of failing the export.
                if (audit != null) {
                    v.setv("remark",audit.getOpinion());
                }
            }
        });

        // 添加序号
        for(int i=0; i<proposalList.size(); i++){
            // Adds 1 to the loop position, so the first row shows 1 and the last shows the list
            // size.
            proposalList.get(i).put("index", i+1);
        }

        // The response preparation sits before the workbook is created, so the output stream is
        // written only after excelResponse has run.
        try{
            // 导出
            ViTool.excelResponse(response, "提案立案汇总表.xlsx");
            ExportParams exportParams = new ExportParams();
            // XSSF produces the xlsx format that the file name announces.
            exportParams.setType(ExcelType.XSSF);
            Workbook workbook = ExcelExportUtil.exportExcel(exportParams, entityList, proposalList);
            // Writes the whole workbook straight into the servlet output stream; @Ok("void") keeps
            // the framework from rendering anything further.
            workbook.write(response.getOutputStream());
        }catch (Exception e){
            log.error("导出立案汇总表失败", e);
            // Rethrowing after logging passes the failure on to the caller instead of ending with
            // a partial response.
            throw e;
        }
    }
}
