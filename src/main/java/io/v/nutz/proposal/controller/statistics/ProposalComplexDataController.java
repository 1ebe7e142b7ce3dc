/*
 * Serves a proposal statistics page and the JSON data behind it. getData picks one of four grouped
 * counts of proposal_info rows by a switchType string, and getMeetingByYear lists Jdh_jdhxx
 * records in a year range. Each of the four private builders writes a native SQL query that unions
 * four copies of a grouping table, one per fixed category tagged with a label and an ordinal i
 * from 1 to 4, so every group appears once per category even when its count is zero. Every query
 * binds the same inclusive year bounds against YEAR(createTime) and is run through
 * proposalInfoService.listMap. The rows are then sorted by category and then by the group's code.
 */
package io.v.nutz.proposal.controller.statistics;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.service.ViService;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/proposal/statistics/complex")
public class ProposalComplexDataController {

    /**
     * Runs the native SQL built by all four private query builders.
     */
    @Inject
    private ProposalInfoService proposalInfoService;

    /**
     * Injected by the IoC bean name Jdh_jdhxx and used only by getMeetingByYear.
     */
    @Inject("Jdh_jdhxx")
    private ViService<Jdh_jdhxx> meetingService;

    /**
     * Renders the page template for users holding the complex statistics permission; it passes no
     * model, so the page's figures come from later calls to getData and getMeetingByYear.
     */
    @At("")
    @Ok("beetl:/platform/proposal/statistics/complex.html")
    @RequiresPermissions("proposal.statistics.complex")
    public void index() {
    }

    /**
     * Dispatches on switchType: "type", "union" and "unit" group by proposal type, union and unit,
     * and "delegation" groups by jdh_dbt rows and is the only branch that uses meetingId. For
     * example, "unit" with 2020 and 2021 yields four rows per sys_unit row, each with a num
     * counted over proposals created in 2020 or 2021.
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getData(final String switchType, final String meetingId,final Integer startYear,final Integer endYear) {
        // The variable is a raw List because the branches return List<NutMap> while the default
        // branch builds an untyped ArrayList.
        List data;
        switch (switchType) {
            case "type":
                data = this.getTypeData(startYear,endYear);
                break;
            case "union":
                data = this.getUnionData(startYear,endYear);
                break;
            case "unit":
                data = this.getUnitData(startYear,endYear);
                break;
            case "delegation":
                data = this.getDelegationData(meetingId,startYear,endYear);
                break;
            // Any other switchType returns an empty list, which is serialised as an empty JSON
            // array rather than an error.
            default:
                data = new ArrayList<>();
                break;
        }
        return data;
    }

    /**
     * Both bounds are inclusive, and YEAR is applied to jdhkqsj, so startYear 2019 with endYear
     * 2019 returns only records whose jdhkqsj falls in 2019.
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getMeetingByYear(Integer startYear,Integer endYear){
        return meetingService.query(Cnd.where("YEAR(jdhkqsj)", ">=",startYear).and("YEAR(jdhkqsj)", "<=",endYear));
    }

    /**
     * Builds one row per proposal_type per category, with num counted by a correlated subquery.
     * Category 1 counts proposals with stateCode at most 700, and categories 2 to 4 count
     * resultCode 'determine', 'opinion' and 'notGive'. With five types the result has 20 rows;
     * ordering by i and then typeCode puts the five category-1 rows first, in type-code order.
     */
    private List<NutMap> getTypeData(Integer startYear,Integer endYear) {
        final Sql sql = Sqls
                .create("SELECT\n" +
                        "\t*\n" +
                        "FROM\n" +
                        "\t(\n" +
                        "\tSELECT\n" +
                        "\t\ttype.id,\n" +
                        "\t\ttype.typeName `name`,\n" +
                        "\t\ttype.typeCode,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info WHERE info.typeId = type.id AND info.stateCode <= 700 AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num,'待立案审核' type,1 i\n" +
                        "\tFROM\n" +
                        "\t\tproposal_type type\n" +
                        "\t\tUNION ALL\n" +
                        "\n" +
                        "\tSELECT\n" +
                        "\t\ttype.id,\n" +
                        "\t\ttype.typeName `name`,\n" +
                        "\t\ttype.typeCode,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info  WHERE info.typeId = type.id AND info.resultCode = 'determine' AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num,'确定立案' type,2 i\n" +
                        "\tFROM\n" +
                        "\t\tproposal_type type\n" +
                        "\t\tUNION ALL\n" +
                        "\n" +
                        "\tSELECT\n" +
                        "\t\ttype.id,\n" +
                        "\t\ttype.typeName `name`,\n" +
                        "\t\ttype.typeCode,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info WHERE info.typeId = type.id AND info.resultCode = 'opinion' AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num,'作为意见' type,3 i\n" +
                        "\tFROM\n" +
                        "\t\tproposal_type type\n" +
                        "\t\tUNION ALL\n" +
                        "\n" +
                        "\tSELECT\n" +
                        "\t\ttype.id,\n" +
                        "\t\ttype.typeName `name`,\n" +
                        "\t\ttype.typeCode,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info WHERE info.typeId = type.id AND info.resultCode = 'notGive' AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num, '不予立案' type,4 i\n" +
                        "\tFROM\n" +
                        "\t\tproposal_type type\n" +
                        "\t) info\n" +
                        "ORDER BY\n" +
                        "\tinfo.i,\n" +
                        "\tinfo.typeCode\n");
        // Named @ parameters are bound once here and reused by all eight year comparisons; they
        // must be set before listMap runs the query.
        sql.setParam("startYear",startYear).setParam("endYear",endYear);
        // The query is handed to proposalInfoService.listMap, and its list is returned unchanged.
        return this.proposalInfoService.listMap(sql);
    }

