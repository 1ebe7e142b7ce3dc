/*
 * Serves the feedback-and-scoring step of the proposal workflow through five actions: a page view,
 * a paged listing, feedback submission, feedback withdrawal and a Word export. Listing and
 * withdrawal limit users without one of the roles checked through ShiroUtil to proposals they
 * created. Submission stores an optional signature first, then passes the feedback to
 * ProposalAuditEnum.FEEDBACK_SCORE. Withdrawal moves the proposal's state code one step back
 * through ProposalProcessService and deletes its feedback with the highest feedbackNumber. Export
 * collects the proposal row, the host unit's reply and every feedback row into one map, which a
 * poi-tl template renders straight into the HTTP response.
 */
package io.v.nutz.proposal.controller.transact;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.data.PictureRenderData;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Html2Text;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalAuditEnum;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalFeedback;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.proposal.services.ProposalReplyService;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.base.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json:full")
@At("/platform/proposal/transact/feedback")
public class FeedbackScoreController {

    @Inject
    private ProposalInfoService proposalInfoService;

    @Inject
    private ProposalProcessService proposalProcessService;

    /**
     * This generic service is bound by the IoC bean name ProposalFeedback, and this controller
     * only uses it to delete a feedback row on withdrawal.
     */
    @Inject("ProposalFeedback")
    private ViService<ProposalFeedback> proposalFeedbackService;

    @Inject
    private SysSignatureService sysSignatureService;

    @Inject
    private ProposalReplyService replyService;

    /**
     * Renders the Beetl page and requires the proposal.transact.feedback permission, while the
     * data actions only require a logged-in user.
     */
    @At({""})
    @Ok("beetl:/platform/proposal/transact/feedback.html")
    @RequiresPermissions("proposal.transact.feedback")
    public void index() {
    }

