/*
 * Serves a summary of proposals handled by undertaking units as a page, a JSON list, an Excel
 * download and an HTML list of unit leaders. The list and the export share getData, which builds
 * one native SQL query. It fills the query's column and condition placeholders from the stored
 * ProposalConfig and the request filters, then adds derived audit labels to each row. The export
 * reuses that list, adds heading values for the meeting and unit, renders a template into a
 * temporary file, streams the file to the response and then deletes it. getUnitLeader runs its own
 * query and returns markup rather than data.
 */
package io.v.nutz.proposal.controller.statistics;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.ExcelUtils;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.models.ProposalState;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.service.ViService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.GET;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/proposal/statistics/undertake/summary")
@Ok("json:full")
public class ProSummaryController {
    @Inject
    private Vi vi;
    @Inject
    private Dao dao;

    @Inject
    private ProposalInfoService proposalInfoService;

    @Inject
    private ProposalProcessService proposalProcessService;
    /**
     * Bound by the bean name Jdh_jdhxx; export uses it to look up the meeting record by id.
     */
    @Inject("Jdh_jdhxx")
    private ViService<Jdh_jdhxx> jdhxxViService;

    /**
     * Only this page needs the named permission; the data, export and leader endpoints need only
     * an authenticated user.
     */
    @At("")
    @Ok("beetl:/platform/proposal/statistics/undertake/summary.html")
    @RequiresPermissions("proposal.statistics.undertake.summary")
    public void index() {
    }

