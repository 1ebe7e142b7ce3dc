/*
 * Lists and handles proposals from the side of undertaking units, around one shared SQL template
 * over proposal_info joined to its replies, units, first opinions and dictionary lookups. pageData
 * and getUnderTakeReadList fill the template's $hasreply variable and condition for each request.
 * Users without the tamange or sysadmin role are limited to units tied to them through assignments
 * to a fixed role id. doAudit writes a unit's sign-off into ProposalUnderTakeFirstOpinion, which
 * the list SQL reads back as canTake. oneProposalExport fills a classpath Word template with one
 * proposal and its co-signers and streams it as a download.
 */
package io.v.nutz.proposal.controller.transact;

import cn.wizzer.framework.base.Result;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Html2Text;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.models.ProposalUnderTakeFirstOpinion;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.util.ShiroUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/proposal/transact/underTakeRead")
public class underTakeReadController {
    @Inject
    private Dao dao;
    @Inject
    private ProposalInfoService proposalInfoService;

    @At("")
    @Ok("beetl:/platform/proposal/transact/underTakeRead.html")
    @RequiresPermissions("proposal.transact.underTakeRead")
    public void index() {
    }

    /**
     * Builds a new template on each call; callers must set the hasreply variable to a select
     * expression and set a condition. Each proposal_reply row yields its own result row, so
     * callers group the rows. isConjoin is true when some proposal_conjoin row's JSON proposalIds
     * array holds this id, e.g. ["a","b"] matches info.id "b". putfo joins on both proposal and
     * unit, so canTake belongs to the unit of that reply row.
     */
    private String sql() {
        return "SELECT\n" +
                "\tinfo.*,\n" +
                "\tsu.username,\n" +
                "\tsu.loginname,\n" +
                "\tstate.stateName,\n" +
                "\tstate.stateColor,\n" +
                "\ttype.typeCode,\n" +
                "\ttype.typeName,\n" +
                "\tjdh.jdhallname meetingName,\n" +
                "\tdbt.dbtname delegationName,\n" +
                "\tdbt.`code` delegationCode,\n" +
                "\tmanner.`name` mannerName,\n" +
                "\tresult.`name` resultName,\n" +
                "\tpr.id AS prId,\n" +
                "\tpr.replyUnitId AS underTakeId,\n" +
                "\tpr.underTakeType,\n" +
                "\tpu.unitName AS underTakeName,\n" +
                "\tputfo.canTake,\n" +
                "\t$hasreply,\n" +
                "\tlalevel.`name` laLevelName,\n" +
                "\t(\n" +
                " \t SELECT\n" +
                "  \t    count( 1 ) > 0\n" +
                "     FROM\n" +
                "        proposal_conjoin\n" +
                "     where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))\n" +
                "    ) AS isConjoin\n" +
                "FROM\n" +
                "\tproposal_info info\n" +
                "\tLEFT JOIN `user` su ON su.id = info.createUser\n" +
                "\tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                "\tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                "\tLEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                "\tLEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                "\tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                "\tLEFT JOIN proposal_reply pr on pr.proposalId = info.id\n" +
                "\tLEFT JOIN proposal_underTake pu on pu.id = pr.replyUnitId\n" +
                "\tLEFT JOIN proposal_under_take_first_opinion putfo on putfo.proposalId = info.id AND putfo.underTakeId=pu.id\n" +
                "    LEFT JOIN sys_dict lalevel ON lalevel.`code` = info.determineTypeCode\n" +
                "$condition\n";
    }

