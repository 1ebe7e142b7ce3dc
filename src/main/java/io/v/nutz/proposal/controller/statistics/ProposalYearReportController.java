/*
 * Serves the proposal year-report page and its Word export. pageData runs one joined query over
 * proposal_info, narrowed by request filters, and returns a single page of rows. doExport reads a
 * JSON payload that names a meeting and some proposal ids. It runs the private aggregate helpers
 * for that meeting, puts their results into one NutMap of template keys, and renders a docx
 * template straight into the HTTP response. Every helper runs named-parameter SQL through
 * proposalInfoService, the only state the controller holds.
 */
package io.v.nutz.proposal.controller.statistics;

import cn.hutool.core.util.ArrayUtil;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Html2Text;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.web.commons.base.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * 提案年度总结 Controller
 */
@IocBean
@At("/platform/proposal/statistics/yearReport")
@Ok("json:full")
public class ProposalYearReportController {

    /**
     * Supplies dao(), listMap, listPageMap and sortAndSearch for every query in this controller.
     */
    @Inject
    private ProposalInfoService proposalInfoService;

    /**
     * 首页
     */
    @At("")
    @Ok("beetl:/platform/proposal/statistics/yearReport.html")
    @RequiresPermissions("proposal.statistics.yearReport")
    public void index(){
    }


