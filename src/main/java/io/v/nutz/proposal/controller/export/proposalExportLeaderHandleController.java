/*
 * Serves the branch-leader export page: it lists leaders linked to a meeting's reply units, pages
 * lead-unit replies with their co-unit replies nested as children, and writes an .xls summary of
 * the same proposals. pageData and exportAllProposal build nearly the same Cnd, which is
 * substituted for $condition in a raw SQL template. That Cnd selects lead replies (undertakeType
 * 1) whose result is "determine" or "opinion", filtered by meeting, optional leader, submitter
 * name and one optional column search. Both paths call getSecretaryInfo to turn the stored JSON
 * list of audit ids into a secretary name and a flag. Which export columns appear depends on
 * whether the process defines the BRANCHLEADERREAD and PRINCIPALREAD nodes.
 */
package io.v.nutz.proposal.controller.export;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.util.ViTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * <p>
 * 提案结果导出控制器（分管领导）
 * </p>
 *
 */
@IocBean
@At("/platform/proposal/export/leaderHandle")
@Ok("json:full")
public class proposalExportLeaderHandleController {
    /**
     * Used only by getSecretaryInfo, to load ProposalAudit records.
     */
    @Inject
    private Dao dao;

    /**
     * Runs every raw Sql in this controller, either as a plain list of maps or as a Pagination.
     */
    @Inject
    private ProposalInfoService proposalInfoService;

    /**
     * Queried only by exportAllProposal, to decide which optional approval columns to add.
     */
    @Inject
    private ProposalProcessService proposalProcessService;

    /**
     * Accepts a bare identifier or one dotted qualifier, so "info.proposalName" matches but
     * "info.a.b" and "name desc" do not; client-supplied column names reach WHERE or ORDER BY only
     * after matching this.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    /**
     * 页面视图
     */
    @At("")
    @Ok("beetl:/platform/proposal/export/leaderHandle.html")
    @RequiresPermissions("proposal.export.leaderHandle")
    public void index() {
    }

    /**
     * 业务-获取当前会议下个领导信息
     */
    @At
    @ViReturn
    @RequiresPermissions("proposal.export.leaderHandle")
    public Object getLeaderList(String meetingId) {
        // Returns each user holding the fixed role whose cbdwid is the reply unit of some proposal
        // in the meeting; GROUP BY u.id gives one row per user even when several of that user's
        // units qualify.
        Sql sql = Sqls.create("SELECT\n"
                + "    u.id,\n"
                + "   u.username\n"
                + "FROM\n"
                + "   sys_user u\n"
                + "   LEFT JOIN sys_user_role sur ON sur.userId = u.id\n"
                + "WHERE\n"
                + "   sur.roleId = '153cba3fb88b4c88b7c1002f0eb63749'\n"
                + "   AND sur.cbdwid IN ( SELECT replyUnitId FROM proposal_reply plfo LEFT JOIN proposal_info info ON info.id = plfo.proposalId WHERE info.teacherMeetingId = @meetingId )\n"
                + "GROUP BY\n"
                + "   u.id\n"
        );
        // Bound to the @meetingId placeholder as a parameter rather than concatenated into the
        // text.
        sql.setParam("meetingId", meetingId);
        return proposalInfoService.listMap(sql);
    }

