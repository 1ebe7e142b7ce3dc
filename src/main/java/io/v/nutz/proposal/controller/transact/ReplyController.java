/*
 * Serves the reply stage of proposal handling: listing proposals awaiting replies, checking and
 * submitting replies, rolling them back, forwarding them, and exporting Word documents. Most
 * endpoints hand their parameters straight to the injected services. The two export methods load
 * one proposal row through PROPOSAL_SQL, add signatures and related records to a value map, and
 * render a bundled .docx template straight into the HTTP response. The rollback endpoint writes
 * through the Dao inside one transaction over the proposal and the ids returned by findConjoin.
 */
package io.v.nutz.proposal.controller.transact;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Html2Text;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalReplyForward;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.proposal.services.ProposalReplyService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.base.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

/**
 * Use for: 回复意见
 */
@IocBean
@Ok("json:full")
@At("/platform/proposal/transact/reply")
public class ReplyController {

    /**
     * Used directly only by doRollBack; every other query goes through the injected services.
     */
    @Inject
    private Dao dao;
    @Inject
    private ProposalInfoService proposalInfoService;
    @Inject
    private ProposalProcessService proposalProcessService;
    @Inject
    private ProposalReplyService proposalReplyService;
    @Inject
    private ProposalCommonService proposalCommonService;

    private static final String PROPOSAL_SQL = "SELECT\n" +
            "       \tinfo.*,\n" +
            "    \tsu.username,\n" +
            "    \tsu.mobile,\n" +
            "    \tsu.email,\n" +
            "    \tun.`name` unitName,\n" +
            "    \ttype.typeName,\n" +
            "    \tresult.`name` resultName,\n" +
            "    \tpu.unitName implementUnitName,\n" +
            "    \tjdh.jdhallname jdhAllName,\n" +
            "    \tdbt.dbtname dbtName,\n" +
            "    \tunder1.unitName under1Unit,\n" +
            "        GROUP_CONCAT(under2.unitName) under2Unit\n" +
            "    FROM\n" +
            "    \tproposal_info info\n" +
            "    \tLEFT JOIN sys_user su ON su.id = info.createUser\n" +
            "    \tLEFT JOIN sys_unit un ON un.id = su.unitid\n" +
            "    \tLEFT JOIN proposal_undertake pu ON pu.id = info.implementUnitId\n" +
            "    \tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
            "    \tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
            "    \tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
            "    \tLEFT JOIN jdh_jdhxx jdh ON jdh.id=info.teacherMeetingId\n" +
            "    \tLEFT JOIN jdh_dbt dbt ON dbt.id=info.delegationId\n" +
            "    \tLEFT JOIN proposal_reply reply1 ON reply1.proposalId=info.id AND reply1.undertakeType=1\n" +
            "        LEFT JOIN proposal_undertake under1 ON under1.id=reply1.replyUnitId\n" +
            "        LEFT JOIN proposal_reply reply2 ON reply2.proposalId=info.id AND reply2.undertakeType=2\n" +
            "        LEFT JOIN proposal_undertake under2 ON under2.id=reply2.replyUnitId\n" +
            "       WHERE\n" +
            "         info.id = @proposalId\n";

    /**
     * A second reference of the same service type as proposalReplyService; only doReplyExport uses
     * this one, to load undertake replies.
     */
    @Inject
    private ProposalReplyService replyService;

    @At("")
    @Ok("beetl:/platform/proposal/transact/reply.html")
    @RequiresPermissions("proposal.transact.reply")
    public void index() {
    }

