/*
 * Serves the senior supervision screen: it renders the page, lists proposals with how often each
 * was urged, and records urges one at a time or in batches through ProposalUrgeService. pageData
 * builds a joined SQL and leaves its $condition slot for ProposalInfoService.pageData, which
 * receives the page and search forms. The urge endpoints only forward proposal ids, so what an
 * urge actually stores is decided by that service.
 */
package io.v.nutz.proposal.controller.senior;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalUrgeService;
import io.v.nutz.sys.services.SysUserService;

import java.util.Arrays;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * 高级督办
 *
 */
@IocBean
@Ok("json:full")
@At({"/platform/proposal/senior/urge"})
public class UrgeController {

    @Inject
    private SysUserService sysUserService;
    @Inject
    private ProposalInfoService proposalInfoService;
    @Inject
    private ProposalUrgeService proposalUrgeService;

    // Returns no data; the Beetl template named in @Ok renders the page, and only users with the
    // proposal.senior.urge permission reach it.
    @At("")
    @Ok("beetl:/platform/proposal/senior/urge.html")
    @RequiresPermissions("proposal.senior.urge")
    public void index() {

    }
    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search){
        // Starts with no clauses, and this method adds none before handing it to
        // ProposalInfoService.pageData.
        CndPlus cnd = CndPlus.create();
        // urgeNum counts proposal_urge rows per proposal. isAllReply is 1 when no undertaking
        // relation row for the proposal has isReply other than TRUE, so a proposal with no
        // undertakers at all also reads as fully replied. The LEFT JOINs keep proposals whose
        // creator, state, type, meeting, delegation or dictionary codes have no match, leaving
        // those name columns NULL.
        String sqlSrc = "SELECT\n" +
                "\tinfo.*,\n" +
                "\tsu.username,\n" +
                "\tsu.loginname,\n" +
                "\tstate.stateName,\n" +
                "\tstate.stateColor,\n" +
                "\ttype.typeName,\n" +
                "\tjdh.jdhallname meetingName,\n" +
                "\tdbt.dbtname delegationName,\n" +
                "\tmanner.`name` mannerName,\n" +
                "\tresult.`name` resultName,\n" +
                "\t(SELECT COUNT(1) FROM proposal_urge urge WHERE urge.proposalId = info.id ) urgeNum,\n"+
                "\t((SELECT COUNT(1) FROM proposal_relation_undertake pru WHERE pru.proposalId = info.id and pru.isReply IS NOT TRUE)=0) isAllReply\n" +
                "FROM\n" +
                "\tproposal_info info\n" +
                "\tLEFT JOIN sys_user su ON su.id = info.createUser\n" +
                "\tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                "\tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                "\tLEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                "\tLEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                "\tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                "\t$condition\n";
        // $condition is a Nutz variable slot, left open here to be replaced by whatever condition
        // is later set on this Sql.
        Sql sql = Sqls.create(sqlSrc);
        return proposalInfoService.pageData(sql,page,search,cnd);
    }


    @At
    @ViReturn
    @RequiresPermissions("proposal.senior.urge")
    public Object doUrge(String proposalId) {
        // The service's result is returned unchanged, so its shape decides what the page receives.
        return proposalUrgeService.doUrge(proposalId);
    }


    @At
    @ViReturn
    @RequiresPermissions("proposal.senior.urge")
    public Object doBatchUrge(@Param("ids")String[] ids) {
        // Urges each id in array order with one service call per id and ignores the individual
        // results; an exception from one call stops the stream, and the ids before it stay urged.
        // A null ids array makes Arrays.stream throw NullPointerException.
        Arrays.stream(ids).forEach(v -> proposalUrgeService.doUrge(v));
        return null;
    }
    @At
    @ViReturn
    @RequiresAuthentication
    public Object findUrgeRecord(String proposalId) {
        // Lists every urge record whose proposalId equals the given id, with no paging and no
        // explicit order.
        return proposalUrgeService.query(Cnd.where("proposalId","=",proposalId));
    }
}