    /**
     * All filters are joined with AND. The type and result arrays are added only when they are
     * non-empty. determineTypeOptions matters only when proposalResult contains "determine". For
     * example, proposalResult ["determine","opinion"] with determineTypeOptions ["emphasis"] adds
     * both resultCode IN (determine, opinion) and determineTypeCode IN (emphasis).
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm pageForm, ProposalSearch search, String stateCode, String[] proposalTypes, String[] proposalResult, String[] determineTypeOptions, String undertakeId) {
        // isConjoin is true when any proposal_conjoin row's JSON array proposalIds holds this id
        // as a JSON string, which is why JSON_QUOTE is used. In MySQL, FIELD returns 0 for result
        // codes outside its list. Those rows therefore sort ahead of determine, followed by
        // opinion and then notGive.
        Sql sql = Sqls.create("""
                SELECT
                	info.*,
                	su.username,
                	su.loginname,
                	state.stateName,
                	state.stateColor,
                	type.typeName,
                	type.typeCode,
                	jdh.jdhallname meetingName,
                	dbt.dbtname delegationName,
                	dbtdict.`code` delegationCode,
                	manner.`name` mannerName,
                	result.`name` resultName,
                	lalevel.`name` laLevelName,
                 	(
                 	 SELECT
                  	    count( 1 ) > 0
                     FROM
                        proposal_conjoin
                     where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))
                    ) AS isConjoin
                FROM
                	proposal_info info
                	LEFT JOIN `user` su ON su.id = info.createUser
                	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
                	LEFT JOIN proposal_type type ON type.id = info.typeId
                	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
                	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode
                	LEFT JOIN sys_dict result ON result.`code` = info.resultCode
                	LEFT JOIN sys_dict dbtdict ON dbtdict.`name` = dbt.`dbtname`
                	LEFT JOIN sys_dict lalevel ON lalevel.`code` = info.determineTypeCode
                	LEFT JOIN proposal_reply pr on pr.proposalId = info.id
                $condition
                ORDER BY
                FIELD(`resultCode`,'determine','opinion','notGive'),
                info.proposalCode ASC,
                info.createTime DESC
                """);
        CndPlus cnd = CndPlus.create();
        cnd.andEX("info.stateCode", "=", stateCode);
        if (proposalTypes != null && proposalTypes.length > 0) {
            cnd.and("info.typeId", "in", proposalTypes);
        }
        if (proposalResult != null && proposalResult.length > 0) {
            cnd.and("info.resultCode", "in", proposalResult);

            if (ArrayUtil.contains(proposalResult, "determine") && determineTypeOptions != null && determineTypeOptions.length > 0) {
                cnd.and("info.determineTypeCode", "in", determineTypeOptions);
            }
        }

        cnd.andEX("pr.replyUnitId", "=", undertakeId);
        proposalInfoService.sortAndSearch(cnd, pageForm, search);
        // The LEFT JOIN on proposal_reply yields one row per reply, so grouping by info.id folds a
        // proposal with several replies back into one row.
        cnd.groupBy("info.id");
        sql.setCondition(cnd);
        String sqlText = sql.toString();
        // 去掉 sortAndSearch 追加的默认排序，保留语句中自带的排序
        sqlText = sqlText.replaceAll("ORDER BY info.proposalCode ASC, info.createTime DESC, info.stateCode ASC", "");
        // The condition is already expanded into sqlText, so the edited text is wrapped in a fresh
        // Sql before paging.
        return proposalInfoService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), Sqls.create(sqlText));
    }

    /**
     * 导出文件
     */
    @At
    @Ok("void")
    @RequiresAuthentication
    public void doExport(@Param("data") String data, HttpServletResponse response) throws IOException {
        Dao dao = proposalInfoService.dao();
        // data must be a JSON object carrying meetingId and a proposalIds string array. The ids
        // are used only to limit the key-proposal list.
        NutMap dataMap = Json.fromJson(NutMap.class, data);
        String meetingId = dataMap.getString("meetingId");
        List<String> proposalIds = dataMap.getAsList("proposalIds", String.class);
        Jdh_jdhxx currentJdh = dao.fetch(Jdh_jdhxx.class,meetingId);

        // The ascending order on jdhkqsj makes fetch return the earliest meeting whose jdhkqsj is
        // strictly later than the current one's.
        Jdh_jdhxx nextJdh = dao.fetch(Jdh_jdhxx.class,Cnd.where("jdhkqsj",">",currentJdh.getJdhkqsj()).asc("jdhkqsj"));
        // 还没有更晚的会议时，以本次会议代替
        if (nextJdh == null) {
            nextJdh = currentJdh;
        }
        // These three aggregates, and every helper below, are keyed on the current meeting's id.
        // The next meeting is used only for the jdhxx name, the date fields and jdhTotalCount.
        NutMap proposalResultCountMap = this.getProposalResultCount(currentJdh.getId());
        List<NutMap> underTakes = this.getUnderTakes(currentJdh.getId());
        List<NutMap> proposalCountByProposalType = this.getProposalCountByProposalType(currentJdh.getId());
        NutMap map = NutMap.NEW();
        //提案类型及统计
        map.put("lxlist", proposalCountByProposalType);
        // Each grand total sums one count column across the per-type rows. For example, rows with
        // totalCount 3 and 5 give totalCountX 8.
        map.put("totalCountX", proposalCountByProposalType.stream().mapToInt(v->v.getInt("totalCount")).sum());
        map.put("laTotalCountX", proposalCountByProposalType.stream().mapToInt(v->v.getInt("laCount")).sum());
        map.put("zdTotalCountX", proposalCountByProposalType.stream().mapToInt(v->v.getInt("zdCount")).sum());
        map.put("jyTotalCountX", proposalCountByProposalType.stream().mapToInt(v->v.getInt("jyCount")).sum());
        map.put("caTotalCountX", proposalCountByProposalType.stream().mapToInt(v->v.getInt("caCount")).sum());
        map.put("myTotalCountX", proposalCountByProposalType.stream().mapToInt(v->v.getInt("myCount")).sum());
        map.put("ybTotalCountX", proposalCountByProposalType.stream().mapToInt(v->v.getInt("ybCount")).sum());
        map.put("bmyTotalCountX", proposalCountByProposalType.stream().mapToInt(v->v.getInt("bmyCount")).sum());
        map.put("gxName", Globals.MyConfig.getString("GxName"));
        //本次届多次会议
        map.put("jdhxx", nextJdh.getJdhallname());
        //届多次会议
        map.put("oldjdhxx", currentJdh.getJdhallname());
        //提案总数
        map.put("tazs", proposalResultCountMap.getInt("totalCount"));
        //提案类型
        map.put("talx", this.getProposalTypes(currentJdh.getId()));
        //立案数
        map.put("lacount", proposalResultCountMap.getInt("laCount"));
        //重点数
        map.put("zdcount", proposalResultCountMap.getInt("zdCount"));
        //交一般政协存档数
        map.put("jycount", proposalResultCountMap.getInt("jyCount"));
        //撤案数
        map.put("cacount", proposalResultCountMap.getInt("caCount"));
        //承办单位列表单位总数
        map.put("cbdwcount", underTakes.size());
        //承办单位前5个单位名称
        if (Lang.isEmpty(underTakes)) {
            // underTakes is sorted by reply count, highest first, so the names list favours the
            // units with the most replies. The names are joined with "、".
            map.put("cbdwNames", "");
        }else{
            if (underTakes.size() > 5) {
                // With more than five units, only the first five names are joined. For example,
                // seven units give the five with the most replies.
                map.put("cbdwNames", Lang.isEmpty(underTakes) ? "" : underTakes.subList(0, 5).stream().map(v -> v.getString("unitName")).collect(Collectors.joining("、")));
            }else {
                map.put("cbdwNames", Lang.isEmpty(underTakes) ? "" : underTakes.stream().map(v -> v.getString("unitName")).collect(Collectors.joining("、")));
            }
        }

        //重点提案
        List<NutMap> zdlist = this.getKeyPointProposal(currentJdh.getId(),proposalIds);
        // Unlike the other lists, zdlist is limited to the proposalIds sent in the payload.
        map.put("zdlist", zdlist);

        //优秀提案列表
        List<NutMap> excellentProposal = this.getExcellentProposal(currentJdh.getId());
        map.put("yxtaCount", excellentProposal.size());
        // Each name is wrapped in Chinese quotation marks and joined with a full-width comma. For
        // example, names A and B become “A”，“B”.
        map.put("yxtaNames", excellentProposal.stream().map(v->"“"+v.getString("proposalName")+"”").collect(Collectors.joining("，")));

        //上一届提案类型统计
        List<NutMap> prevJdhProposalType = this.getPrevJdhProposalType(currentJdh.getId());
        // Each type becomes "<typeName>方面<count>件". For example, a type with 3 proposals gives
        // that type's name followed by 方面3件.
        map.put("talxhz", prevJdhProposalType.stream().map(v->v.getString("typeName")+"方面"+v.getInt("count")+"件").collect(Collectors.joining(",")));
        //提案类型
        map.put("talx", prevJdhProposalType.stream().map(v->v.getString("typeName")).collect(Collectors.joining("、")));

        //本次大会
        String[] nextJdhDate = nextJdh.getJdhkqsj().split("-");
        map.put("jdhxxYear",nextJdhDate[0]);
        map.put("jdhxxMonth",nextJdhDate[1]);
        map.put("jdhxxDay",nextJdhDate[2]);

        //现在月份
        int jdhxxCurrentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        map.put("jdhxxCurrentMonth",jdhxxCurrentMonth);
        //本次会议提案总数
        map.put("jdhTotalCount", dao.count(ProposalInfo.class, Cnd.where("teacherMeetingId", "=",nextJdh.getId())));


        // HackLoopTableRenderPolicy bound to "lxlist" makes the template repeat a table row for
        // each entry of the per-type list.
        HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
        Configure config = Configure.newBuilder().bind("lxlist",policy).build();
        response.addHeader("Content-Type", "application/octet-stream");
        // The UTF-8 bytes of the name are re-read as ISO-8859-1. The header then carries the raw
        // UTF-8 bytes through the Latin-1 header encoding.
        response.addHeader("Content-Disposition", "attachment; filename=\""
                + new String((currentJdh.getJdhallname() +"提案报告").getBytes(StandardCharsets.UTF_8),
                StandardCharsets.ISO_8859_1)+ ".docx\"");
        InputStream inputStream = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("docTemplate/proposal/yearReport.docx");
        // assert is checked only when the JVM runs with assertions enabled. Otherwise a missing
        // template reaches compile as null.
        assert inputStream != null;
        // render writes the document directly to the response output stream, so headers must be
        // set before this call.
        XWPFTemplate.compile(inputStream, config)
                .render(map, response.getOutputStream());
        inputStream.close();
    }