    /**
     * Attributes each proposal to a union through its creator: proposal_info.createUser to
     * sys_user, sys_user.unitid to sys_unit, then sys_unit.unionid. Because the WHERE tests
     * un.unionid, proposals whose creator or unit has no match in these LEFT JOINs are counted
     * under no union. Rows are ordered by i and then unioncode.
     */
    private List<NutMap> getUnionData(Integer startYear,Integer endYear) {
        final Sql sql = Sqls
                .create("SELECT\n" +
                        "\t*\n" +
                        "FROM\n" +
                        "\t(" +
                        "\n" +
                        "\tSELECT\n" +
                        "\t\tuni.id,\n" +
                        "\t\tuni.unionname `name`,\n" +
                        "\t\tuni.unioncode,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info LEFT JOIN sys_user u ON info.createUser = u.id LEFT JOIN sys_unit un ON u.unitid = un.id WHERE un.unionid = uni.id AND info.stateCode <= 700 AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num,'待立案审核' type,1 i\n" +
                        "\tFROM\n" +
                        "\t\tsys_union uni\n" +
                        "\t\tUNION ALL\n" +
                        "\n" +
                        "\tSELECT\n" +
                        "\t\tuni.id,\n" +
                        "\t\tuni.unionname `name`,\n" +
                        "\t\tuni.unioncode,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info  LEFT JOIN sys_user u ON info.createUser = u.id LEFT JOIN sys_unit un ON u.unitid = un.id WHERE un.unionid = uni.id AND info.resultCode = 'determine' AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num,'确定立案' type,2 i\n" +
                        "\tFROM\n" +
                        "\t\tsys_union uni\n" +
                        "\t\tUNION ALL\n" +
                        "\n" +
                        "\tSELECT\n" +
                        "\t\tuni.id,\n" +
                        "\t\tuni.unionname `name`,\n" +
                        "\t\tuni.unioncode,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info LEFT JOIN sys_user u ON info.createUser = u.id LEFT JOIN sys_unit un ON u.unitid = un.id WHERE un.unionid = uni.id AND info.resultCode = 'opinion' AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num,'作为意见' type,3 i\n" +
                        "\tFROM\n" +
                        "\t\tsys_union uni\n" +
                        "\t\tUNION ALL\n" +
                        "\n" +
                        "\tSELECT\n" +
                        "\t\tuni.id,\n" +
                        "\t\tuni.unionname `name`,\n" +
                        "\t\tuni.unioncode,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info LEFT JOIN sys_user u ON info.createUser = u.id LEFT JOIN sys_unit un ON u.unitid = un.id WHERE un.unionid = uni.id AND info.resultCode = 'notGive' AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num, '不予立案' type,4 i\n" +
                        "\tFROM\n" +
                        "\t\tsys_union uni\n" +
                        "\t) info\n" +
                        "ORDER BY\n" +
                        "\tinfo.i,\n" +
                        "\tinfo.unioncode\n");
        // Binds the same two year bounds as the type query.
        sql.setParam("startYear",startYear).setParam("endYear",endYear);
        return this.proposalInfoService.listMap(sql);
    }