    /**
     * 查询汇总列表
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object data(String meetingId, String unitId, PageForm pageForm) {
        // The caller's PageForm is passed through so getData can apply its sort and search
        // settings.
        return getData(meetingId, unitId, pageForm);
    }

    /**
     * Each row is one proposal. The master join keeps only the reply of undertakeType 1 with the
     * highest replyNumber, while every type 2 reply is joined and folded with GROUP_CONCAT.
     * Without the groupBy on info.id added below, each slave unit would produce its own row.
     */
    private List<NutMap> getData(String meetingId, String unitId, PageForm pageForm) {
        Sql sql = Sqls.create("""
                SELECT
                	info.id,
                	info.proposalName,
                	info.resultCode,
                	info.caseCheckNeedSecondAudit,
                	info.caseCheckAuditId,
                	u.username,
                	u.unitname,
                	state.stateCode,
                	state.stateName,
                	state.stateColor,
                	result.`name` AS resultName,
                	GROUP_CONCAT( DISTINCT pu.unitName) pruMaster,
                	GROUP_CONCAT( DISTINCT pu.id) pruMasterId,
                	CONCAT(IF( pr.isReply = 1, '已答复', '未答复' )) pruMasterReply,
                	$slaveReply,
                	pr.replyNumber,
                	pr.isLeaderAudit,
                	GROUP_CONCAT( DISTINCT pu2.unitName ) pruSlave,
                	GROUP_CONCAT( DISTINCT pu2.id) pruSlaveId,
                	(SELECT GROUP_CONCAT(u.username) FROM sys_user_role sur LEFT JOIN `user` u on u.id = sur.userId WHERE cbdwid = pr.replyUnitId AND sur.roleId = '153cba3fb88b4c88b7c1002f0eb63749') pruMasterLeader,
                	(SELECT COUNT(1) FROM proposal_urge urge WHERE urge.proposalId = info.id ) urgeNum,
                	( SELECT count( 1 ) FROM proposal_feedback WHERE proposalId = info.id ) > 0 feedback
                FROM
                	proposal_info info
                	LEFT JOIN (SELECT a.* from proposal_reply a where a.replyNumber = (select MAX(replyNumber) from proposal_reply where a.proposalId = proposalId)) pr ON info.id = pr.proposalId
                	AND pr.undertakeType = 1
                	LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId
                
                	LEFT JOIN proposal_reply pr2 ON info.id = pr2.proposalId
                 	AND pr2.undertakeType = 2
                 	LEFT JOIN proposal_undertake pu2 ON pu2.id = pr2.replyUnitId
                
                	LEFT JOIN `user` u ON info.createUser = u.id
                	LEFT JOIN proposal_state state ON info.stateCode = state.stateCode
                	LEFT JOIN sys_dict result ON result.`code` = info.resultCode
                $condition
                """);
        // The config is fetched with an empty condition, so the first stored row is used. The
        // slaveReply variable must be set before the query runs because $slaveReply sits in the
        // select list.
        ProposalConfig proposalConfig = dao.fetch(ProposalConfig.class, Cnd.NEW());
        if (proposalConfig.getSlaveUnitConfig() != null && proposalConfig.getSlaveUnitConfig().getIsNeedReply()) {
            // When slave units must reply, each slave name carries its own marker; two slaves give
            // "A【已答复】,B【未答复】". Otherwise every name gets the no-reply-needed marker.
            sql.setVar("slaveReply", "GROUP_CONCAT( DISTINCT pu2.unitName,'【',IF ( pr2.isReply = 1, '已答复', '未答复' ),'】' ) pruSlaveReply");
        } else {
            sql.setVar("slaveReply", "GROUP_CONCAT( DISTINCT pu2.unitName,'【无需答复】' ) pruSlaveReply");
        }
        CndPlus cndPlus = CndPlus.create();
        // 汇总只看办理意见类型为 决定和意见的提案
        cndPlus.and("info.resultCode", "in", Lang.array("determine", "opinion"));
        cndPlus.andExcludeEmpty("info.teacherMeetingId", "=", meetingId);
        if (Strings.isNotBlank(unitId)) {
            // A proposal matches when the unit is either its master (pu) or a slave (pu2).
            // Grouping the two tests keeps the OR from escaping the surrounding AND chain.
            SqlExpressionGroup group = new SqlExpressionGroup();
            group.or("pu.id", "=", unitId);
            group.or("pu2.id", "=", unitId);
            cndPlus.and(group);
        }
        cndPlus.groupBy("info.id");
        cndPlus.desc("info.createTime");
        // sortAndSearch runs on the condition before setCondition, so anything it adds becomes
        // part of the final SQL.
        proposalInfoService.sortAndSearch(cndPlus, pageForm, new ProposalSearch());
        sql.setCondition(cndPlus);
        List<NutMap> list = proposalInfoService.listMap(sql);
        // The enabled flag of this single state decides the case-check label for every row.
        ProposalState caseCheckState = dao.fetch(ProposalState.class, Cnd.where("stateCode", "=", io.v.nutz.proposal.constants.ProposalState.CASE_CHECK));
        list.forEach(v -> {
            // The approval label comes from isLeaderAudit when this is the first reply or no
            // second audit is needed. For example, replyNumber 2 with caseCheckNeedSecondAudit 1
            // gives 无需审批.
            if (v.getInt("replyNumber") == 1 || v.getInt("caseCheckNeedSecondAudit") == 0) {
                v.put("pruMasterLeaderIsAudit", v.getInt("isLeaderAudit") == 1 ? "已审批" : "未审批");
            } else {
                v.put("pruMasterLeaderIsAudit", "无需审批");
            }
            if (caseCheckState.getIsEnable()) {
                // caseCheckAuditId is read as a list, and any non-empty value marks the row as
                // reviewed.
                if (Lang.isNotEmpty(v.getList("caseCheckAuditId", String.class))) {
                    v.put("caseCheckAudit", "已审查");
                } else {
                    v.put("caseCheckAudit", "未审查");
                }
            } else {
                v.put("caseCheckAudit", "无需审查");
            }
        });
        return list;
    }

