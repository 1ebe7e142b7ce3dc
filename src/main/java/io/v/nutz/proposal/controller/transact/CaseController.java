/*
 * Serves the case-filing step of the proposal workflow: a page, a paged list, a Word notice
 * exported for a proposal that is not filed, a list of undertaking units with their leaders,
 * filing audits and edits over several proposals, revoking, and data for re-showing an audit.
 * audit and edit share the same parameter checks and signature handling; edit first runs the
 * service's edit on the ids inside a read-committed transaction, then makes the same audit call.
 * The export fills a classpath .docx template with poi-tl and streams it as the response body.
 */
package io.v.nutz.proposal.controller.transact;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalAuditService;
import io.v.nutz.proposal.services.ProposalCaseService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.web.commons.base.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.GET;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;

/**
 * The controller is mapped under two prefixes, so each action answers under both paths.
 */
@IocBean
@At({"/platform/proposal/transact/case/case","/platform/proposal/transact/case/index"})
@Ok("json:full")
public class CaseController {
    @Inject
    private ProposalInfoService proposalInfoService;
    @Inject
    private ProposalCaseService proposalCaseService;
    @Inject
    private ProposalAuditService proposalAuditService;
    @Inject
    private Dao dao;
    @At("")
    @Ok("beetl:/platform/proposal/transact/case.html")
    @RequiresPermissions("proposal.transact.case")
    public void index(){

    }
    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search){
        return proposalCaseService.pageData(page,search);
    }

    @At
    @Ok("void")
    @RequiresAuthentication
    public void doExport(String proposalId, HttpServletResponse response) throws IOException {
        //导出不予立案通知书
        Sql sql = Sqls.create("   SELECT\n" +
                "   \tinfo.*,\n" +
                "\tsu.username,\n" +
                "\tsu.mobile,\n" +
                "\tsu.email,\n" +
                "\tun.`name` unitName,\n" +
                "\ttype.typeName,\n" +
                "\tpu.unitName implementUnitName,\n" +
                "\tjdh.jdhallname jdhAllName,\n" +
                "\tdbt.dbtname dbtName\n" +
                "FROM\n" +
                "\tproposal_info info\n" +
                "\tLEFT JOIN `user` su ON su.id = info.createUser\n" +
                "\tLEFT JOIN sys_unit un ON un.id = su.unitid\n" +
                "\tLEFT JOIN proposal_undertake pu ON pu.id = info.implementUnitId\n" +
                "\tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                "\tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id=info.teacherMeetingId\n" +
                "\tLEFT JOIN jdh_dbt dbt ON dbt.id=info.delegationId\n" +
                "   WHERE\n" +
                "     info.id = @proposalId\n"
        ).setParam("proposalId", proposalId);
        NutMap proposal = proposalInfoService.fetch(sql);

        //立案审核记录
        Sql oneAuditRecordSql = Sqls.create(" SELECT\n" +
                " \tpa.*,\n" +
                " \tsign.`data` auditSign\n" +
                " FROM\n" +
                " \tproposal_audit pa\n" +
                " \tLEFT JOIN sys_signature sign ON sign.id = pa.signId\n" +
                "where pa.id=@id\n").setParam("id", proposal.getString("caseAuditId"));
        List<NutMap> oneAuditRecordList = proposalInfoService.listMap(oneAuditRecordSql);
        // Every record gets fixed text stating that the proposal is not filed and that the reason
        // falls under the content that follows.
        oneAuditRecordList.forEach(v -> {
            v.setv("resultAudit", "该提案不予立案，不予立案原因属于以下提案内容:");
        });

        // Binds a loop-table render policy to the secondedList tag of the template.
        HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
        Configure config = Configure.newBuilder()
                .bind("secondedList", policy)
                .build();
        HashMap<String, Object> map = new HashMap<>();
        // The school name comes from the global config key GxName.
        map.put("schoolName", Globals.MyConfig.getString("GxName"));
        map.put("proposal", proposal);
        // Only the first record is used, and the key is left out of the model when no audit record
        // exists.
        if (oneAuditRecordList.size() > 0) {
            map.put("oneAuditRecord", oneAuditRecordList.get(0));
        }

        String fileName = proposal.getString("proposalName");
        response.addHeader("Content-Type", "application/octet-stream");
        // The UTF-8 bytes of the name are re-read as ISO-8859-1 so each byte passes unchanged into
        // the header, which is written as Latin-1; a four-character Chinese name becomes twelve
        // header characters, and proposalName must be non-null.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes(StandardCharsets.UTF_8),StandardCharsets.ISO_8859_1) + ".docx\"");
        // Try-with-resources closes both the template stream and the compiled template; rendering
        // writes straight into the response, which is why the action returns void.
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/proposal/proposalNotGive.docx");
             XWPFTemplate template = XWPFTemplate.compile(inputStream, config)) {
            template.render(map, response.getOutputStream());
        }
    }
    @At
    @Ok("json:full")
    @ViReturn
    @RequiresAuthentication
    public Object getUnderTakeAndLeader(){
        // For each enabled undertaking unit, a subquery joins with commas the usernames of users
        // holding the fixed role for that unit into a leader column, null when there are none;
        // rows are ordered by unitCode.
        Sql sql = Sqls.create("SELECT\n" +
                "\tpu.*,\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\tGROUP_CONCAT( su.username )\n" +
                "\tFROM\n" +
                "\t\tsys_user_role sur\n" +
                "\t\tLEFT JOIN sys_user su ON sur.userId = su.id\n" +
                "\tWHERE\n" +
                "\t\tsur.cbdwid = pu.id\n" +
                "\t\tAND sur.roleId = '153cba3fb88b4c88b7c1002f0eb63749'\n" +
                "\t) leader\n" +
                "FROM\n" +
                "\tproposal_undertake pu\n" +
                "WHERE\n" +
                "\tpu.isEnable = 1\n" +
                "ORDER BY\n" +
                "\tpu.unitCode ASC\n");
        return proposalInfoService.listMap(sql);
    }

    //审核(立案or不立案)
    @At("/audit")
    @POST
    @Ok("json:full")
    @ViReturn
    @RequiresAuthentication
    public Object audit(@Param("audit") ProposalAudit audit,
                        @Param("resultCode") String resultCode,
                        @Param("determineTypeCode") String determineTypeCode,
                        @Param("typeId") String typeId,
                        @Param("hostUnit") String hostUnit,
                        @Param("helpUnit") String[] helpUnit,
                        @Param("sign") String sign,
                        @Param("proposalIds") String[] proposalIds,
                        @Param("auditType") String auditType) {
        // Rejects the call when any of the four text parameters is null, empty or whitespace, or
        // when no proposal ids are sent.
        if (StrUtil.hasBlank(resultCode, determineTypeCode, typeId, hostUnit) || Lang.isEmpty(proposalIds)) {
            return Result.error("参数错误");
        }
        if (StrUtil.isNotBlank(sign)) {
            Sys_signature sysSignature = dao.insert(new Sys_signature(sign));
            String signId = sysSignature.getId();
            audit.setSignId(signId);
        }

        // An absent helpUnit array is passed as null, not as an empty list.
        proposalCaseService.audit(Arrays.asList(proposalIds), resultCode, determineTypeCode,
                hostUnit, helpUnit == null ? null : Arrays.asList(helpUnit), typeId, audit, auditType);
        return null;
    }

    //编辑(编辑承办单位)
    @At
    @POST
    @Ok("json:full")
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresAuthentication
    public Object edit(@Param("audit") ProposalAudit audit,
                       @Param("resultCode") String resultCode,
                       @Param("determineTypeCode") String determineTypeCode,
                       @Param("typeId") String typeId,
                       @Param("hostUnit") String hostUnit,
                       @Param("helpUnit") String[] helpUnit,
                       @Param("sign") String sign,
                       @Param("proposalIds") String[] proposalIds,
                       @Param("auditType") String auditType) {
        if (StrUtil.hasBlank(resultCode, determineTypeCode, typeId, hostUnit) || Lang.isEmpty(proposalIds)) {
            return Result.error("参数错误");
        }
        // Runs before the signature insert and the audit; under the txREAD_COMMITTED interceptor
        // all three share one transaction.
        proposalCaseService.edit(Arrays.asList(proposalIds));

        if (StrUtil.isNotBlank(sign)) {
            Sys_signature sysSignature = new Sys_signature(sign);
            String signId = dao.insert(sysSignature).getId();
            audit.setSignId(signId);
        }

        proposalCaseService.audit(Arrays.asList(proposalIds), resultCode, determineTypeCode,
                hostUnit, helpUnit == null ? null : Arrays.asList(helpUnit), typeId, audit, auditType);
        return null;
    }

    @At("/revoke")
    @Ok("json:full")
    @ViReturn
    @RequiresAuthentication
    public Object revoke(@Param("proposalId") String proposalId) {
        // Delegates the whole revoke to the service and returns null.
        proposalCaseService.revoke(proposalId);
        return null;
    }

    @At("/backShow")
    @GET
    @Ok("json:full")
    @ViReturn
    @RequiresAuthentication
    public Object backShow(@Param("proposalId") String proposalId) {
        // Returns whatever the service gathers for re-showing the proposal's audit.
        return proposalCaseService.backShow(proposalId);
    }
}