    /**
     * 业务-分页查询主办单位信息
     *
     * @param meetingId 关联id
     * @return 主办单位分页信息
     */
    @At
    @ViReturn
    @RequiresPermissions("proposal.export.leaderHandle")
    public Object pageData(PageForm page, String meetingId, String username, String leaderId) {
        // $condition is replaced by the whole Cnd, including WHERE, GROUP BY and ORDER BY;
        // GROUP_CONCAT joins the names of every leader of the reply unit into one comma-separated
        // string per row.
        Sql sql = Sqls.create("SELECT\n" +
                "\tpr.*,\n" +
                "    info.proposalCode,\n" +
                "    info.proposalName,\n" +
                "    info.resultCode,\n" +
                "    info.secretaryOpinions,\n" +
                "    type.typeCode,\n" +
                "    type.typeName,\n" +
                "    u.username,\n" +
                "    pu.unitName,\n" +
                "    IF( pr.undertakeType = 1, '主办', '协办' ) underTakeTypeName,\n" +
                "    info.branchLeaderOpinions,\n" +
                "    GROUP_CONCAT(DISTINCT xld.username) as leaderUserName,\n" +
                "    pbla.isAudit AS isAuditByLeaderSpla,\n" +
                "    pr.isLeaderAudit AS isAuditByLeaderSpdf\n" +
                "FROM\n" +
                "	`proposal_reply` pr\n" +
                "	LEFT JOIN proposal_info info ON info.id = pr.proposalId\n" +
                "	LEFT JOIN `user` u ON u.id=info.createUser\n" +
                "	LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId\n" +
                "	LEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                "	LEFT JOIN sys_user_role xldsur on xldsur.cbdwid = pr.replyUnitId and xldsur.roleId = '153cba3fb88b4c88b7c1002f0eb63749'\n" +
                " 	LEFT JOIN sys_user xld on xld.id = xldsur.userId\n" +
                "	LEFT JOIN proposal_branch_leader_audit pbla on pbla.proposalId = pr.proposalId\n" +
                "$condition\n");
        Cnd cnd = Cnd.NEW();
        // Only lead-unit replies form the top-level rows; co-unit replies are fetched per row
        // below.
        cnd.and("pr.undertakeType", "=", "1");
        cnd.and("info.resultCode", "in", Arrays.asList("determine", "opinion"));
        // andEX drops this condition when meetingId is null or empty, so no meeting id means every
        // meeting is included.
        cnd.andEX("info.teacherMeetingId", "=", meetingId);

        if (StrUtil.isNotBlank(leaderId)) {
            // Limits results to reply units for which the given user holds the fixed leader role;
            // the leader id is escaped because Static text is inserted into the SQL verbatim.
            cnd.and(new Static("pr.replyUnitId in (select cbdwid from sys_user_role where roleid = '%s' and userid = '%s')".formatted("153cba3fb88b4c88b7c1002f0eb63749", Sqls.escapeSqlFieldValue(leaderId))));
        }
        //主办动态条件
        if (Strings.isNotBlank(username)) {
            cnd.and("u.username", "like", "%" + username + "%");
        }
        // The search runs only when the column name passes isColumnName; otherwise the keyword is
        // ignored without any error.
        if (Strings.isNotBlank(page.getSearchName()) && isColumnName(page.getSearchName()) && Strings.isNotBlank(page.getSearchKeyword())) {
            cnd.where().andLike(page.getSearchName(), page.getSearchKeyword());
        }

        if (Strings.isNotBlank(page.getPageOrderBy()) && Strings.isNotBlank(page.getPageOrderName()) && isColumnName(page.getPageOrderName())) {
            // Only the exact values "descending" and "ascending" add an ORDER BY; any other
            // non-blank value with a valid column gives no ordering at all, because the default
            // below is then skipped.
            if (page.getPageOrderBy().equals("descending")) {
                cnd.orderBy(page.getPageOrderName(), "DESC");
            } else if (page.getPageOrderBy().equals("ascending")) {
                cnd.orderBy(page.getPageOrderName(), "ASC");
            }
        } else {
            // Default ordering, applied when the order direction or column is blank or the column
            // fails isColumnName.
            cnd.desc("pr.leaderId");
        }
        // Collapses the rows fanned out by the leader and audit joins into one row per proposal,
        // so page counts are per proposal.
        cnd.groupBy("pr.proposalId");
        sql.setCondition(cnd);

        Pagination pagination = proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
        List<NutMap> list = pagination.getList();
        // For every row of the current page a second query loads that proposal's co-unit replies,
        // so a page of 10 rows issues 10 extra queries plus the audit lookups.
        list.forEach(v -> {
            String secretaryOpinions = v.getString("secretaryOpinions");
            // Adds secretaryUserName and secretaryAuditInfo to the row map, overwriting any keys
            // of the same name.
            v.putAll(this.getSecretaryInfo(secretaryOpinions));
            //协办
            Sql sqlChild = Sqls.create("SELECT\n"
                    + "	pr.*,\n"
                    + "    info.proposalCode,\n"
                    + "    info.proposalName,\n"
                    + "    info.resultCode,\n"
                    + "    info.secretaryOpinions,\n"
                    + "    type.typeCode,\n"
                    + "    type.typeName,\n"
                    + "    u.username,\n"
                    + "    pu.unitName,\n"
                    + "    IF( pr.undertakeType = 1, '主办', '协办' ) underTakeTypeName,\n"
                    + "    info.branchLeaderOpinions,\n"
                    + "    GROUP_CONCAT(DISTINCT xld.username) as leaderUserName,\n"
                    + "    pbla.isAudit AS isAuditByLeaderSpla,\n"
                    + "    pr.isLeaderAudit AS isAuditByLeaderSpdf\n"
                    + "FROM\n"
                    + "	`proposal_reply` pr\n"
                    + "	LEFT JOIN proposal_info info ON info.id = pr.proposalId\n"
                    + "	LEFT JOIN `user` u ON u.id=info.createUser\n"
                    + "	LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId\n"
                    + "	LEFT JOIN proposal_type type ON type.id = info.typeId\n"
                    + "	LEFT JOIN sys_user_role xldsur on xldsur.cbdwid = pr.replyUnitId and xldsur.roleId = '153cba3fb88b4c88b7c1002f0eb63749'\n"
                    + "  LEFT JOIN sys_user xld on xld.id = xldsur.userId\n"
                    + "    LEFT JOIN proposal_branch_leader_audit pbla on pbla.proposalId = pr.proposalId\n"
                    + "$condition\n");
            Cnd cndChild = Cnd.NEW();
            // Takes the same proposal as the parent row, using its proposalId from the reply.
            cndChild.and("info.id", "=", v.getString("proposalId"));
            cndChild.and("pr.undertakeType", "=", "2");
            // One child row per co-unit, with that unit's leaders concatenated.
            cndChild.groupBy("pr.replyUnitId");
            sqlChild.setCondition(cndChild);
            List<NutMap> childList = proposalInfoService.listMap(sqlChild);
            childList.forEach(c -> c.putAll(this.getSecretaryInfo(c.getString("secretaryOpinions"))));
            v.setv("children", childList);
            // Lets the page show an expand control only for proposals that have co-units.
            v.setv("hasChild", Lang.isNotEmpty(childList));
        });
        return pagination;
    }

