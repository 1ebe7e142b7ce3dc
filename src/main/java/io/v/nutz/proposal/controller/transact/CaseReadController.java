/*
 * Serves a committee member's review of proposals whose state code is above ProposalState.INVIRTE.
 * It lists them page by page or exports them to Excel, and marks each row with whether the current
 * user has an opinion and with opinion counts by kind. pageData and doExport run the same joined
 * SQL. Both pass each row's membersOpinions JSON array of audit ids through getCommitteeOpinion,
 * which tallies the referenced audits. putSuggestion stores a signature and a ProposalAudit and
 * appends the audit id to the proposal's membersOpinions. doRecall deletes the current user's
 * audit and removes its id from that list.
 */
package io.v.nutz.proposal.controller.transact;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.sys.models.User;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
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
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
@At("/platform/proposal/transact/caseRead")
@Ok("json:full")
public class CaseReadController {
    /**
     * Only the catch block in doExport writes to this logger.
     */
    private static final Logger log = LoggerFactory.getLogger(CaseReadController.class);
    @Inject
    private ProposalInfoService proposalInfoService;
    @Inject
    private Dao dao;
    @Inject
    private SysSignatureService sysSignatureService;


    /**
     * Renders the page template; the permission check runs before the empty body.
     */
    @At("")
    @Ok("beetl:/platform/proposal/transact/caseRead.html")
    @RequiresPermissions("proposal.transact.caseRead")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        // Result: the joined query with an isOpinion column, an optional audited filter and the
        // state filter, paged by initSql, then each row gets the five opinion counts.
        CndPlus cnd = CndPlus.create();
        // language=SQL
        Sql sql = Sqls.create("""
                SELECT
                	info.*,
                	su.username,
                	su.loginname,
                	state.stateName,
                	state.stateColor,
                	type.typeCode,
                	type.typeName,
                	jdh.jdhallname meetingName,
                	dbt.dbtname delegationName,
                	dbt.`code` delegationCode,
                	manner.`name` mannerName,
                	result.`name` resultName,
                	$temp_sql
                FROM
                	proposal_info info
                	LEFT JOIN `user` su ON su.id = info.createUser
                	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
                	LEFT JOIN proposal_type type ON type.id = info.typeId
                	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
                	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode
                	LEFT JOIN sys_dict result ON result.`code` = info.resultCode
                	$condition
                """).setParam("userId", ShiroUtil.getPrincipalProperty("id"));
        // isOpinion takes the first audit the current user wrote for this proposal with a non-null
        // other, and tests it against info.membersOpinions. MySQL FIND_IN_SET gives NULL only when
        // an argument is NULL, so the flag is true when such an audit row exists and
        // membersOpinions is not NULL. The user id is formatted straight into the SQL text.
        var isOpinionColumn = new StringBuffer("""
                FIND_IN_SET(( SELECT id FROM proposal_audit WHERE proposalId = info.id AND userId = '%s' AND other IS NOT NULL limit 1), info.membersOpinions )is not null isOpinion
                """.formatted(ShiroUtil.getUserId()));
        sql.setVar("temp_sql", isOpinionColumn);
        //是否已经审核
        if (Strings.isNotBlank(search.getIsAudit())) {
            if (search.getIsAudit().equals("true")) {
                cnd.and(new Static("FIND_IN_SET(( SELECT id FROM proposal_audit WHERE proposalId = info.id AND userId = '%s' AND other IS NOT NULL limit 1), info.membersOpinions )is not null"
                        .formatted(ShiroUtil.getUserId())));
            } else {
                cnd.and(new Static("FIND_IN_SET(( SELECT id FROM proposal_audit WHERE proposalId = info.id AND userId = '%s' AND other IS NOT NULL limit 1), info.membersOpinions ) is null"
                        .formatted(ShiroUtil.getUserId())));
            }
        }
        // 只看提交的
        cnd.and("info.stateCode", ">", ProposalState.INVIRTE);

        // The cast expects initSql to return a Pagination whose list holds NutMap rows; the counts
        // below are added to those same maps.
        var pagination = (Pagination) proposalInfoService.initSql(sql, page, search, cnd);
        List<NutMap> list = pagination.getList();