    /**
     * 提案类型拼接
     */
    private String getProposalTypes(String meetingId) {
        // The IN subquery lists each type used by the meeting's proposals once, however many
        // proposals share it. Names come out in typeCode order.
        Sql sql = Sqls.create("""
                SELECT
                	typeName
                FROM
                	proposal_type
                WHERE
                	id IN ( SELECT typeId FROM proposal_info WHERE teacherMeetingId = @meetingId )
                ORDER BY
                	typeCode
                """);
        sql.setParam("meetingId",meetingId);
        List<NutMap> list = proposalInfoService.listMap(sql);
        return list.stream().map(v -> v.getString("typeName")).collect(Collectors.joining("、"));
    }

    /**
     * 按提案结果统计
     */
    private NutMap getProposalResultCount(String meetingId) {
        // An aggregate with no GROUP BY always returns exactly one row, even when nothing matches
        // (all counts 0), so get(0) always has a row. count(CASE … ELSE NULL) counts only rows
        // where the CASE gives 1. zdCount is a subset of laCount. Proposals with a null resultCode
        // are left out of every count, totalCount included.
        Sql sql = Sqls.create("""
                SELECT
                	count( 1 ) totalCount,
                	count( CASE WHEN info.resultCode = 'determine' THEN 1 ELSE NULL END ) laCount,
                	count( CASE WHEN info.resultCode = 'determine' AND determineTypeCode = 'emphasis' THEN 1 ELSE NULL END ) zdCount,
                	count( CASE WHEN info.resultCode IN ( 'opinion' ) THEN 1 ELSE NULL END ) jyCount,
                	count( CASE WHEN info.resultCode IN ( 'notGive' ) THEN 1 ELSE NULL END ) caCount
                FROM
                	proposal_info info
                WHERE
                	info.resultCode IS NOT NULL
                	AND info.teacherMeetingId = @meetingId
                """);
        sql.setParam("meetingId",meetingId);
        List<NutMap> list = proposalInfoService.listMap(sql);
        return list.get(0);
    }