    /**
     * 查询大主办单位下的提案
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create(sql());
        // Without tamange or sysadmin, only replies whose unit id is among the cbdwid values of
        // the user's assignments to the fixed role are listed.
        if (!ShiroUtil.hasAnyRoles("tamange,sysadmin")) {
            List<Sys_user_role> userRoles = dao.query(Sys_user_role.class, Cnd.where("userId", "=", ShiroUtil.getUserId()).and("roleId", "=", "2b17b5d68c754914b4637dddb66ea4ed"));
            cnd.and("pr.replyUnitId", "IN", userRoles.stream().map(Sys_user_role::getCbdwid).collect(Collectors.toList()));
        }
        // Only sysadmin gets hasUnderTakeRead, which is true when the proposal has any reply
        // besides the current row; with two replies both rows show true. For other users the
        // column slot is a literal null.
        if (ShiroUtil.hasRole("sysadmin")) {
            sql.setVar("hasreply", "(SELECT COUNT(1) FROM proposal_reply WHERE proposalId=info.id AND id !=pr.id )>0 hasUnderTakeRead");
        } else {
            sql.setVar("hasreply", "null");
        }
        // The user's search and sort go in first. replyNumber 1 then keeps only first-round
        // replies, and grouping by info.id folds the join down to one row per proposal.
        proposalInfoService.sortAndSearch(cnd, page, search);
        cnd.and("pr.replyNumber", "=", 1);
        cnd.groupBy("info.id");
        sql.setCondition(cnd);
        return proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 导出单个提案的word文档
     */
    @At
    @Ok("void")
    @RequiresAuthentication
    public void oneProposalExport(String proposalId, HttpServletResponse response) {
        // Writes the document straight into the response body, so this method returns no JSON.
        try {
            //查询提案
            Sql sql = Sqls.create("SELECT\n" +
                    "\tinfo.*,\n" +
                    "\tsu.username,\n" +
                    "\tsu.mobile,\n" +
                    "\tsu.email,\n" +
                    "\tun.`name` unitName,\n" +
                    "\ttype.typeName,\n" +
                    "\tpu.unitName implementUnitName\n" +
                    "FROM\n" +
                    "\tproposal_info info\n" +
                    "\tLEFT JOIN sys_user su ON su.id = info.createUser\n" +
                    "\tLEFT JOIN sys_unit un ON un.id = su.unitid\n" +
                    "\tLEFT JOIN proposal_undertake pu ON pu.id = info.implementUnitId\n" +
                    "\tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                    "\tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                    "WHERE\n" +
                    "  info.id = @proposalId\n").setParam("proposalId", proposalId);
            // brief and measures hold HTML and are turned into plain text, because the Word
            // template expects text.
            NutMap nutMap = proposalInfoService.fetch(sql);
            nutMap.setv("brief", Html2Text.toPlainText(nutMap.getString("brief")));
            //办理措施
            nutMap.setv("measures", Html2Text.toPlainText(nutMap.getString("measures")));
            //查询联名人信息
            Sql secondedSql = Sqls.create("SELECT\n" +
                    "\tsu.username s_username,\n" +
                    "\tsu.mobile s_mobile,\n" +
                    "\tsu.position s_zw,\n" +
                    "\tun.`name` s_unitName\n" +
                    "FROM\n" +
                    "\tproposal_seconded ps\n" +
                    "\tLEFT JOIN sys_user su ON ps.seconderId = su.id\n" +
                    "\tLEFT JOIN sys_unit un ON un.id = su.unitid\n" +
                    "WHERE\n" +
                    "\tps.proposalId = @proposalId\n" +
                    "ORDER BY\n" +
                    "\tps.secondedTime\n").setParam("proposalId", proposalId);
            // Co-signers come back in the order they seconded, which sets the row order of the
            // table.
            List<Record> secondedList = proposalInfoService.list(secondedSql);
            HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
            // Binding the policy to the secondedList tag makes the template repeat its table row
            // once for each co-signer record.
            Configure config = Configure.newBuilder().bind("secondedList", policy).build();
            Map<String, Object> map = new HashMap<>();
            map.put("proposal", nutMap);
            map.put("secondedList", secondedList);
            String fileName = nutMap.getString("proposalName");
            response.addHeader("Content-Type", "application/octet-stream");
            // The UTF-8 bytes of the name are re-read as ISO-8859-1, so the header carries the raw
            // UTF-8 bytes through; one Chinese character becomes three Latin-1 characters. The
            // headers are set before rendering because they cannot change once the body starts.
            response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + ".docx" + "\"");
            //获取文件在项目中的位置
            try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/proposal/underTakeView.docx");
                 XWPFTemplate template = XWPFTemplate.compile(inputStream, config)) {
                // The try-with-resources closes the template and the stream after the render.
                template.render(map, response.getOutputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取承办单位签收意见
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getUnderTakeFirstOpinion(String proposalId, String underTakeId) {
        // Returns the one opinion row for this proposal and unit pair, or nothing if that unit has
        // not signed yet.
        return dao.fetch(ProposalUnderTakeFirstOpinion.class, Cnd.where("proposalId", "=", proposalId).and("underTakeId", "=", underTakeId));
    }

    /**
     * 承办单位签收
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object doAudit(String id, boolean resultCode, String opinion, String underTakeId) {
        // Uses the same rule as pageData. A non-admin needs an assignment to the fixed role whose
        // cbdwid equals underTakeId. With a count of 0 the call is refused, and the message says
        // only one's own unit's proposals can be signed.
        if (!ShiroUtil.hasAnyRoles("tamange,sysadmin") && dao.count(Sys_user_role.class, Cnd.where("userId", "=", ShiroUtil.getUserId()).and("roleId", "=", "2b17b5d68c754914b4637dddb66ea4ed").and("cbdwid", "=", underTakeId)) == 0) {
            return Result.error("只能签收本单位承办的提案");
        }
        ProposalUnderTakeFirstOpinion firstOpinion = dao.fetch(ProposalUnderTakeFirstOpinion.class, Cnd.where("proposalId", "=", id).and("underTakeId", "=", underTakeId));
        // An existing row for the pair is overwritten, so this method keeps at most one row per
        // proposal and unit. userId is set only on insert, so a later update keeps the first
        // signer.
        if (Lang.isNotEmpty(firstOpinion)) {
            firstOpinion.setOpinion(opinion);
            firstOpinion.setCanTake(resultCode);
            firstOpinion.setOpionTime(DateUtil.getDateTime());
            dao.update(firstOpinion);
        } else {
            ProposalUnderTakeFirstOpinion takeFirstOpinion = new ProposalUnderTakeFirstOpinion();
            takeFirstOpinion.setProposalId(id);
            takeFirstOpinion.setUnderTakeId(underTakeId);
            takeFirstOpinion.setCanTake(resultCode);
            takeFirstOpinion.setOpinion(opinion);
            takeFirstOpinion.setOpionTime(DateUtil.getDateTime());
            takeFirstOpinion.setUserId(ShiroUtil.getUserId());
            dao.insert(takeFirstOpinion);
        }
        return null;
    }

    /**
     * 查询不是我承办的承办提案
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getUnderTakeReadList(String id, String prId) {
        // Reuses the list SQL for one proposal but drops the caller's own reply row prId. It keeps
        // first-round replies and groups by unit, so each other undertaking unit appears once.
        // Rows are ordered by createTime, then stateCode.
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create(sql());
        sql.setVar("hasreply", "null");
        cnd.and("info.id", "=", id);
        cnd.and("pr.id", "!=", prId);
        cnd.and("pr.replyNumber", "=", 1);
        cnd.groupBy("pu.id");
        cnd.asc("info.createTime").asc("info.stateCode");
        sql.setCondition(cnd);
        return proposalInfoService.listMap(sql);
    }
}