        // A blank membersOpinions column goes down the null branch and gets all five counts as 0.
        // A non-blank one must parse as a JSON array of strings. putAll overwrites any same-named
        // keys already in the row.
        for (NutMap map : list) {
            String membersOpinions = map.getString("membersOpinions");
            if (StrUtil.isNotBlank(membersOpinions)) {
                List<String> opinionIds = Json.fromJsonAsList(String.class, membersOpinions);
                map.putAll(getCommitteeOpinion(opinionIds));
            } else {
                map.putAll(getCommitteeOpinion(null));
            }
        }
        return pagination;
    }


    /**
     * Null or empty input returns zeros without a query. Otherwise the audits are loaded by id and
     * counted by other and determineTypeCode. Example: ids for (determine, emphasis), (determine,
     * ordinary) and (opinion) give caseNum 2, emphasisNum 1, ordinaryNum 1, opinionNum 1,
     * notGiveNum 0. Ids with no matching row add nothing.
     */
    private NutMap getCommitteeOpinion(List<String> opinionIds) {
        if (Lang.isEmpty(opinionIds)) {
            return NutMap.NEW()
                .addv("caseNum", 0)
                .addv("emphasisNum", 0)
                .addv("ordinaryNum", 0)
                .addv("opinionNum", 0)
                .addv("notGiveNum", 0);
        } else {
            // One IN query loads every listed audit, so the counts below come from in-memory
            // streams.
            List<ProposalAudit> opinions = dao.query(ProposalAudit.class, Cnd.where("id", "in", opinionIds));
            // caseNum counts every determine audit whatever its type code, so emphasisNum plus
            // ordinaryNum can be less than caseNum.
            long caseNum = opinions.stream().filter(v -> "determine".equals(v.getOther())).count();
            long emphasisNum = opinions.stream().filter(v -> "determine".equals(v.getOther()) && "emphasis".equals(v.getDetermineTypeCode())).count();
            long ordinaryNum = opinions.stream().filter(v -> "determine".equals(v.getOther()) && "ordinary".equals(v.getDetermineTypeCode())).count();
            long opinionNum = opinions.stream().filter(v -> "opinion".equals(v.getOther())).count();
            long notGiveNum = opinions.stream().filter(v -> "notGive".equals(v.getOther())).count();
            return NutMap.NEW()
                .addv("caseNum", caseNum)
                .addv("emphasisNum", emphasisNum)
                .addv("ordinaryNum", ordinaryNum)
                .addv("opinionNum", opinionNum)
                .addv("notGiveNum", notGiveNum);
        }
    }

    /**
     * The signature is inserted first so that its id can be set on the audit. The audit JSON must
     * include other, because it is dereferenced below.
     */
    @At
    @ViReturn
    public Object putSuggestion(
        String sign,
        @Param("audit") String audit,
        @Param("proposalId") String proposalId
    ) {
        ProposalInfo proposalInfo = proposalInfoService.fetch(proposalId);
        Sys_signature signature = sysSignatureService.insert(new Sys_signature(sign));
        String signId = signature.getId();
        ProposalAudit proposalAudit = Json.fromJson(ProposalAudit.class, audit);
        proposalAudit.setSignId(signId);
        proposalAudit.setUserId(ShiroUtil.getUserId());
        // Only determine opinions keep a type code, so the emphasis and ordinary counts in
        // getCommitteeOpinion can only come from determine audits.
        if (!proposalAudit.getOther().equals("determine")) {
            proposalAudit.setDetermineTypeCode(null);
        }
        // 插入审批意见
        dao.insert(proposalAudit);
        // A null list becomes a new list. updateIgnoreNull then writes the non-null fields, which
        // include the grown list.
        List<String> membersOpinions = proposalInfo.getMembersOpinions() == null ? new ArrayList<>() : proposalInfo.getMembersOpinions();
        membersOpinions.add(proposalAudit.getId());
        proposalInfo.setMembersOpinions(membersOpinions);
        proposalInfoService.updateIgnoreNull(proposalInfo);
        return null;
    }

    // 【提交 / 送审】
    @At
    @ViReturn
    @RequiresAuthentication
    public Object doSend(String meetingId) {
        // Collects the user ids that hold any of these three roles for meetingId and queries the
        // matching users. The method returns null.
        List<String> roleIds = new ArrayList<>();
        roleIds.add("827d20a5f2cb400ab1dff4335539ee9f");
        roleIds.add("c3e67e4f4060499a8ce6dbe0a9bb591e");
        roleIds.add("2b7194f5b17c4cc8b049ad945e6c6d04");
        List<Sys_user_role> sysUserRoles = dao.query(Sys_user_role.class, Cnd.where("roleid", "in", roleIds).and("jdhid", "=", meetingId));
        List<String> userIds = sysUserRoles.stream().map(Sys_user_role::getUserId).collect(Collectors.toList());

        dao.query(User.class, Cnd.where("id", "in", userIds));
        return null;
    }

    /**
     * 撤回当前用户对提案的审核意见
     *
     */
    @At
    @ViReturn
    public Object doRecall(String id) {
        // Both the delete and the list update run inside one Trans.exec, so they commit or roll
        // back together. The lookup matches the same audit rows that the isOpinion column tests.
        Trans.exec(() -> {
            ProposalAudit audit = proposalInfoService.dao().fetch(ProposalAudit.class, Cnd.where("proposalId", "=", id).and("userId", "=", ShiroUtil.getUserId()).and("other", "IS NOT", null));
//            从 membersOpinions 中移除该意见的 id
            ProposalInfo info = proposalInfoService.fetch(id);

            List<String> membersOpinions = info.getMembersOpinions();
            // Every entry equal to the audit id is filtered out, so duplicates of it are removed
            // as well.
            List<String> remainingOpinions = membersOpinions.stream().filter(v -> !Objects.equals(v, audit.getId())).collect(Collectors.toList());

            info.setMembersOpinions(remainingOpinions);

            proposalInfoService.dao().clear(ProposalAudit.class, Cnd.where("id", "=", audit.getId()));
            proposalInfoService.updateIgnoreNull(info);
        });
        return null;
    }

    /**
     * Path segments bind to meetingId and tableColumns. Rows use pageData's query and counts, but
     * are limited to one meeting and are not paged.
     */
    @At("/doExport/?/?")
    @ViReturn
    @Ok("void")
    public void doExport(String meetingId, String tableColumns, HttpServletResponse response) {
        CndPlus cnd = CndPlus.create();
        // language=SQL
        Sql sql = Sqls.create("""
                SELECT
                	info.*,
                	su.username,
                	su.loginname,
                	state.stateName,
                	state.stateColor,
                	type.typeCode,
                	type.typeName,
                	jdh.jdhallname meetingName,
                	dbt.dbtname delegationName,
                	dbt.`code` delegationCode,
                	manner.`name` mannerName,
                	result.`name` resultName,
                	$temp_sql
                FROM
                	proposal_info info
                	LEFT JOIN `user` su ON su.id = info.createUser
                	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
                	LEFT JOIN proposal_type type ON type.id = info.typeId
                	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
                	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode
                	LEFT JOIN sys_dict result ON result.`code` = info.resultCode
                	$condition
                """);
        var isOpinionColumn = new StringBuffer("""
                FIND_IN_SET(( SELECT id FROM proposal_audit WHERE proposalId = info.id AND userId = '%s' AND other IS NOT NULL limit 1), info.membersOpinions )is not null isOpinion
                """.formatted(ShiroUtil.getUserId()));
        sql.setVar("temp_sql", isOpinionColumn);
        cnd.and("info.stateCode", ">", ProposalState.INVIRTE);
        cnd.and("info.teacherMeetingId", "=", meetingId);
        // pageData sets the condition through initSql; here it must be set directly before listMap
        // runs the query.
        sql.setCondition(cnd);
        List<NutMap> list = proposalInfoService.listMap(sql);
        for (NutMap map : list) {
            String membersOpinions = map.getString("membersOpinions");
            if (StrUtil.isNotBlank(membersOpinions)) {
                List<String> opinionIds = Json.fromJsonAsList(String.class, membersOpinions);
                map.putAll(getCommitteeOpinion(opinionIds));
            } else {
                map.putAll(getCommitteeOpinion(null));
            }
        }
//        获取表头
        List<NutMap> tableColumnList = Json.fromJsonAsList(NutMap.class, tableColumns);

        ArrayList<ExcelExportEntity> entities = new ArrayList<>();
        for (NutMap map : tableColumnList) {
            entities.add(new ExcelExportEntity(map.getString("label"), map.getString("prop"), 20));
        }

        //创建excel文件
        try {
            // The response is prepared before the workbook writes to its output stream. Any
            // failure is logged and not rethrown.
            ViTool.excelResponse(response, "委员会成员意见.xlsx");
            var exportParams = new ExportParams();
            exportParams.setTitle("委员会成员意见");
            exportParams.setType(ExcelType.XSSF);// 使用excel2007
            Workbook workbook = ExcelExportUtil.exportExcel(exportParams, entities, list);
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

    }

}