    /**
     * Attributes each proposal to the unit of the user who created it, via sys_user.unitid.
     * Proposals whose creator is missing match no unit. The `name` column is quoted because it is
     * named name, and rows are ordered by i and then unitcode.
     */
    private List<NutMap> getUnitData(Integer startYear,Integer endYear) {
        final Sql sql = Sqls
                .create("SELECT\n" +
                        "\t*\n" +
                        "FROM\n" +
                        "\t(" +
                        "\n" +
                        "\tSELECT\n" +
                        "\t\tun.id,\n" +
                        "\t\tun.`name` `name`,\n" +
                        "\t\tun.unitcode,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info LEFT JOIN sys_user u ON info.createUser = u.id WHERE u.unitid = un.id AND info.stateCode <= 700 AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num,'待立案审核' type,1 i\n" +
                        "\tFROM\n" +
                        "\t\tsys_unit un\n" +
                        "\t\tUNION ALL\n" +
                        "\n" +
                        "\tSELECT\n" +
                        "\t\tun.id,\n" +
                        "\t\tun.`name` `name`,\n" +
                        "\t\tun.unitcode,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info  LEFT JOIN sys_user u ON info.createUser = u.id WHERE u.unitid = un.id AND info.resultCode = 'determine' AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num,'确定立案' type,2 i\n" +
                        "\tFROM\n" +
                        "\t\tsys_unit un\n" +
                        "\t\tUNION ALL\n" +
                        "\n" +
                        "\tSELECT\n" +
                        "\t\tun.id,\n" +
                        "\t\tun.`name` `name`,\n" +
                        "\t\tun.unitcode,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info LEFT JOIN sys_user u ON info.createUser = u.id WHERE u.unitid = un.id AND info.resultCode = 'opinion' AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num,'作为意见' type,3 i\n" +
                        "\tFROM\n" +
                        "\t\tsys_unit un\n" +
                        "\t\tUNION ALL\n" +
                        "\n" +
                        "\tSELECT\n" +
                        "\t\tun.id,\n" +
                        "\t\tun.`name` `name`,\n" +
                        "\t\tun.unitcode,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info LEFT JOIN sys_user u ON info.createUser = u.id WHERE u.unitid = un.id AND info.resultCode = 'notGive' AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num, '不予立案' type,4 i\n" +
                        "\tFROM\n" +
                        "\t\tsys_unit un\n" +
                        "\t) info\n" +
                        "ORDER BY\n" +
                        "\tinfo.i,\n" +
                        "\tinfo.unitcode\n");
        // Binds the same two year bounds as the type query.
        sql.setParam("startYear",startYear).setParam("endYear",endYear);
        return this.proposalInfoService.listMap(sql);
    }

    private List<NutMap> getDelegationData(String meetingId,Integer startYear,Integer endYear) {
        final Sql sql = Sqls
                .create("SELECT\n" +
                        "\t*\n" +
                        "FROM\n" +
                        "\t(\n" +
                        "\tSELECT\n" +
                        "\t\tdbt.id,\n" +
                        "\t\tdbt.dbtname `name`,\n" +
                        "\t\tdbt.`code`,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info WHERE info.delegationId = dbt.id AND dbt.jdhid = @meetingId AND info.stateCode <= 700 AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num,'待立案审核' type,1 i\n" +
                        "\tFROM\n" +
                        "\t\tjdh_dbt dbt WHERE dbt.jdhid = @meetingId\n" +
                        "\t\tUNION ALL\n" +
                        "\n" +
                        "\tSELECT\n" +
                        "\t\tdbt.id,\n" +
                        "\t\tdbt.dbtname `name`,\n" +
                        "\t\tdbt.`code`,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info  WHERE info.delegationId = dbt.id AND dbt.jdhid = @meetingId AND info.resultCode = 'determine' AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num,'确定立案' type,2 i\n" +
                        "\tFROM\n" +
                        "\t\tjdh_dbt dbt WHERE dbt.jdhid = @meetingId\n" +
                        "\t\tUNION ALL\n" +
                        "\n" +
                        "\tSELECT\n" +
                        "\t\tdbt.id,\n" +
                        "\t\tdbt.dbtname `name`,\n" +
                        "\t\tdbt.`code`,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info WHERE info.delegationId = dbt.id AND dbt.jdhid = @meetingId AND info.resultCode = 'opinion' AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num,'作为意见' type,3 i\n" +
                        "\tFROM\n" +
                        "\t\tjdh_dbt dbt WHERE dbt.jdhid = @meetingId\n" +
                        "\t\tUNION ALL\n" +
                        "\n" +
                        "\tSELECT\n" +
                        "\t\tdbt.id,\n" +
                        "\t\tdbt.dbtname `name`,\n" +
                        "\t\tdbt.`code`,\n" +
                        "\t\t(SELECT count( 1 ) FROM proposal_info info WHERE info.delegationId = dbt.id AND dbt.jdhid = @meetingId AND info.resultCode = 'notGive' AND YEAR(info.createTime) >= @startYear AND YEAR(info.createTime) <= @endYear) num, '不予立案' type,4 i\n" +
                        "\tFROM\n" +
                        "\t\tjdh_dbt dbt WHERE dbt.jdhid = @meetingId\n" +
                        "\t) info\n" +
                        "ORDER BY\n" +
                        "\tinfo.i,\n" +
                        "\tinfo.`code`\n");
        // Besides the year bounds, meetingId is bound here and reused in all four subqueries.
        sql.setParam("meetingId",meetingId).setParam("startYear",startYear).setParam("endYear",endYear);
        return this.proposalInfoService.listMap(sql);
    }

}
