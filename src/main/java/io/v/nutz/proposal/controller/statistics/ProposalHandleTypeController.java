/*
 * Serves a per-type handling summary for one meeting and the drill-down list behind it. getData
 * runs one grouped query over proposal_type joined to proposal_info and proposal_feedback,
 * counting result and feedback outcomes per type. It adds one extra count column only when the
 * proposal_feedback dictionary has an enabled child with that code, then attaches each type's
 * share of the total as a percentage string. selectProposalByType lists the individual proposals
 * of one type in one meeting, with display names joined in from lookup tables.
 */
package io.v.nutz.proposal.controller.statistics;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.sys.models.Sys_dict;

import java.text.NumberFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.GET;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/proposal/statistics/handletype")
@Ok("json:full")
public class ProposalHandleTypeController {

    @Inject
    private ProposalInfoService proposalInfoService;

    /**
     * Runs getData's summary query.
     */
    @Inject
    private BaseService baseService;

    /**
     * Used only for the dictionary reads that decide whether getData adds the optional count
     * column.
     */
    @Inject
    private Dao dao;

    @At("")
    @Ok("beetl:/platform/proposal/statistics/handleInfo.html")
    @RequiresPermissions("proposal.statistics.handletype")
    public void index() {
    }

    /**
     * Only proposals of the given meeting with a non-null resultCode are counted, grouped by type.
     * Each count uses COUNT over a CASE that yields NULL on no match, so it counts only matching
     * joined rows.
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getData(final String teacherMeetingId) {
        // The $jbmySql variable sits after the last count column, so any text put into it must
        // start with a comma.
        final Sql sql = Sqls.create(
                "SELECT\n" +
                        "    type.id AS typeId,\n" +
                        "\ttype.typeCode,\n" +
                        "\ttype.typeName,\n" +
                        "\tcount( 1 ) AS totalCount,\n" +
                        "\tcount( CASE WHEN info.resultCode = 'determine' THEN 1 ELSE NULL END ) laCount,\n" +
                        "\tcount( CASE WHEN info.resultCode = 'determine' AND info.determineTypeCode = 'emphasis' THEN 1 ELSE NULL END ) zdCount,\n" +
                        "\tcount( CASE WHEN info.resultCode = 'opinion' THEN 1 ELSE NULL END ) jyCount,\n" +
                        "\tcount( CASE WHEN info.resultCode = 'notGive' THEN 1 ELSE NULL END ) caCount,\n" +
                        "\tcount( CASE WHEN ( info.resultCode = 'determine' AND fb.feedbackCode = 'satisfied' ) THEN 1 ELSE NULL END ) myCount,\n" +
                        "\tcount( CASE WHEN info.resultCode = 'determine' AND fb.feedbackCode = 'QuiteSatisfied' THEN 1 ELSE NULL END ) bjmyCount,\n" +
                        "\tcount( CASE WHEN info.resultCode = 'determine' AND fb.feedbackCode = 'NotSatisfied' THEN 1 ELSE NULL END ) bmyCount\n" +
                        "\t$jbmySql\n" +
                        "FROM\n" +
                        "\tproposal_type type\n" +
                        "\tLEFT JOIN proposal_info info ON info.typeId = type.id\n" +
                        "\tLEFT JOIN proposal_feedback fb ON fb.proposalId = info.id\n" +
                        "WHERE\n" +
                        "\tinfo.teacherMeetingId = @teacherMeetingId\n" +
                        "\tAND info.resultCode IS NOT NULL\n" +
                        "GROUP BY\n" +
                        "\ttype.id\n" +
                        "ORDER BY\n" +
                        "\ttype.typeCode\n");

        // Looks up the parent dictionary entry by code, then its children with disabled = 0,
        // comparing only their codes.
        final Sys_dict parentDict = dao.fetch(Sys_dict.class, Cnd.where("code", "=", "proposal_feedback"));
        final List<Sys_dict> childrenDicts = dao.query(Sys_dict.class, Cnd.where("parentId", "=", parentDict.getId()).and("disabled", "=", 0));
        final List<String> childrenDictCodes = childrenDicts.stream().map(v -> v.getCode()).collect(Collectors.toList());
        // The jbmyCount column is added only when 'BasicallySatisfied' is an enabled feedback
        // code, so callers see it only when that code is enabled.
        if (childrenDictCodes.contains("BasicallySatisfied")) {
            sql.setVar("jbmySql", ",count( CASE WHEN info.resultCode = 'determine' AND fb.feedbackCode = 'BasicallySatisfied' THEN 1 ELSE NULL END ) jbmyCount");
        }

        sql.setParam("teacherMeetingId", teacherMeetingId);

        // Runs the summary query through baseService.listMap.
        final List<NutMap> list = baseService.listMap(sql);

        // The formatter keeps at most two fraction digits and follows the default locale. For
        // example, a share of 1/3 prints as "33.33%".
        final NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        // The grand total sums totalCount over all returned type rows. For example, rows of 30, 10
        // and 10 give 50, so the first row's share is 0.6 and prints as "60%".
        final long totalCount = list.stream().mapToLong(v -> v.getInt("totalCount")).sum();
        list.forEach(v -> {
            // getFloat makes this a floating-point division; the long total is promoted to float.
            final float proportion = v.getFloat("totalCount") / totalCount;
            v.put("proportion", numberFormat.format(proportion * 100) + "%");
        });
        return list;
    }

    /**
     * GET-only drill-down: it lists proposals of one type in one meeting, limited to those with a
     * resultCode, with display names joined in from user, state, type, meeting, delegation and
     * dictionary tables.
     */
    @GET
    @At
    @ViReturn
    @Ok("json:full")
    @RequiresAuthentication
    public Object selectProposalByType(@Param("meetingId") String meetingId, @Param("typeId") String typeId) {
        // GROUP BY info.id keeps one row per proposal when the proposal_reply join yields several
        // rows for it.
        final Sql sql = Sqls.create(
                "SELECT\n" +
                        "    info.id,\n" +
                        "    info.proposalCode,\n" +
                        "\tinfo.proposalName,\n" +
                        "\tu.username,\n" +
                        "\tstate.stateName,\n" +
                        " \tstate.stateColor,\n" +
                        " \ttype.typeName,\n" +
                        " \tjdh.jdhallname meetingName,\n" +
                        " \tdbt.dbtname delegationName,\n" +
                        " \tmanner.`name` mannerName,\n" +
                        " \tresult.`name` resultName\n" +
                        "FROM\n" +
                        "\tproposal_info info\n" +
                        "\tLEFT JOIN proposal_reply pr ON pr.proposalId = info.id\n" +
                        "\tLEFT JOIN sys_user u on u.id = info.createUser\n" +
                        "\tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                        " \tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                        " \tLEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                        " \tLEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                        " \tLEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                        " \tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                        "WHERE\n" +
                        "\tinfo.teacherMeetingId = @meetingId\n" +
                        "\tAND info.typeId = @typeId\n" +
                        "\tAND info.resultCode IS NOT NULL\n" +
                        "GROUP BY info.id\n" +
                        "ORDER BY info.proposalCode\n"
        );
        // Both values are bound as named parameters rather than spliced into the SQL text.
        sql.setParam("meetingId", meetingId);
        sql.setParam("typeId", typeId);

        return proposalInfoService.listMap(sql);
    }
}
