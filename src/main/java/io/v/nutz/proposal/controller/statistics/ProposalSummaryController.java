/*
 * Serves the proposal statistics page, a paged JSON list of proposals, three Excel downloads and a
 * Word document for one proposal. Each handler writes raw SQL that has either a `$condition` slot
 * filled from a Cnd/CndPlus or an `@proposalId` parameter. It runs that SQL through
 * ProposalInfoService and passes the rows to easypoi or poi-tl, which write straight into the
 * servlet response. The only shared state is the two injected beans. ExportEntity fixes the sheet
 * columns for two of the exports, and getImg turns stored base64 signature strings into pictures
 * for the Word template.
 */
package io.v.nutz.proposal.controller.statistics;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HtmlUtil;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.data.PictureRenderData;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Html2Text;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViTool;
import io.v.nutz.web.commons.base.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import lombok.Data;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.ddr.poi.html.HtmlRenderPolicy;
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

@IocBean
@Ok("json:full")
@At("/platform/proposal/statistics/summary")
public class ProposalSummaryController{


    /**
     * Used only by pageData, to get the union id list that restricts what H04 users can see.
     */
    @Inject
    private Vi vi;

    /**
     * Runs every query in this controller and also exposes the raw dao for single-entity fetches.
     */
    @Inject
    private ProposalInfoService proposalInfoService;




    /**
     * Only renders the Beetl page behind the `proposal.statistics.summary` permission; the page
     * loads its rows from pageData.
     */
    @At("")
    @Ok("beetl:/platform/proposal/statistics/summary.html")
    @RequiresPermissions("proposal.statistics.summary")
    public void index() {
    }

