/*
 * Backs the statistics data board: it renders the page and forwards paging and count requests for
 * a meeting to ProposalDataBoardService. getChatData prepares a per-type, per-stage count query
 * for the chart. In that query each proposal type appears once for each of four stages, and a
 * stage index i keeps the stages in a fixed order.
 */
package io.v.nutz.proposal.controller.statistics;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalDataBoardService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/proposal/statistics/board")
public class DataBoardController {

    @Inject
    private ProposalDataBoardService proposalDataBoardService;

    /**
     * Renders the board template for users with proposal.statistics.board; no data is attached
     * here.
     */
    @At("")
    @Ok("beetl:/platform/proposal/statistics/board.html")
    @RequiresPermissions("proposal.statistics.board")
    public void index() {

    }


    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search, String type){
        // type is passed through unchanged; the service decides how it affects the returned page.
        return proposalDataBoardService.pageData(page,search,type);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object numData(String meetingId){
        // meetingId may be blank or null; it reaches the service untouched.
        return proposalDataBoardService.numData(meetingId);
    }
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getChatData(String meetingId){
        // Four copies of the same count subquery, joined with UNION ALL, give one row per proposal
        // type per stage. The first block counts stateCode at or below @case (awaiting filing
        // review); the others count resultCode equal to determine, opinion and notGive. The
        // constant i, from 1 to 4, tags each block so the outer ORDER BY lists every type of stage
        // 1 before stage 2, and so on. $meeting and $union are variable slots repeated in every
        // block.
        String sqlSrc = "SELECT\n" +
                "\t*\n" +
                "FROM\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\ttype.id,\n" +
                "\t\ttype.typeName,\n" +
                "\t\ttype.typeCode,\n" +
                "\t\t(SELECT count( 1 ) FROM proposal_info info LEFT JOIN sys_user u ON info.createUser = u.id LEFT JOIN sys_unit un ON u.unitid = un.id WHERE info.typeId = type.id AND info.stateCode <= @case $meeting $union ) num,'待立案审核' type,1 i\n" +
                "\tFROM\n" +
                "\t\tproposal_type type UNION ALL\n" +
                "\tSELECT\n" +
                "\t\ttype.id,\n" +
                "\t\ttype.typeName,\n" +
                "\t\ttype.typeCode,\n" +
                "\t\t(SELECT count( 1 ) FROM proposal_info info LEFT JOIN sys_user u ON info.createUser = u.id LEFT JOIN sys_unit un ON u.unitid = un.id WHERE info.typeId = type.id AND info.resultCode = @determine $meeting $union) num,'确定立案' type,2 i\n" +
                "\tFROM\n" +
                "\t\tproposal_type type UNION ALL\n" +
                "\tSELECT\n" +
                "\t\ttype.id,\n" +
                "\t\ttype.typeName,\n" +
                "\t\ttype.typeCode,\n" +
                "\t\t(SELECT count( 1 ) FROM proposal_info info LEFT JOIN sys_user u ON info.createUser = u.id LEFT JOIN sys_unit un ON u.unitid = un.id WHERE info.typeId = type.id AND info.resultCode = @opinion $meeting $union) num,'作为意见' type,3 i\n" +
                "\tFROM\n" +
                "\t\tproposal_type type UNION ALL\n" +
                "\tSELECT\n" +
                "\t\ttype.id,\n" +
                "\t\ttype.typeName,\n" +
                "\t\ttype.typeCode,\n" +
                "\t\t(SELECT count( 1 ) FROM proposal_info info LEFT JOIN sys_user u ON info.createUser = u.id LEFT JOIN sys_unit un ON u.unitid = un.id WHERE info.typeId = type.id AND info.resultCode = @notGive $meeting $union ) num, '不予立案' type,4 i\n" +
                "\tFROM\n" +
                "\t\tproposal_type type\n" +
                "\t) info\n" +
                "ORDER BY\n" +
                "\tinfo.i\n";
       // Named @ parameters are bound as values, while $meeting is spliced into the SQL text, so
       // the id goes through Sqls.escapeSqlFieldValue and is wrapped in quotes. A blank meetingId
       // leaves $meeting empty and the counts span all meetings. Example: meetingId m1 yields AND
       // info.teacherMeetingId = 'm1'.
       return proposalDataBoardService.listMap(Sqls.create(sqlSrc)
                .setParam("case", ProposalState.CASE)
                .setParam("determine","determine")
                .setParam("opinion","opinion")
                .setParam("notGive","notGive")
                .setVar("meeting", Strings.isNotBlank(meetingId) ? "AND info.teacherMeetingId = '"+ Sqls.escapeSqlFieldValue(meetingId) +"'" : ""));
    }
}