    /**
     * 按类别统计
     */
    public List<NutMap> getProposalCountByProposalType(String meetingId) {
        // The feedback join keeps only each proposal's highest feedbackNumber, so a proposal adds
        // at most one to myCount, ybCount or bmyCount. The WHERE tests info columns, so types with
        // no matching proposals drop out of the result. stateCode is compared against
        // ProposalState.UNSUBMIT with ">".
        Sql sql = Sqls.create("""
                SELECT
                	type.typeCode,
                	type.typeName,
                	count( 1 ) AS totalCount,
                	count( CASE WHEN info.resultCode = 'determine' THEN 1 ELSE NULL END ) laCount,
                	count( CASE WHEN info.resultCode = 'determine' AND info.determineTypeCode = 'emphasis' THEN 1 ELSE NULL END ) zdCount,
                	count( CASE WHEN info.resultCode = 'opinion' THEN 1 ELSE NULL END ) jyCount,
                	count( CASE WHEN info.resultCode = 'notGive' THEN 1 ELSE NULL END ) caCount,
                	count( CASE WHEN ( info.resultCode = 'determine' AND fb.feedbackCode = 'satisfied' ) THEN 1 ELSE NULL END ) myCount,
                	count( CASE WHEN info.resultCode = 'determine' AND fb.feedbackCode = 'QuiteSatisfied' THEN 1 ELSE NULL END ) ybCount,
                	count( CASE WHEN info.resultCode = 'determine' AND fb.feedbackCode = 'NotSatisfied' THEN 1 ELSE NULL END ) bmyCount
                FROM
                	proposal_type type
                	LEFT JOIN proposal_info info ON info.typeId = type.id
                	LEFT JOIN proposal_feedback fb ON fb.proposalId = info.id
                	AND fb.feedbackNumber = ( SELECT MAX( feedbackNumber ) FROM proposal_feedback WHERE proposalId = info.id )
                WHERE
                	info.teacherMeetingId = @teacherMeetingId
                	AND info.stateCode > @unSubmit
                GROUP BY
                	type.id
                ORDER BY
                	type.typeCode
                """);
        sql.setParam("teacherMeetingId", meetingId);
        sql.setParam("unSubmit", ProposalState.UNSUBMIT);
        List<NutMap> list = proposalInfoService.listMap(sql);
        // The proportion is each type's share of the summed totals, formatted with up to two
        // decimals in the default locale. For example, 3 of 8 gives 0.375, times 100 is 37.5,
        // giving "37.5%". index numbers the rows from 1 in typeCode order. With an empty list,
        // forEach never runs, so no division takes place.
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        long totalCount = list.stream().mapToLong(v -> v.getInt("totalCount")).sum();
        // AtomicInteger serves as a mutable counter inside the lambda, which cannot reassign a
        // local int.
        AtomicInteger listIndex = new AtomicInteger(1);
        list.forEach(v -> {
            float proportion = v.getFloat("totalCount") / totalCount;
            v.put("proportion", numberFormat.format((proportion * 100.0F)) + "%");
            v.put("index", listIndex.get());
            listIndex.getAndIncrement();
        });
        return list;
    }