    /**
     * 反馈分数分页数据
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        // Filters collect in this CndPlus, and setCondition later replaces the $condition
        // placeholder in the SQL with them, so every filter must be added before that call.
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create("SELECT\n" +
                "\tinfo.*,\n" +
                "\tsu.username,\n" +
                "\tsu.loginname,\n" +
                "\tstate.stateName,\n" +
                "\tstate.stateColor,\n" +
                "\ttype.typeCode,\n" +
                "\ttype.typeName,\n" +
                "\tjdh.jdhallname meetingName,\n" +
                "\tdbt.`code` delegationCode,\n" +
                "\tdbt.dbtname delegationName,\n" +
                "\tmanner.`name` mannerName,\n" +
                "\tresult.`name` resultName,\n" +
                "\t     \t(\n" +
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
                "$condition\n");

        // Users who hold none of the listed roles only see proposals they created.
        if (!ShiroUtil.hasAnyRoles("sysadmin, tamange,A06")) {
            cnd.and("info.createUser", "=", ShiroUtil.getUserId());
        }

        // Adds the search fields and the page's sort order to the same condition object.
        proposalInfoService.sortAndSearch(cnd, page, search);
        // 是否反馈
        SqlExpressionGroup sqlExpressionGroup = new SqlExpressionGroup();
        // An isAudit of "true" selects proposals already past the feedback-score state. Any other
        // non-blank value, such as "false", yields stateCode = FEEDBACKSCORE, i.e. proposals
        // awaiting feedback. A blank value selects both groups.
        if (Strings.isNotBlank(search.getIsAudit())) {
            sqlExpressionGroup.and("info.stateCode", search.getIsAudit().equals("true") ? ">" : "=", ProposalState.FEEDBACKSCORE);
        } else {
            sqlExpressionGroup.and("info.stateCode", ">=", ProposalState.FEEDBACKSCORE);
        }
        // The OR sits inside the group, so a row whose caseCheckResult is 0 matches whatever its
        // state code is. The group as a whole is then ANDed with the ownership and search filters.
        sqlExpressionGroup.or("info.caseCheckResult", "=", 0);

        cnd.and(sqlExpressionGroup);
        sql.setCondition(cnd);

        // Runs the assembled SQL for the requested page; each row comes back as a NutMap keyed by
        // column or alias.
        Pagination pagination = proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);

        List<NutMap> list = pagination.getList();

        // Marks rows whose state equals the state that follows FEEDBACKSCORE, meaning feedback has
        // just been submitted, as ones the page may offer to roll back through doWithdraw.
        list.forEach(v -> {
            // 当前状态码
            int stateCode = v.getInt("stateCode");
            // 返回下一步状态码
            int someNodeNextStateCode = proposalProcessService.getSomeNodeNextStateCode(ProposalState.FEEDBACKSCORE, ProposalStateDirectionEnum.NEXT);
            v.put("canRollBack", stateCode == someNodeNextStateCode);
        });


        return pagination;
    }

    /**
     * 反馈结果
     *
     * @param nutMap feedback 反馈信息，scoreSign 评分签名
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object doFeedback(@Param("..") NutMap nutMap) {
        // The feedback arrives nested under the "feedback" parameter and is converted into a
        // ProposalFeedback.
        ProposalFeedback feedback = nutMap.getAs("feedback", ProposalFeedback.class);
        String scoreSign = nutMap.getString("scoreSign");
        // A non-blank signature payload is saved as a Sys_signature first, so its generated id can
        // be linked to the feedback. Without one, scoreSignId keeps whatever value was submitted.
        if (Strings.isNotBlank(scoreSign)) {
            feedback.setScoreSignId(sysSignatureService.insert(new Sys_signature(scoreSign)).getId());
        }
        // Writes the typed object, now carrying the signature id, back into the map that the audit
        // step reads.
        nutMap.setv("feedback", feedback);
        ProposalAuditEnum.FEEDBACK_SCORE.audit(nutMap);
        return null;
    }

    /**
     * 撤回：恢复上一步状态码，并删除反馈次数最新的那一次反馈
     *
     * @param proposalId 提案ID
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object doWithdraw(String proposalId) {
        ProposalInfo proposalInfo = proposalInfoService.fetch(proposalId);
        // Uses the same role check as pageData: other users may only withdraw feedback on
        // proposals they created.
        if (!ShiroUtil.hasAnyRoles("sysadmin, tamange,A06") && !ShiroUtil.getUserId().equals(proposalInfo.getCreateUser())) {
            return Result.error("只能撤回自己提案的反馈");
        }
        // Asks the process service for the state one step before the current one. The value is
        // written with updateIgnoreNull, so only the non-null fields of the fetched entity are
        // sent in the update.
        int stateCode = proposalProcessService.getStateCode(proposalId, ProposalStateDirectionEnum.PREV, false);
        proposalInfo.setStateCode(stateCode);
        proposalInfoService.dao().updateIgnoreNull(proposalInfo);
        // 删除该次反馈
        // 取出反馈内容
        ProposalFeedback proposalFeedback = proposalInfoService.dao().fetch(ProposalFeedback.class, Cnd.where("proposalId", "=", proposalId).desc("feedbackNumber"));
        proposalFeedbackService.clear(Cnd.where("id", "=", proposalFeedback.getId()));
        return null;
    }

    @At
    @Ok("void")
    @RequiresAuthentication
    public void doExport(String proposalId, HttpServletResponse response) throws IOException {
        // GROUP_CONCAT collapses the units of every type-2 reply into under2Unit, so the query
        // yields one row for the proposal. The type-1 reply supplies under1Unit.
        Sql sql = Sqls.create(
                " SELECT\n" +
                        "   \tinfo.*,\n" +
                        "\tsu.username,\n" +
                        "\tsu.mobile,\n" +
                        "\tsu.email,\n" +
                        "\tun.`name` unitName,\n" +
                        "\ttype.typeName,\n" +
                        "\tresult.`name` resultName,\n" +
                        "\tpu.unitName implementUnitName,\n" +
                        "\tjdh.jdhallname jdhAllName,\n" +
                        "\tdbt.dbtname dbtName,\n" +
                        "\tunder1.unitName under1Unit,\n" +
                        "    GROUP_CONCAT(under2.unitName) under2Unit\n" +
                        "FROM\n" +
                        "\tproposal_info info\n" +
                        "\tLEFT JOIN sys_user su ON su.id = info.createUser\n" +
                        "\tLEFT JOIN sys_unit un ON un.id = su.unitid\n" +
                        "\tLEFT JOIN proposal_undertake pu ON pu.id = info.implementUnitId\n" +
                        "\tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                        "\tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                        "\tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                        "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id=info.teacherMeetingId\n" +
                        "\tLEFT JOIN jdh_dbt dbt ON dbt.id=info.delegationId\n" +
                        "\tLEFT JOIN proposal_reply reply1 ON reply1.proposalId=info.id AND reply1.undertakeType=1\n" +
                        "    LEFT JOIN proposal_undertake under1 ON under1.id=reply1.replyUnitId\n" +
                        "    LEFT JOIN proposal_reply reply2 ON reply2.proposalId=info.id AND reply2.undertakeType=2\n" +
                        "    LEFT JOIN proposal_undertake under2 ON under2.id=reply2.replyUnitId\n" +
                        "   WHERE\n" +
                        "     info.id = @proposalId\n");
        // The @proposalId placeholder is bound as a parameter rather than concatenated into the
        // SQL text.
        sql.setParam("proposalId", proposalId);
        NutMap proposal = proposalInfoService.fetch(sql);

        // 获取主办单位回复
        Sql undertakeReplySql = Sqls.create("SELECT\n" +
                "\tpr.*,\n" +
                "\tpu.unitName,\n" +
                "\tu.username,\n" +
                "\tu.loginname\n" +
                "FROM\n" +
                "\tproposal_reply pr\n" +
                "\tLEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId\n" +
                "\tLEFT JOIN `user` u ON u.id = pr.replyPersonId\n" +
                "WHERE\n" +
                "\tpr.proposalId = @proposalId\n" +
                "\tAND pr.undertakeType = 1\n" +
                "\tand pr.replyPersonId is not null\n");
        undertakeReplySql.setParam("proposalId", proposalId);
        // Only a host-unit reply (undertakeType 1) that has a reply person is considered, and
        // fetch returns a single row.
        NutMap hostReply = proposalInfoService.fetch(undertakeReplySql);
        // When no such reply exists, an empty map is used, so the defaults below still fill the
        // template's tick boxes.
        if (hostReply == null) {
            hostReply = new NutMap();
        }
        // Replaces the timestamp with a year-month-day string using Chinese unit characters, the
        // form the template prints.
        hostReply.setv("replyTime", DateUtil.format(hostReply.getTime("replyTime"), "yyyy年MM月dd日"));

        // 按导出模板的格式标出落实情况
        String implementState = hostReply.getString("implementState", "已经落实");
        String formatImplementState = null;
        switch (implementState){
            case "已经落实":
                formatImplementState = "1.已经落实（√）2.部分落实（）3.未能落实（）";
                break;
            case "部分落实":
                formatImplementState = "1.已经落实（）2.部分落实（√）3.未能落实（）";
                break;
            case "未能落实":
                formatImplementState = "1.已经落实（）2.部分落实（）3.未能落实（√）";
                break;
        }
        hostReply.setv("implementState", formatImplementState);

        // Handled the same way: a missing replyResult defaults to 可以办理, and each known value maps
        // to a three-option line with one tick.
        String replyResult = hostReply.getString("replyResult", "可以办理");
        String formatReplyResult = null;
        switch (replyResult){
            case "可以办理":
                formatReplyResult = "1.可以办理（√）2.部分可以办理（）3.不能办理（）";
                break;
            case "部分可以办理":
                formatReplyResult = "1.可以办理（）2.部分可以办理（√）3.不能办理（）";
                break;
            case "不能办理":
                formatReplyResult = "1.可以办理（）2.部分可以办理（）3.不能办理（√）";
                break;
        }
        hostReply.setv("replyResult", formatReplyResult);

        // 获取反馈情况
        Sql feedbackSql = Sqls.create("SELECT\n" +
                "\tpf.*,\n" +
                "\tsu.username,\n " +
                "\tsu.loginname,\n" +
                "\tdict.`name` feedbackResult,\n" +
                "\tsign.`data` feedbackSign\n" +
                "FROM\n" +
                "\tproposal_feedback pf\n" +
                "\tLEFT JOIN sys_user su ON su.id = pf.feedbackPerson\n" +
                "\tLEFT JOIN sys_dict dict ON dict.`code` = pf.feedbackCode\n" +
                "\tLEFT JOIN sys_signature sign ON sign.id = pf.scoreSignId\n" +
                "WHERE\n" +
                "\tpf.proposalId = @proposalId\n");

        feedbackSql.setParam("proposalId", proposalId);
        List<NutMap> feedbackList = proposalInfoService.listMap(feedbackSql);
        // 按导出模板的格式标出反馈结果
        for (NutMap map : feedbackList) {
            if ("满意".equals(map.getString("feedbackResult"))){
                map.setv("feedbackResult", "1.满意（√）2.基本满意（）3.比较满意（）4.不满意（）");
            }else if ("基本满意".equals(map.getString("feedbackResult"))){
                map.setv("feedbackResult", "1.满意（）2.基本满意（√）3.比较满意（）4.不满意（）");
            }else if ("比较满意".equals(map.getString("feedbackResult"))){
                map.setv("feedbackResult", "1.满意（）2.基本满意（）3.比较满意（√）4.不满意（）");
            }else if ("不满意".equals(map.getString("feedbackResult"))){
                map.setv("feedbackResult", "1.满意（）2.基本满意（）3.比较满意（）4.不满意（√）");
            } else {
                map.setv("feedbackResult", "1.满意（）2.基本满意（）3.比较满意（）4.不满意（）");
            }
            // Turns a non-blank signature into a picture through getImg, and a blank one into
            // null.
            map.setv("feedbackSign", Strings.isNotBlank(map.getString("feedbackSign")) ? getImg(map.getString("feedbackSign")) : null);
            // The opinion is stored as HTML and is reduced to plain text for the Word field.
            map.setv("feedbackOpinion", Html2Text.toPlainText(map.getString("feedbackOpinion")));
            map.setv("feedbackTime", DateUtil.format(map.getTime("feedbackTime"), "yyyy年MM月dd日"));
        }

        // The keys proposal, hostReply, feedbackList and schoolName are the names the template's
        // tags resolve against.
        HashMap<String, Object> map = new HashMap<>();
        map.put("proposal", proposal);
        map.put("hostReply", hostReply);
        map.put("feedbackList", feedbackList);
        map.put("schoolName", Globals.MyConfig.getString("GxName"));
        String fileName = proposal.getString("proposalName");
        // 配置模板引擎
        Configure config = Configure.builder().build();
        response.addHeader("Content-Type", "application/octet-stream");
        // Reinterprets the UTF-8 bytes of the proposal name as ISO-8859-1 so each byte passes
        // unchanged through the header, then appends .docx as the download name.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + ".docx\"");
        // Loads the template from the classpath through the context class loader.
        // Try-with-resources closes both the stream and the compiled template once rendering ends.
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/proposal/feedbackExport.docx");
             XWPFTemplate template = XWPFTemplate.compile(inputStream, config)) {
            template.render(map, response.getOutputStream());
        }

    }

    /**
     * Treats the signature as a data URL and decodes only the Base64 text after its first comma.
     * The result is a picture of width 100 and height 50 with a .png suffix.
     */
    private PictureRenderData getImg(String base64) throws IOException {
        String data = base64.split(",")[1];
        byte[] bytes = Base64.getDecoder().decode(data);
        return new PictureRenderData(100, 50, ".png", bytes);
    }
}