    /**
     * page data
     * @param page
     * @param search
     * @return
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        // sortAndSearch fills this empty condition from the paging and search form before either
        // query branch uses it.
        Cnd cnd = Cnd.NEW();
        proposalInfoService.sortAndSearch(cnd, page, search);
        // Users holding any role named in this list get the unrestricted query; everyone else gets
        // the unit-level query.
        if(ShiroUtil.hasAnyRoles("sysadmin, tamange,A06")) {
            return proposalReplyService.pageDataBySuperAdmin(page, cnd, search);
        }
        return proposalReplyService.pageDataByUnitAdmin(page, cnd, search);
    }

    /**
     * 校验该提案能否回复
     * @param proposalId
     * @param underTakeId
     * @return
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object checkCanReply(String proposalId, String underTakeId) {
        Result result = proposalReplyService.checkCanReply(proposalId, underTakeId);
        // Always returns a success Result; the service's own code and message are moved into data
        // as valid and msg, so the caller must read valid to learn whether a reply is allowed.
        return Result.success().addData(NutMap.NEW().addv("valid", result.getCode()).addv("msg", result.getMsg()));
    }

    /**
     * Use for:
     *      提交审核或保存回复
     * @param reply
     * @param replySign
     * @param isSave
     * @return
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object audit(@Param("data") ProposalReply reply, String replySign, Boolean isSave) {
        // Saving versus submitting for audit is decided inside the service by isSave, which is a
        // boxed Boolean and can arrive null.
        proposalReplyService.audit(reply, replySign, isSave);
        return null;
    }

    /**
     * 查找某案件 某单位的 最新回复记录
     * @param proposalId
     * @param replyUnitId
     * @return
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object findOnReply(String proposalId, String replyUnitId) {
        // Only replyType 2 rows are read, newest first by replyNumber, with the replier's username
        // and the stored signature data exposed as sign.
        Sql sql = Sqls.create("SELECT\n" +
                "\tpr.*,\n" +
                "\tsu.username,\n" +
                "\ts.`data` sign\n" +
                "FROM\n" +
                "\tproposal_reply pr\n" +
                "\tLEFT JOIN sys_user su ON su.id = pr.replyPersonId\n" +
                "\tLEFT JOIN sys_signature s ON s.id = pr.replySignId\n" +
                "WHERE\n" +
                "    pr.replyType = 2\n" +
                "\tAND pr.proposalId = @proposalId\n" +
                "\tAND pr.replyUnitId = @replyUnitId\n" +
                "ORDER BY\n" +
                "\tpr.replyNumber DESC\n")
                .setParam("proposalId", proposalId)
                .setParam("replyUnitId", replyUnitId);
        List<NutMap> replyList = proposalInfoService.listMap(sql);
        // Returns the first, highest-numbered reply, or an empty list rather than null when the
        // unit has none.
        return replyList.isEmpty() ? new ArrayList<>() : replyList.get(0);
    }

    /**
     * Use for 退回至未提交回复状态
     * @param proposalId
     * @param replyUnitId
     * @return
     */
    @At
    @ViReturn
    @RequiresPermissions("proposal.transact.reply")
    public Object doRollBack(String proposalId, String replyUnitId) {
        // Both updates run in one transaction, so reply rows and proposal states are reset
        // together or not at all.
        Trans.exec(() -> {
            // Ids of the proposals to act on; both updates below filter on this same list.
            List<String> conjoin = proposalCommonService.findConjoin(proposalId);
            // Only this unit's reply rows are reset: isReply becomes false and isLeaderAudit true.
            this.dao.update(ProposalReply.class, Chain.make("isReply", false).add("isLeaderAudit", true),
                    Cnd.where("replyUnitId", "=", replyUnitId)
                            .and("proposalId", "in", conjoin));
            // Every proposal in the list returns to the UNITREPLY state, not only the one passed
            // in.
            this.dao.update(ProposalInfo.class, Chain.make("stateCode",
                    ProposalState.UNITREPLY), Cnd.where("id", "in", conjoin));
        });
        return null;
    }

    /**
     * export
     * @param proposalId
     * @param response
     * @throws IOException
     */
    @At
    @Ok("void")
    @RequiresAuthentication
    public void doHandleExport(String proposalId, HttpServletResponse response) throws IOException {
        Sql sql = Sqls.create(PROPOSAL_SQL).setParam("proposalId", proposalId);
        NutMap nutMap = proposalInfoService.fetch(sql);
        // Loads the audit record that the proposal's caseUnitAuditId points to, with its signature
        // data aliased as auditSign.
        Sql oneAuditRecordSql = Sqls.create(" SELECT\n" +
                " \tpa.*,\n" +
                " \tsign.`data` auditSign\n" +
                " FROM\n" +
                " \tproposal_audit pa\n" +
                " \tLEFT JOIN sys_signature sign ON sign.id = pa.signId\n" +
                "where pa.id=@id\n")
                .setParam("id", nutMap.getString("caseUnitAuditId"));

        NutMap oneAuditRecord = proposalInfoService.fetch(oneAuditRecordSql);
        // Parses the stored executorOpinion value into records; only the first one reaches the
        // template.
        List<NutMap> executorOpinion = proposalInfoService.executorReadOpinion(nutMap.getString("executorOpinion"));
        // 循环模板
        HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
        // Binding HackLoopTableRenderPolicy to the secondedList tag makes that template table
        // repeat one row per list entry.
        Configure config = Configure.newBuilder()
                .bind("secondedList", policy)
                .build();
        Map<String, Object> map = new HashMap<>();
        map.put("schoolName", Globals.MyConfig.getString("GxName"));
        map.put("proposal", nutMap);
        if (executorOpinion.size() > 0) {
            NutMap exe = executorOpinion.get(0);
            // Stored signature data is turned into an image with Vi.getImg; blank data becomes
            // null, so the template shows no picture.
            exe.setv("auditSign", StrUtil.isNotBlank(exe.getString("auditSign")) ? Vi.getImg(exe.getString("auditSign")) : null);
            map.put("executorOpinion", exe);
        }
        // The oneAuditRecord key is added only when an audit record was found.
        if(oneAuditRecord != null) {
            oneAuditRecord.setv("auditSign", StrUtil.isNotBlank(oneAuditRecord.getString("auditSign")) ? Vi.getImg(oneAuditRecord.getString("auditSign")) : null);
            map.put("oneAuditRecord", oneAuditRecord);
        }

        String fileName = nutMap.getString("proposalName");
        response.addHeader("Content-Type", "application/octet-stream");
        // The name's UTF-8 bytes are reread as ISO-8859-1, so each byte becomes one header
        // character and the raw UTF-8 bytes go out unchanged; a two-character Chinese name becomes
        // six header characters.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + ".docx\"");
        InputStream inputStream = null;
        // A resultCode of "determine" selects the determine template; any other value selects the
        // opinion template.
        if(nutMap.getString("resultCode").equals("determine")) {// 提案
            inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/proposal/determineHandleExport.docx");
        }else {
            inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/proposal/opinionHandleExport.docx");
        }
        // Headers are set before rendering writes to the response stream; try-with-resources
        // closes both the template stream and the compiled template afterwards.
        try (InputStream in = inputStream; XWPFTemplate template = XWPFTemplate.compile(in, config)) {
            template.render(map, response.getOutputStream());
        }
    }