    /**
     * 汇总导出
     */
    @At
    @Ok("void")
    @RequiresAuthentication
    public void export(String meetingId, String unitId, HttpServletResponse response) throws IOException {
        // A fresh PageForm is used instead of one from the request, so the export does not follow
        // the page the user is viewing.
        List<NutMap> pros = this.getData(meetingId, unitId, new PageForm());
        String meetingName;
        // 导出该次会议的名称（未选会议或会议不存在时为空）
        Jdh_jdhxx jdhxx = Strings.isBlank(meetingId) ? null : jdhxxViService.fetch(meetingId);
        meetingName = jdhxx == null ? "" : jdhxx.getJdhallname();

        // Looks up the unit's representatives under a fixed role. If unitId is null, pu.id = null
        // matches nothing and the list is empty.
        Sql sql = Sqls.create("""
                SELECT
                	pu.unitName,
                	u.username
                FROM
                	proposal_undertake pu
                	LEFT JOIN sys_user_role sur ON sur.cbdwid = pu.id
                	LEFT JOIN `user` u ON u.id = sur.userId
                WHERE
                	pu.id = @unitId
                	AND sur.roleId = @roleId
                """).setParam("unitId", unitId).setParam("roleId", "2b17b5d68c754914b4637dddb66ea4ed");
        List<NutMap> unitRepresentatives = proposalInfoService.listMap(sql);
        // 处理单位名称
        String unitName = unitRepresentatives.isEmpty() ? "汇总" : unitRepresentatives.get(0).getString("unitName");
        // 处理负责人信息
        String principal = unitRepresentatives.isEmpty() ? "" : "(承办单位代表)" + unitRepresentatives.get(0).getString("username");
        // Map.of throws on null values, so meetingName, unitName and principal must all be
        // non-null at this point.
        Map<String, Object> map = Map.of("pros", pros, "meetingName", meetingName, "unitName", unitName, "principal", principal);
        File file = null;
        InputStream inputStream = null;
        ServletOutputStream out = null;
        try {
            //创建模板
            response.setCharacterEncoding("UTF-8");
            // The workbook is rendered into a file on disk; the finally block deletes that file
            // whether or not the copy succeeds.
            file = ExcelUtils.createExcel(map, "myExcel", "/docTemplate/proposal/UndertakeSummary.ftl");
            inputStream = new FileInputStream(file);
            response.setCharacterEncoding("utf-8");
            response.setContentType("application/msexcel");
            // The file name is URL-encoded so its non-ASCII characters survive in the header.
            response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode("提案承办单位信息汇总表" + ".xls", "UTF-8"));
            out = response.getOutputStream();
            // The file is copied in 512-byte chunks. read returns -1 at the end, and only the
            // count actually read is written, so a short final chunk adds no stale bytes.
            byte[] buffer = new byte[512];    // 缓冲区
            int bytesToRead = -1;
            // 通过循环将读入的Excel文件的内容输出到浏览器中
            while ((bytesToRead = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, bytesToRead);
            }
            out.flush();
        } catch (Exception e) {
            // Errors during rendering or copying are printed and rethrown, so the client gets an
            // error status instead of an empty or partial workbook. The finally block still closes
            // both streams and removes the file.
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (out != null) {
                out.close();
            }
            if (file != null) {
                // 删除生成的excel临时文件
                file.delete();
            }
        }
    }

    @At
    @ViReturn
    @GET
    @RequiresAuthentication
    public Object getUnitLeader(@Param("unitIds") String[] unitIds) {
        // The role test sits in the join condition rather than in WHERE, so units without a leader
        // still appear with an empty username and mobile. The groupBy on pu.id keeps one row per
        // unit.
        Sql sql = Sqls.create("""
                SELECT
                	pu.unitName,
                	u.username,
                	u.mobile
                FROM
                	proposal_undertake pu
                	LEFT JOIN sys_user_role sur ON sur.cbdwid = pu.id
                	AND sur.roleId = @leaderRoleId
                	LEFT JOIN sys_user u ON u.id = sur.userId
                $condition
                """);
        sql.setParam("leaderRoleId", "153cba3fb88b4c88b7c1002f0eb63749");
        Cnd cnd = Cnd.NEW();
        cnd.and("pu.id", "in", unitIds);
        cnd.groupBy("pu.id");
        sql.setCondition(cnd);
        List<NutMap> list = proposalInfoService.listMap(sql);
        StringBuffer sbf = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            NutMap unitMap = list.get(i);
            // Every entry except the last gets the mb5 class, so spacing falls only between
            // entries. For example, three units get mb5, mb5 and an empty class, numbered 1 to 3.
            sbf.append("<div class=" + (i < list.size() - 1 ? "\"mb5\"" : "") + ">");
            sbf.append((i + 1) + ".");
            sbf.append(unitMap.getString("unitName"));
            sbf.append("&nbsp;&nbsp;");
            sbf.append("<i class='el-icon-user-solid'></i>");
            // A blank name or mobile is replaced by placeholder text, so each entry always shows
            // both fields.
            sbf.append(StrUtil.isBlank(unitMap.getString("username")) ? "未分配校领导" : unitMap.getString("username"));
            sbf.append("&nbsp;&nbsp;");
            sbf.append("<i class='el-icon-phone'></i>");
            sbf.append(StrUtil.isBlank(unitMap.getString("mobile")) ? "暂无联系方式" : unitMap.getString("mobile"));
            sbf.append("<br/>");
            sbf.append("</div>");
        }
        return sbf;
    }
}