    private static boolean isColumnName(String name) {
        // A null name returns false instead of throwing in the matcher.
        return name != null && COLUMN_NAME.matcher(name).matches();
    }

    /**
     * 获取秘书审批意见
     */
    private NutMap getSecretaryInfo(String secretaryOpinions) {
        // The opinions text is parsed as a JSON array of audit ids, for example ["a1","a2"], and
        // fetch returns one ProposalAudit matching any of them. secretaryAuditInfo is true
        // whenever the text is non-blank, even when no record is found and the name is null.
        if (StrUtil.isNotBlank(secretaryOpinions)) {
            List<String> auditIdList = Json.fromJsonAsList(String.class, secretaryOpinions);
            ProposalAudit proposalAudit = dao.fetch(ProposalAudit.class, Cnd.where("id", "in", auditIdList));
            return NutMap.NEW().addv("secretaryUserName", proposalAudit == null ? null : proposalAudit.getUsername()).addv("secretaryAuditInfo", true);
        } else {
            return NutMap.NEW().addv("secretaryUserName", null).addv("secretaryAuditInfo", false);
        }
    }

    /**
     * 提案结果汇总 - 导出文件
     */
    @At
    @Ok("void")
    @RequiresPermissions("proposal.export.leaderHandle")
    public void exportAllProposal(PageForm page, String username, String leaderId, String meetingId, HttpServletResponse response) throws Exception {
        // Both flags are read once, before the query, and only decide which columns and label
        // conversions are added further down.
        boolean branchIsNode = proposalProcessService.isNode(ProposalState.BRANCHLEADERREAD);
        boolean principalIsNode = proposalProcessService.isNode(ProposalState.PRINCIPALREAD);
        // Unlike pageData, this also joins the lead and co-unit replies of each proposal and the
        // staff of their units under a second fixed role, concatenating distinct names, and adds
        // the result label from sys_dict.
        Sql sql = Sqls.create("""
				SELECT YEAR
					( info.createTime ) YEAR,
					info.proposalCode,
					info.resultCode,
					info.proposalName,
					info.secretaryOpinions,
					type.typeCode,
					type.typeName,
					result.`name` resultName,
					u.username as createUserName,
					u.loginname as createLoginName,
					u.unioncode unionCode,
					u.unionname unionName,
					u.unitcode unitCode,
					u.unitname unitName,
					GROUP_CONCAT( DISTINCT zbxld.username ) AS masterLeaderUserName,
					pbla.isAudit AS isAuditByLeaderSpla,
					pr.isLeaderAudit AS isAuditByLeaderSpdf,
					zbpu.unitName AS masterUnitName,
					zbpu.unitCode AS masterUnitCode,
					GROUP_CONCAT( DISTINCT zbuser.username ) AS masterUserName,
					xbpu.unitName AS slaveUnitName,
					xbpu.unitCode AS slaveUnitCode,
					GROUP_CONCAT( DISTINCT xbuser.username ) AS slaveUserName,
					pr.*
				FROM
					`proposal_reply` pr
					LEFT JOIN proposal_info info ON info.id = pr.proposalId
					LEFT JOIN `user` u ON u.id = info.createUser
					LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId
					LEFT JOIN proposal_type type ON type.id = info.typeId
					LEFT JOIN sys_dict result ON result.`code` = info.resultCode
					LEFT JOIN sys_user_role zbxldsur ON zbxldsur.cbdwid = pr.replyUnitId
					AND zbxldsur.roleId = '153cba3fb88b4c88b7c1002f0eb63749'
					LEFT JOIN sys_user zbxld ON zbxld.id = zbxldsur.userId
					LEFT JOIN proposal_branch_leader_audit pbla ON pbla.proposalId = pr.proposalId
					LEFT JOIN proposal_reply zbpr ON zbpr.proposalId = info.id
					AND zbpr.undertakeType = 1
					LEFT JOIN proposal_undertake zbpu ON zbpu.id = zbpr.replyUnitId
					LEFT JOIN sys_user_role zbsur ON zbsur.cbdwid = zbpu.id
					AND zbsur.roleid = '2b17b5d68c754914b4637dddb66ea4ed'
					LEFT JOIN sys_user zbuser ON zbuser.id = zbsur.userId
					LEFT JOIN proposal_reply xbpr ON xbpr.proposalId = info.id
					AND xbpr.undertakeType = 2
					LEFT JOIN proposal_undertake xbpu ON xbpu.id = xbpr.replyUnitId
					LEFT JOIN sys_user_role xbsur ON xbsur.cbdwid = xbpu.id
					AND xbsur.roleid = '2b17b5d68c754914b4637dddb66ea4ed'
					LEFT JOIN sys_user xbuser ON xbuser.id = xbsur.userId
				$condition
				"""
        );
        Cnd cnd = Cnd.NEW();
        cnd.and("pr.undertakeType", "=", 1);
        cnd.and("info.resultCode", "IN", Lang.list("determine", "opinion"));
        // Added with and rather than andEX, so the meeting condition is always part of the query.
        cnd.and("info.teacherMeetingId", "=", meetingId);

        if (StrUtil.isNotBlank(leaderId)) {
            cnd.and(new Static("pr.replyUnitId in (select cbdwid from sys_user_role where roleid = '%s' and userid = '%s')".formatted("153cba3fb88b4c88b7c1002f0eb63749", Sqls.escapeSqlFieldValue(leaderId))));
        }
        //主办动态条件
        if (Strings.isNotBlank(username)) {
            cnd.and("u.username", "like", "%" + username + "%");
        }
        if (Strings.isNotBlank(page.getSearchName()) && isColumnName(page.getSearchName()) && Strings.isNotBlank(page.getSearchKeyword())) {
            cnd.where().andLike(page.getSearchName(), page.getSearchKeyword());
        }
        // One spreadsheet row per proposal; the export applies no ordering and no pagination, so
        // every matching proposal is written.
        cnd.groupBy("info.id");
        sql.setCondition(cnd);
        List<NutMap> list = proposalInfoService.listMap(sql);
        //查询年份 提案类型编码 提案类型 立案结果 主办单位编码 主办单位 主办单位人员 分管领导 子表信息（主办数据、协办数据）
        List<ExcelExportEntity> exportEntities = new ArrayList<>();
        // Each entity maps a header text to a key of the row maps, with the given column width;
        // columns appear in the order they are added.
        exportEntities.add(new ExcelExportEntity("年度", "YEAR", 20));
        exportEntities.add(new ExcelExportEntity("提案名称", "proposalName", 20));
        exportEntities.add(new ExcelExportEntity("提案类型编码", "typeCode", 20));
        exportEntities.add(new ExcelExportEntity("提案类型", "typeName", 20));
        exportEntities.add(new ExcelExportEntity("立案结果", "resultName", 20));
        exportEntities.add(new ExcelExportEntity("部门工会代码", "unionCode", 20));
        exportEntities.add(new ExcelExportEntity("部门工会名称", "unionName", 20));
        exportEntities.add(new ExcelExportEntity("提案人工号", "createLoginName", 20));
        exportEntities.add(new ExcelExportEntity("提案人姓名", "createUserName", 20));
        if (principalIsNode) {
            list.forEach(v -> {
                v.putAll(this.getSecretaryInfo(v.getString("secretaryOpinions")));
                // The boolean flag is replaced in place by a display label; a missing value counts
                // as false and becomes the "not approved" text.
                v.setv("secretaryAuditInfo", v.getBoolean("secretaryAuditInfo", false) ? "已审批立案" : "未审批立案");
            });
            exportEntities.add(new ExcelExportEntity("校长、书记", "secretaryUserName", 20));
            exportEntities.add(new ExcelExportEntity("校长、书记审批立案", "secretaryAuditInfo", 20));
        }
        exportEntities.add(new ExcelExportEntity("主办单位编码", "masterUnitCode", 20));
        exportEntities.add(new ExcelExportEntity("主办单位", "masterUnitName", 20));
        exportEntities.add(new ExcelExportEntity("主办单位人员", "masterUserName", 20));
        exportEntities.add(new ExcelExportEntity("主办单位分管校领导", "masterLeaderUserName", 30));
        if (branchIsNode) {
            list.forEach(v -> {
                // The same conversion for the branch-leader filing approval, done only when that
                // column is exported.
                v.setv("isAuditByLeaderSpla", v.getBoolean("isAuditByLeaderSpla", false) ? "已审批立案" : "未审批立案");
            });
            exportEntities.add(new ExcelExportEntity("主办单位分管校领导审批立案", "isAuditByLeaderSpla", 30));
        }
        list.forEach(v -> {
            // The reply-approval column is always exported, so this conversion runs for every row
            // regardless of the process flags.
            v.setv("isAuditByLeaderSpdf", v.getBoolean("isAuditByLeaderSpdf", false) ? "已审批答复" : "未审批答复");
        });
        exportEntities.add(new ExcelExportEntity("主办单位分管校领导审批答复", "isAuditByLeaderSpdf", 30));
        exportEntities.add(new ExcelExportEntity("协办单位编码", "slaveUnitCode", 20));
        exportEntities.add(new ExcelExportEntity("协办单位", "slaveUnitName", 20));
        exportEntities.add(new ExcelExportEntity("协办单位人员", "slaveUserName", 50));
        try {
            // The response is prepared for the download before the workbook is written to its
            // output stream.
            ViTool.excelResponse(response, "提案领导审核汇总表.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), exportEntities, list);
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            // The stack trace is printed and the exception rethrown, so the request still ends in
            // failure.
            e.printStackTrace();
            throw e;
        }
    }
}