    /**
     * Builds one filter from the role rules and the four optional request ids, lets the service
     * add paging, search and sorting, then returns one page of maps.
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search,String undertakeId,String stateCode,String delegationId,String typeId) {

        Cnd cnd = Cnd.NEW();
        // The LEFT JOIN on proposal_reply gives one row per reply, which is what lets pageData
        // filter on `pr.replyUnitId`. The groupBy below folds these back to one row per proposal.
        Sql sql = Sqls.create(  " SELECT\n" +
                                " 	info.*,\n" +
                                " 	su.username,\n" +
                                " 	su.loginname,\n" +
                                " 	state.stateName,\n" +
                                " 	state.stateColor,\n" +
                                " 	type.typeName,\n" +
                                " 	jdh.jdhallname meetingName,\n" +
                                " 	dbt.dbtname delegationName,\n" +
                                " 	manner.`name` mannerName,\n" +
                                " 	result.`name` resultName\n" +
                                " FROM\n" +
                                " 	proposal_info info\n" +
                                " 	LEFT JOIN proposal_reply pr ON pr.proposalId = info.id\n" +
                                " 	LEFT JOIN sys_user su ON su.id = info.createUser\n" +
                                " 	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                                " 	LEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                                " 	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                                " 	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                                " 	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                                " 	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                                "	$condition\n"
        );

        // Users holding none of the four listed roles but holding H04 only see proposals whose
        // creator's unionid is in the vi union list. Users holding neither a listed role nor H04
        // get no restriction from this block.
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06", "tamange","jdhdbt01")) {
            if (ShiroUtil.hasRole("H04")) {
                cnd.and("su.unionid", " in ", this.vi.getMangeUnionStr());
            }
        }

        // Nutz `andEX` skips a clause when its value is empty, so an omitted stateCode, typeId,
        // delegationId or undertakeId adds no filter.
        cnd.andEX("info.stateCode","=",stateCode);
        cnd.andEX("info.typeId","=",typeId);
        cnd.andEX("info.delegationId","=",delegationId);
        cnd.andEX("pr.replyUnitId","=",undertakeId);
        // Without this, a proposal with two replies would appear twice in the page and be counted
        // twice in the total.
        cnd.groupBy("info.id");

        // Called before setCondition so that whatever the service adds to cnd from page and search
        // is part of the `$condition` bound into the SQL.
        proposalInfoService.sortAndSearch(cnd, page, search);
        sql.setCondition(cnd);
        // The count and the page slice both come from the same grouped SQL, so the total is a
        // count of proposals rather than of reply rows.
        return proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 导出检索结果
     * @param props 导出列的名称
     * @param meetingId 教代会连接id
     * @param stateCode 提案状态
     * @param delegationId 代表团id
     * @param typeId 提案类型
     * @param response
     */
    @At
    @Ok("void")
    @RequiresAuthentication
    public void sessionExport(String props,String meetingId, String stateCode, String delegationId, String typeId,HttpServletResponse response) {
        // Exports the proposals that match the optional meeting, state, delegation and type
        // filters. The columns are the ones the caller picks in `props`, and each row is one
        // proposal.
        try{
            CndPlus cnd = CndPlus.create();
            // GROUP_CONCAT merges all reply units of a proposal into one cell, each followed by a
            // host or co-organiser suffix taken from undertakeType 1 or 2. For example, two
            // replies give "UnitA（主办）,UnitB（协办）".
            Sql sql = Sqls.create("SELECT\n" +
                    "	info.proposalCode,\n" +
                    "	info.proposalName,\n" +
                    "	info.createTime,\n" +
                    "	type.typeName,\n" +
                    "	u.loginname,\n" +
                    "	u.username,\n" +
                    "	u.unionname,\n" +
                    "	result.`name` resultName,\n" +
                    "	jdh.jdhallname meetingName,\n" +
                    "	state.stateName,\n" +
                    "	dbt.dbtname AS delegationName,\n" +
                    "	GROUP_CONCAT( pu.unitName,( CASE pr.undertakeType WHEN 1 THEN '（主办）' WHEN 2 THEN '（协办）' END ))  undertakeName\n" +
                    "FROM\n" +
                    "	proposal_info info\n" +
                    "	LEFT JOIN proposal_reply pr ON pr.proposalId = info.id\n" +
                    "    LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId\n" +
                    "    LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                    "    LEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                    "    LEFT JOIN `user` u ON u.id = info.createUser\n" +
                    "    LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                    "    LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                    "    LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                    "	 $condition\n"
            );

            // `andExcludeEmpty` leaves out a filter whose value is empty, so a call with no ids
            // exports every proposal.
            cnd.andExcludeEmpty("info.teacherMeetingId","=",meetingId);
            cnd.andExcludeEmpty("info.stateCode","=",stateCode);
            cnd.andExcludeEmpty("info.delegationId","=",delegationId);
            cnd.andExcludeEmpty("info.typeId","=",typeId);
            cnd.groupBy("info.id");

            sql.setCondition(cnd);
            // These map rows are what actually fill the sheet; their keys must match the column
            // keys taken from `props`.
            List<NutMap> list = proposalInfoService.listMap(sql);
            // The meeting is loaded only to name the file. When no meeting matches, the name falls
            // back to an empty prefix.
            Jdh_jdhxx meeting = proposalInfoService.dao().fetch(Jdh_jdhxx.class, Cnd.where("id","=", meetingId));
            String jdhallname = meeting == null ? "" : meeting.getJdhallname();

            List<ExportEntity> exportList = proposalInfoService.listEntity(sql,ExportEntity.class);

            // `props` is a JSON object of column key to header text. For example,
            // {"proposalCode":"提案编号","stateId":"状态"} loses stateId, gains stateName with the
            // header 提案状态, and ends up with two columns of width 20.
            Map<String,String> propMap = Json.fromJson(Map.class,props);
            List<ExcelExportEntity> entityList = new ArrayList<>();
            String meetingName ;
            if (exportList.isEmpty()){
                meetingName = "";
            }else{
                meetingName = exportList.get(0).getMeetingName();
            }
            // Called before anything is written to the output stream, while headers can still be
            // set. The file name is the meeting name followed by the fixed summary suffix.
            ViTool.excelResponse(response,jdhallname+"教代会提案汇总.xls");
            propMap.remove("stateId");
            propMap.put("stateName","提案状态");
            propMap.forEach((k,v)->{
                entityList.add(new ExcelExportEntity(v,k,20));
            });

            // With ExcelExportEntity columns, easypoi reads each NutMap by key. Query columns that
            // no chosen column names are not written.
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, list);

            workbook.write(response.getOutputStream());
            workbook.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * 导出期间所有的单位主协办提案信息
     * @param meetingId
     * @param undertakeId
     * @param response
     */
    @At
    @Ok("void")
    @RequiresAuthentication
    public void undertakeExport(String meetingId, String undertakeId, HttpServletResponse response) {
        // Exports the proposals of one meeting and one undertaking unit through the relation
        // table. Both filters are optional, and the columns come from ExportEntity.
        try{
            CndPlus cnd = CndPlus.create();
            // proposal_relation_undertake gives one row per proposal and unit, and the groupBy
            // keeps one per proposal. When undertakeId is set, every kept row carries that unit's
            // name.
            Sql sql = Sqls.create("SELECT\n" +
                    "	info.proposalCode,\n" +
                    "	info.proposalName,\n" +
                    "	type.typeName,\n" +
                    "	u.loginname,\n" +
                    "	u.username,\n" +
                    "	u.unionname,\n" +
                    "	result.`name` resultName,\n" +
                    "	pru.undertakeId,\n" +
                    "	pru.undertakeType,\n" +
                    "	pu.unitCode,\n"+
                    "	pu.unitName undertakeName,\n" +
                    "	jdh.jdhallname meetingName\n" +
                    "FROM\n" +
                    "	proposal_info info\n" +
                    "	LEFT JOIN proposal_relation_undertake pru ON pru.proposalId = info.id\n" +
                    "	LEFT JOIN proposal_undertake pu ON pu.id = pru.undertakeId\n" +
                    "	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                    "	LEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                    "	LEFT JOIN `user` u ON u.id = info.createUser\n" +
                    "	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                    "	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                    "	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n"+
                    "    $condition\n"
            );

            // Both filters are skipped when empty. In that case undertakeName on a grouped row is
            // just the name of whichever relation row MySQL keeps.
            cnd.andExcludeEmpty("info.teacherMeetingId","=",meetingId);
            cnd.andExcludeEmpty("pru.undertakeId","=",undertakeId);
            cnd.groupBy("info.id");

            sql.setCondition(cnd);
            List<ExportEntity> exportList = proposalInfoService.listEntity(sql,ExportEntity.class);
            String unitName;
            if (exportList.isEmpty()){
                unitName = "";
            }else{
                // The file is named after the first row's unit. With an undertakeId filter that is
                // the chosen unit; with no rows the name is only the suffix.
                unitName = exportList.get(0).getUndertakeName();
            }

            response.setContentType("application/octet-stream");
            // The UTF-8 bytes of the name are re-read as ISO-8859-1 so that every byte passes
            // through the header as one character. Each Chinese character, which is three UTF-8
            // bytes, becomes three Latin-1 characters, which a client reading the header as UTF-8
            // turns back into the name.
            response.setHeader("Content-Disposition", "attachment;filename=" + new String((unitName + "提案汇总.xls").getBytes("utf-8"), "ISO8859-1"));

            // Headers and widths come from the @Excel fields of ExportEntity, so query columns
            // such as unitCode, undertakeId and undertakeType do not appear in the sheet.
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), ExportEntity.class,exportList);
            workbook.write(response.getOutputStream());
            workbook.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * 单个提案导出
     * @param proposalId
     * @param response
     */
    @At
    @Ok("void")
    @RequiresAuthentication
    public void proposalExport(String proposalId, HttpServletResponse response) {
        // Exports one proposal as a sheet with one row per undertaking relation whose delFlag is
        // false.
        try{

            // There is no GROUP BY, so a proposal with one host unit and one co-organiser unit
            // gives two rows. Because the WHERE tests `pru.delFlag`, a proposal with no relation
            // rows gives no rows at all. MySQL CONCAT returns NULL when the CASE finds a type
            // other than 1 or 2.
            Sql sql = Sqls.create("SELECT\n" +
                    "	info.proposalCode,\n" +
                    "	info.proposalName,\n" +
                    "	type.typeName,\n" +
                    "	u.loginname,\n" +
                    "	u.username,\n" +
                    "	u.unionname,\n" +
                    "	result.`name` resultName,\n" +
                    "	pru.undertakeId,\n" +
                    "	pru.undertakeType,\n" +
                    "	pu.unitCode,\n"+
                    "	jdh.jdhallname meetingName,\n" +
                    "	CONCAT( pu.unitName,( CASE pru.undertakeType WHEN 1 THEN '（主办）' WHEN 2 THEN '（协办）' END ))  undertakeName\n" +
                    "FROM\n" +
                    "	proposal_info info\n" +
                    "	LEFT JOIN proposal_relation_undertake pru ON pru.proposalId = info.id\n" +
                    "	LEFT JOIN proposal_undertake pu ON pu.id = pru.undertakeId\n" +
                    "	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                    "	LEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                    "	LEFT JOIN `user` u ON u.id = info.createUser\n" +
                    "	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                    "	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                    "	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n"+
                    "WHERE\n" +
                    " 	info.id = @proposalId\n" +
                    " 	AND pru.delFlag = FALSE\n"
            ).setParam("proposalId",proposalId);

            List<ExportEntity> exportList = proposalInfoService.listEntity(sql,ExportEntity.class);
            String proposalName;
            if (exportList.isEmpty()){
                proposalName = "";
            }else{
                // The proposal name from the first row names the file. An empty result leaves only
                // the suffix.
                proposalName = exportList.get(0).getProposalName();
            }

            response.setContentType("application/octet-stream");
            // Uses the same UTF-8 to ISO-8859-1 header encoding as undertakeExport.
            response.setHeader("Content-Disposition", "attachment;filename=" + new String((proposalName + "提案汇总.xls").getBytes(StandardCharsets.UTF_8), "ISO8859-1"));

            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), ExportEntity.class,exportList);
            workbook.write(response.getOutputStream());
            workbook.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * 导出单个提案的 word 文档
     * @param proposalId
     */
    @At
    @Ok("void")
    @RequiresAuthentication
    public void oneProposalExport(String proposalId, HttpServletResponse response) {
        // Collects one proposal, its signatures, seconders, case-unit audit, host reply and
        // feedback into a model map. It then renders the classpath .docx template with that map
        // into the response.
        try {
            // reply1 and reply2 join host (type 1) and co-organiser (type 2) replies. Several
            // replies of one type multiply the rows, and only the row that fetch returns is used.
            // gdhJs comes from a started congress session. secondedUserName lists the names of
            // seconders who agreed.
            Sql sql = Sqls.create("SELECT\n" +
                    "    createUser_sign.data AS createUserSignData,\n" +
                    "	info.*,\n" +
                    "	su.username,\n" +
                    "	su.mobile,\n" +
                    "	su.email,\n" +
                    "	su.unionname,\n" +
                    "	su.unitname,\n" +
                    "	type.typeName,\n" +
                    "	pu.unitName implementUnitName,\n" +
                    "	jdh.jdhallname jdhAllName,\n" +
                    "	dbt.dbtname delegationName,\n" +
                    "	under1.unitName under1Unit,\n" +
                    "	under2.unitName under2Unit,\n" +
                    "	(SELECT gdhJs FROM workers_congress_session WHERE `startState` is TRUE GROUP BY `year` LIMIT 1) gdhJs,\n" +
                    "	(SELECT GROUP_CONCAT(u.username) FROM proposal_seconded  ps LEFT JOIN `user` u ON u.id=ps.seconderId WHERE ps.proposalId=info.id AND ps.isAgree =1) secondedUserName\n" +
                    "FROM\n" +
                    "	proposal_info info\n" +
                    "	LEFT JOIN `user` su ON su.id = info.createUser\n" +
                    "	LEFT JOIN sys_signature createUser_sign ON createUser_sign.id = info.signId\n" +
                    "	LEFT JOIN proposal_undertake pu ON pu.id = info.implementUnitId\n" +
                    "	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                    "	LEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                    "	LEFT JOIN jdh_jdhxx jdh ON jdh.id=info.teacherMeetingId\n" +
                    "	LEFT JOIN jdh_dbt dbt ON dbt.id=info.delegationId\n" +
                    "	LEFT JOIN proposal_reply reply1 ON reply1.proposalId=info.id AND reply1.undertakeType=1\n" +
                    "	LEFT JOIN proposal_undertake under1 ON under1.id=reply1.replyUnitId\n" +
                    "	LEFT JOIN proposal_reply reply2 ON reply2.proposalId=info.id AND reply2.undertakeType=2\n" +
                    "	LEFT JOIN proposal_undertake under2 ON under2.id=reply2.replyUnitId\n" +
                    "WHERE\n" +
                    "  info.id = @proposalId\n"
            ).setParam("proposalId", proposalId);

            //提案 基本信息
            NutMap proposal = proposalInfoService.fetch(sql);
            // brief and measures have their HTML tags removed before they reach the template.
            proposal.setv("brief", HtmlUtil.cleanHtmlTag(proposal.getString("brief")));
            proposal.setv("measures", HtmlUtil.cleanHtmlTag(proposal.getString("measures")));

            //提案创建人的签名
            String createUserSignData = proposal.getString("createUserSignData");
            // The signature is stored as a data URL string. A blank value yields null, so the
            // template gets no picture.
            proposal.setv("createUserSign", StrUtil.isNotBlank(createUserSignData) ? getImg(createUserSignData) : null);

            //附议信息
            Sql secondedSql = Sqls.create(
                    "SELECT\n" +
                            "    ps.seconderSignId,\n"+
                            "	su.username s_username,\n" +
                            "	su.mobile s_mobile,\n" +
                            "	su.position s_zw,\n" +
                            "	un.`name` s_unitName\n" +
                            "FROM\n" +
                            "	proposal_seconded ps\n" +
                            "	LEFT JOIN sys_user su ON ps.seconderId = su.id\n" +
                            "	LEFT JOIN sys_unit un ON un.id = su.unitid\n" +
                            "WHERE\n" +
                            "	ps.proposalId = @proposalId\n" +
                            "	and ps.isAgree is true\n" +
                            "ORDER BY\n" +
                            "	ps.secondedTime\n"
            ).setParam("proposalId", proposalId);
            //附议信息集合
            List<org.nutz.dao.entity.Record> secondedList = proposalInfoService.list(secondedSql);
            // Holds only the signatures of seconders that have a signId. Positions in this list
            // match secondedList only when every seconder has one; for example, three seconders
            // where the second has no signature give a two-item list.
            List<NutMap> secondedSignList = new ArrayList<>();


                // The seconder query orders by secondedTime, so both lists follow the order in
                // which seconding happened.
                if (Lang.isNotEmpty(secondedList)) {
                    secondedList.forEach(v->{
                        if (Strings.isNotBlank(v.getString("seconderSignId"))) {
                            // Fetches the signature row by its primary key from the seconder
                            // record.
                            Sys_signature signData = proposalInfoService.dao().fetch(Sys_signature.class, v.getString("seconderSignId"));
                            // The lambda cannot throw the checked IOException from getImg, so it
                            // is caught here. That seconder is skipped and the loop goes on.
                            try {
                                //存放签名图片
                                secondedSignList.add(NutMap.NEW().addv("secondedSign", StrUtil.isNotBlank(signData.getData()) ? getImg(signData.getData()) : null));
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                }



            // 案件审理组信息
            Sql caseUnitRecordSql = Sqls.create(" SELECT\n" +
                    " 	pa.*,\n" +
                    " 	sign.`data` auditSign\n" +
                    " FROM\n" +
                    " 	proposal_audit pa\n" +
                    " 	LEFT JOIN sys_signature sign ON sign.id = pa.signId\n" +
                    "where pa.id=@id\n").setParam("id", proposal.getString("caseUnitAuditId"));
            // Looks up the case-unit audit by the proposal's caseUnitAuditId together with its
            // signature data. If none is found, caseUnit is null in the model.
            NutMap caseUnitAudit = proposalInfoService.fetch(caseUnitRecordSql);

            // auditTime is replaced in place by a "yyyy年MM月dd日" string, which is what the template
            // prints.
            if (caseUnitAudit!=null && caseUnitAudit.getTime("auditTime")!=null)
            caseUnitAudit.setv("auditTime",DateUtil.format(caseUnitAudit.getTime("auditTime"),"yyyy年MM月dd日"));

            // 各牵头单位 审核信息
            Sql replyAuditSql = Sqls.create("SELECT\n" +
                    "	pr.*,\n" +
                    "	pu.unitName,\n" +
                    "	pr.leaderCheckOpinion AS opinion,\n" +
                    "	lea.username leaderUaerName\n" +
                    "FROM\n" +
                    "	proposal_reply pr\n" +
                    "	LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId\n" +
                    "	LEFT JOIN `user` lea ON pr.leaderId=lea.id\n" +
                    "WHERE\n" +
                    "	pr.proposalId = @proposalId\n" +
                    "	AND pr.underTakeType = 1\n" +
                    "	AND pr.isLeaderAudit = 1\n"
            ).setParam("proposalId", proposalId);


            List<NutMap> replyAuditList = proposalInfoService.listMap(replyAuditSql);



            // 主办牵头单位信息
            Sql undertakeReplySql = Sqls.create("SELECT\n" +
                    "	pr.*,\n" +
                    "	pu.unitName,\n" +
                    "	u.username,\n" +
                    "	u.loginname\n" +
                    "FROM\n" +
                    "	proposal_reply pr\n" +
                    "	LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId\n" +
                    "	LEFT JOIN `user` u ON u.id = pr.replyPersonId\n" +
                    "WHERE\n" +
                    "	pr.proposalId = @proposalId\n" +
                    "	AND pr.undertakeType = 1\n" +
                    "	and pr.replyPersonId is not null\n"
            ).setParam("proposalId", proposalId);
            // Takes the host (type 1) reply that has a reply person. If there is no such reply,
            // hostReply is null and goes into the model as null.
            NutMap hostReply = proposalInfoService.fetch(undertakeReplySql);


            // `Lang.isNotEmpty` is false for null, so the formatting below runs only when a host
            // reply exists.
            if (Lang.isNotEmpty(hostReply)) {
                hostReply.setv("replyTime", DateUtil.format(hostReply.getTime("replyTime"), "yyyy年MM月dd日"));
                // A missing implementState counts as 已经落实. Each known value becomes a three-option
                // line with √ on the matching option; for example, 部分落实 ticks option 2. Any other
                // value becomes null.
                String implementState = hostReply.getString("implementState","已经落实");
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
                    default:break;
                }
                hostReply.setv("implementState", formatImplementState);


                // replyResult defaults to 可以办理 and follows the same tick pattern. 部分可以办理 ticks
                // option 2 (列入下一年度工作计划) and 不能办理 ticks option 3 (其他); unknown values become null.
                String replyResult = hostReply.getString("replyResult","可以办理");
                String formatReplyResult = null;
                switch (replyResult){
                    case "可以办理"://1 可以办理
                        formatReplyResult = "1.沟通答复，近期办理（√）2.列入下一年度工作计划（）3.其他（）";
                        break;
                    case "部分可以办理": //2 部分可以办理
                        formatReplyResult = "1.沟通答复，近期办理（）2.列入下一年度工作计划（√）3.其他（）";
                        break;
                    case "不能办理"://3 不能办理
                        formatReplyResult = "1.沟通答复，近期办理（）2.列入下一年度工作计划（）3.其他（√）";
                        break;
                    default:
                        break;
                }

                hostReply.setv("replyResult", formatReplyResult);
                // The reply content is stripped of HTML tags because it is rendered as plain
                // template text.
                hostReply.put("replyContent",HtmlUtil.cleanHtmlTag(hostReply.getString("replyContent")));
            }

            // 提案办理情况反馈信息
            Sql feedbackSql = Sqls.create("SELECT\n" +
                    "	pf.*,\n" +
                    "	su.username,\n" +
                    " 	su.loginname,\n" +
                    "	dict.`name` feedbackResult,\n" +
                    "	sign.`data` feedbackSign\n" +
                    "FROM\n" +
                    "	proposal_feedback pf\n" +
                    "	LEFT JOIN sys_user su ON su.id = pf.feedbackPerson\n" +
                    "	LEFT JOIN sys_dict dict ON dict.`code` = pf.feedbackCode\n" +
                    "	LEFT JOIN sys_signature sign ON sign.id = pf.scoreSignId\n" +
                    "WHERE\n" +
                    "	pf.proposalId = @proposalId\n"
            ).setParam("proposalId", proposalId);

            // Feedback opinions are turned into plain text and their times into "yyyy年MM月dd日"
            // strings, in place, before the list goes into the model.
            List<NutMap> feedbackList = proposalInfoService.listMap(feedbackSql);
            for (NutMap map : feedbackList) {
                map.put("feedbackOpinion", Html2Text.toPlainText(map.getString("feedbackOpinion")));
                map.put("feedbackTime", DateUtil.format(map.getTime("feedbackTime"), "yyyy年MM月dd日"));
            }


            // 定义loopTable policy table循环thow
            HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();

            // Table cells rendered by the HTML policy are drawn with default borders.
            HtmlRenderPolicy htmlRenderPolicy = new HtmlRenderPolicy();
            htmlRenderPolicy.getConfig().setShowDefaultTableBorderInTableCell(true);
            // secondedList uses the loop-table policy, which repeats a template table row for each
            // seconder record. proposal.brief and proposal.measures go through the HTML policy;
            // any other tag uses poi-tl's default rendering.
            Configure config = Configure.builder().bind("secondedList", policy).bind("proposal.brief", htmlRenderPolicy).bind("proposal.measures", htmlRenderPolicy).build();

            // The keys of this map are the top-level names the .docx template refers to.
            Map<String, Object> map = new HashMap<>();
            map.put("proposal", proposal);
            map.put("secondedList", secondedList);
            map.put("secondedSignList",secondedSignList);
            map.put("caseUnit", caseUnitAudit);

            map.put("hostReply", hostReply);
            map.put("feedbackList", feedbackList);
            // The school name is read from the global config key GxName.
            map.put("schoolName", Globals.MyConfig.getString("GxName"));
            // The file name is the proposal name plus .docx, quoted and encoded the same way as
            // the Excel downloads.
            String fileName = proposal.getString("proposalName");
            response.addHeader("Content-Type", "application/octet-stream");
            response.addHeader("Content-Disposition",
                    "attachment; filename=\"" +  new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + ".docx\"");
            // Loads the template from the classpath through the thread's context class loader, so
            // it has to be packaged under docTemplate/proposal.
            InputStream inputStream = Thread.currentThread()
                    .getContextClassLoader()
                    .getResourceAsStream("docTemplate/proposal/proposal_hnucm.docx");
            // Renders straight into the response output stream. The headers above must already be
            // set at this point.
            XWPFTemplate.compile(inputStream, config
            ).render(map, response.getOutputStream());
            // The template stream is closed only after rendering has consumed it.
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Data
    public static class ExportEntity{
        @Excel(name = "提案编号", width = 20)
        private String proposalCode;

        @Excel(name = "提案名称", width = 60)
        private String proposalName;

        @Excel(name = "教代会届次", width = 40)
        private String meetingName;

        @Excel(name = "提案类型", width = 20)
        private String typeName;

        @Excel(name = "部门工会名称", width = 20)
        private String unionname;

        @Excel(name = "提案人工号", width = 20)
        private String loginname;

        @Excel(name = "提案人姓名", width = 20)
        private String username;


        @Excel(name = "立案意见", width = 20)
        private String resultName;

        @Excel(name = "承办单位", width = 50)
        private String undertakeName;


    }
    /**
     * Expects a data URL such as "data:image/png;base64,..." and decodes the part after the first
     * comma into a 70×30 PNG picture. A string with no comma makes the `[1]` index throw
     * ArrayIndexOutOfBoundsException, which is not an IOException and so escapes the callers'
     * catch blocks.
     */
    private PictureRenderData getImg(String base64) throws IOException {
        String imageBase64 = base64.split(",")[1];
        byte[] bytes = Base64.getDecoder().decode(imageBase64);
        return new PictureRenderData(70, 30, ".png", bytes);
    }
}