    /**
     * 导出回复
     * @param proposalId
     * @param response
     * @throws IOException
     */
    @At
    @Ok("void")
    @RequiresAuthentication
    public void doReplyExport(String proposalId, HttpServletResponse response) throws IOException {
        Sql sql = Sqls.create(PROPOSAL_SQL).setParam("proposalId", proposalId);
        // Same proposal query as the handle export; the next statement adds a result label, 提案 for
        // resultCode "determine" and 建议 otherwise.
        NutMap nutMap = proposalInfoService.fetch(sql);

        // 处理其他数据
        nutMap.setv("result", nutMap.getString("resultCode").equals("determine") ? "提案" : "建议");
        List<NutMap> maxReplyList = new ArrayList<>();
        List<NutMap> undertakeList = replyService.getUndertakeReply(proposalId);
        // Groups every undertake reply by its unit name so each unit can be reduced to one entry.
        Map<String, List<NutMap>> repliesByUnit = undertakeList.stream().collect(Collectors.groupingBy(v -> v.getString("unitName")));
        repliesByUnit.forEach((k, v) -> {
            // get() cannot fail because groupingBy never builds an empty group. Only the highest
            // replyNumber per unit is kept, and only if it has a replyTime. A unit with reply 1
            // timed and reply 2 untimed is left out entirely.
            NutMap maxReplyRecord = v.stream().max((Comparator.comparingInt(a -> a.getInt("replyNumber")))).get();
            if(maxReplyRecord.getString("replyTime") != null) {
                maxReplyList.add(maxReplyRecord);
            }
        });
        maxReplyList.forEach(v -> {
            if(v.getString("replyTime") != null) {
                // Keeps only the first ten characters of the reply time for the document.
                v.setv("replyTime", v.getString("replyTime").substring(0, 10));
            }
            // The IOException from one signature is caught here, so that entry keeps its raw
            // replySignData and the export continues.
            try {
                v.setv("replySignData", StrUtil.isNotBlank(v.getString("replySignData")) ? Vi.getImg(v.getString("replySignData")) : null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reply content is stored as HTML; it is reduced to plain text before being placed in
            // the Word template.
            v.setv("replyContent", Html2Text.toPlainText(v.getString("replyContent")));
        });
        // 循环模板
        HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
        Configure config = Configure.newBuilder()
                .bind("secondedList", policy)
                .build();
        Map<String, Object> map = new HashMap<>();
        map.put("schoolName", Globals.MyConfig.getString("GxName"));
        map.put("proposal", nutMap);
        // Entries follow the iteration order of the groupingBy map, not unit name or reply number.
        map.put("undertakeList", maxReplyList);

        String fileName = nutMap.getString("proposalName");
        response.addHeader("Content-Type", "application/octet-stream");
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + ".docx\"");
        // Unlike the handle export, this method always uses a single template.
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/proposal/replyExport.docx");
             XWPFTemplate template = XWPFTemplate.compile(inputStream, config)) {
            template.render(map, response.getOutputStream());
        }
    }

    /**
     * 关联提案
     * @param proposalId
     * @return
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getConJoinInfoList(String proposalId) {
        // Returns the list of related proposals built by the common service.
        return proposalCommonService.conJoinInfoList(proposalId);
    }

    /**
     * 查出同一单位的人员, 可转发
     * @return
    */
    @At("/findSameUnitUser/?")
    @ViReturn
    @RequiresAuthentication
    public Object findSameUnitUser(String val) {
        // A blank path value returns an empty list without querying.
        if(StrUtil.isBlank(val)) {
            return Collections.emptyList();
        }
        return proposalReplyService.findSameUnitUser(val);
    }

    /**
     * 转发
     * @param data
     * @return
     */
    @At("/doForwardReply")
    @ViReturn
    @RequiresAuthentication
    public Object doForwardReply(@Param("data") String data) {
        // data must be a JSON array of ProposalReplyForward objects; the whole list is passed to
        // the service in one call.
        List<ProposalReplyForward> replyForwardList = Json.fromJsonAsList(ProposalReplyForward.class, data);
        proposalReplyService.forwardReply(replyForwardList);
        return null;
    }

}