    /**
     * 抽取承办单位列表
     */
    public List<NutMap> getUnderTakes(String meetingId) {
        // Each reply unit gets one row, ordered by its reply count, most first. The count column
        // carries no alias, and only undertakeId and unitName are read by callers. A reply whose
        // unit is missing from proposal_undertake yields a null unitName.
        Sql sql = Sqls.create("""
                SELECT
                	pu.id AS undertakeId,
                    pu.unitName,
                    count( pu.id )
                FROM
                	proposal_reply pr
                	LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId
                	LEFT JOIN proposal_info info ON info.id = pr.proposalId
                WHERE
                	info.teacherMeetingId = @teacherMeetingId
                GROUP BY
                	pr.replyUnitId
                ORDER BY
                	count( pr.replyUnitId ) DESC
                """);
        sql.setParam("teacherMeetingId", meetingId);
        return proposalInfoService.listMap(sql);
    }

    /**
     * 重点提案
     */
    private List<NutMap> getKeyPointProposal(String meetingId,List<String> proposalIds) {
        // Rows are kept only for emphasis proposals of this meeting that are linked through a
        // proposal_relation_undertake row with undertakeType 1 and appear in proposalIds. pr is
        // joined on that relation's unit, so replyContent is the reply from that unit. The
        // feedbackCode subquery picks the code with the highest feedbackNumber.
        Sql sql = Sqls.create("""
                SELECT
                	info.proposalName,
                	info.brief,
                	info.measures,
                	pr.replyContent,
                	( SELECT pf.feedbackCode FROM proposal_feedback pf WHERE pf.proposalId = info.id ORDER BY pf.feedbackNumber DESC LIMIT 0, 1 ) AS feedbackCode
                FROM
                	proposal_info info
                	LEFT JOIN proposal_relation_undertake pru ON pru.proposalId = info.id
                	LEFT JOIN proposal_reply pr ON pr.proposalId = info.id
                	AND pr.replyUnitId = pru.undertakeId
                	LEFT JOIN proposal_feedback pf ON pf.proposalId = info.id
                	AND pf.feedbackNumber = ( SELECT MAX( feedbackNumber ) FROM proposal_feedback WHERE proposalId = info.id )
                WHERE
                	info.teacherMeetingId = @teacherMeetingId
                	AND info.determineTypeCode = 'emphasis'
                	AND pru.undertakeType = 1
                	AND info.id IN (@proposalIds)
                """);
        sql.setParam("teacherMeetingId", meetingId);
        sql.setParam("proposalIds", proposalIds);
        List<NutMap> list = proposalInfoService.listMap(sql);
        // The HTML fields are turned into plain text under the template keys taname, tanr, jycs
        // and dfnr.
        list.forEach(v->{
            v.put("taname", Html2Text.toPlainText(v.getString("proposalName")));
            v.put("tanr", Html2Text.toPlainText(v.getString("brief")));
            v.put("jycs", Html2Text.toPlainText(v.getString("measures")));
            v.put("dfnr", Html2Text.toPlainText(v.getString("replyContent")));
            // 无反馈时按空字符串处理
            switch (v.getString("feedbackCode", "")) {
                case "satisfied" :{
                    v.put("fknr", "满意");
                    break;
                }
                case "QuiteSatisfied" :{
                    v.put("fknr", "比较满意");
                    break;
                }
                case "NotSatisfied" :{
                    v.put("fknr", "不满意");
                    break;
                }
                default:{
                    v.put("fknr", "");
                    break;
                }
            }
        });
        return  list;
    }

    /**
     * 上一届的提案类型统计
     */
    private List<NutMap> getPrevJdhProposalType(String meetingId) {
        // The rows count proposals per type for the meeting id passed in. The CASE always holds
        // after the join, so count equals the number of joined rows. Types with no proposals for
        // that meeting are absent because of the WHERE.
        Sql sql = Sqls.create("""
                SELECT
                	type.typeName,
                	count( CASE WHEN info.typeId = type.id THEN 1 ELSE NULL END ) count
                FROM
                	proposal_type type
                	LEFT JOIN proposal_info info ON info.typeId = type.id
                WHERE
                	info.teacherMeetingId = @teacherMeetingId
                GROUP BY
                	type.id
                """);
        sql.setParam("teacherMeetingId", meetingId);
        return proposalInfoService.listMap(sql);
    }

    /**
     * 优秀提案
     */
    private List<NutMap> getExcellentProposal(String meetingId) {
        // Only proposalName is selected. doExport uses the row count and those names.
        Sql sql = Sqls.create("""
                select proposalName from proposal_info where teacherMeetingId = @meetingId
                and excellent = 1
                """);
        sql.setParam("meetingId", meetingId);
        return proposalInfoService.listMap(sql);
    }
}
