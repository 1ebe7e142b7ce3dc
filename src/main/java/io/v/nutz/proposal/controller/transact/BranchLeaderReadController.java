/*
 * Serves the branch-leader reading step of the proposal workflow over HTTP: listing proposals,
 * showing replies from the undertaking units a leader oversees, recording the leader's signed
 * opinion, and withdrawing it. putSuggestion stores a signature and then an audit, marks every
 * matching proposal_branch_leader_audit row across conjoined proposals as audited with that audit
 * id, and moves a proposal's stateCode on once none of its rows stay unaudited. rollback clears
 * the marks on the same set of rows and, when the process has the branch-leader node, sets the
 * state back to that node. Both write actions first check that the caller holds an admin role or a
 * fixed role bound to the given undertaking unit.
 */
package io.v.nutz.proposal.controller.transact;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalBranchLeaderAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.models.ProposalUndertake;
import io.v.nutz.proposal.services.ProposalBranchLeaderReadService;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.sys.models.User;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.util.ShiroUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

@At("/platform/proposal/transact/branchLeaderRead")
@Ok("json:full")
@IocBean
public class BranchLeaderReadController {
    @Inject
    private ProposalInfoService proposalInfoService;
    @Inject
    private ProposalProcessService proposalProcessService;
    @Inject
    private ProposalBranchLeaderReadService proposalBranchLeaderReadService;
    @Inject
    private ProposalCommonService proposalCommonService;
    @Inject
    private Dao dao;
    @Inject
    private SysSignatureService sysSignatureService;

    /**
     * Renders the page template only and passes it no model data.
     */
    @At("")
    @Ok("beetl:/platform/proposal/transact/branchLeaderRead.html")
    @RequiresAuthentication

    public void index() {

    }
    //接收后搜索
    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        // Starts from an empty condition that sortAndSearch fills from the paging and search
        // input; the service then gets both the filled condition and the raw search object.
        Cnd cnd = Cnd.NEW();
        proposalInfoService.sortAndSearch(cnd, page, search);

        return proposalBranchLeaderReadService.pageData(page, cnd, search);
    }
    //获取分管校领导意见list
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getBranchLeaderAuditList(String replyUnitId, String proposalId) {
        //获取该分管领导在本提案中对应的承办单位
        List<String> underTakeList = proposalCommonService.getUnderTakeByLeaderAndProId(replyUnitId, proposalId);
        // If the given unit maps to no undertaking units for this proposal, returns an error
        // saying no branch leader is set, rather than querying with an empty IN list.
        if (Lang.isEmpty(underTakeList)) {
            return Result.error("该承办单位未设置分管校领导！");
        }

        // Selects every reply of this proposal whose replyUnitId is one of the looked-up units;
        // the list is bound to the IN placeholder.
        Sql sql = Sqls.create("SELECT * FROM proposal_reply where proposalId = @proposalId and replyUnitId in (@underTakeList)\n")
                .setParam("proposalId", proposalId)
                .setParam("underTakeList", underTakeList);
        return proposalInfoService.listMap(sql);
    }

    @At
    @ViReturn
    @RequiresAuthentication

    public Object getUnderTakeName(String proposalId, String underTakeId) {
        // Looks the unit up by primary key and returns its name, or an empty string when no
        // undertaking row has that id.
        ProposalUndertake undertake = dao.fetch(ProposalUndertake.class, underTakeId);
        if (undertake != null) {
            return undertake.getUnitName();
        }

        return "";
    }

    //在分校校领导阅文页面中的提交按钮
    @At
    @POST
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresAuthentication

    public Object putSuggestion(@Param("sign") String sign, @Param("audit") String audit, @Param("underTakeId") String underTakeId) {
        // Callers with the tamange or sysadmin role pass; anyone else needs a sys_user_role row
        // with the fixed role id linking their user id to this unit through cbdwid, and a count of
        // zero means no such link.
        if (!ShiroUtil.hasAnyRoles("tamange,sysadmin") && dao.count(Sys_user_role.class, Cnd.where("roleid", "=", "153cba3fb88b4c88b7c1002f0eb63749").and("cbdwid", "=", underTakeId).and("userId", "=", ShiroUtil.getUserId())) == 0) {
            return Result.error("只能处理自己分管的承办单位");
        }
        //插入签字, id是签字id

        Sys_signature signature = sysSignatureService.insert(new Sys_signature(sign));
        String signId = signature.getId();

        //插入分校校领导的审核意见
        ProposalAudit proposalAudit = Json.fromJson(ProposalAudit.class, audit);
        proposalAudit.setUserId(ShiroUtil.getUserId());
        proposalAudit.setSignId(signId);
        // The insert assigns the audit id that every matched leader row points to below.
        dao.insert(proposalAudit);
        //所有匹配的分管领导审核记录都指向这一条审核意见
        //处理连接提案, 同意或不同意都作用于所有连接提案
        String proposalId = proposalAudit.getProposalId();

        //获取该分管领导在本提案中对应的承办单位, 可能有多个
        List<String> underTakeList = proposalCommonService.getUnderTakeByLeaderAndProId(underTakeId, proposalId);

        // The query spans every conjoined proposal crossed with every unit; for example conjoin
        // [P1, P2] and units [U1] match the rows (P1, U1) and (P2, U1), so one opinion counts for
        // all of them.
        List<String> conjoin = proposalCommonService.findConjoin(proposalId);
        Sql sql = Sqls.create("SELECT * FROM proposal_branch_leader_audit where proposalId in (@proposalId) and underTakeId in (@underTakeList)\n")
                .setParam("proposalId", conjoin)
                .setParam("underTakeList", underTakeList);

        List<NutMap> branchLeaderAuditList = proposalInfoService.listMap(sql);
        branchLeaderAuditList.forEach(v -> {
            Chain branchChain = Chain.make("isAudit", 1);
            branchChain.add("auditId", proposalAudit.getId());
            Cnd branchCnd = Cnd.NEW();
            branchCnd.and("proposalId", "=", v.getString("proposalId"));
            branchCnd.and("underTakeId", "=", v.getString("underTakeId"));
            // Updates by the proposalId and underTakeId pair, not by row id, so every row sharing
            // that pair is marked audited with the same auditId.
            dao.update("proposal_branch_leader_audit", branchChain, branchCnd);
        });
        //提案的分管领导全部审核完成时, 把流程状态推进到下一节点
        //只有流程中存在本节点的时候, 才有必要调整状态
        boolean isNode = proposalProcessService.isNode(ProposalState.BRANCHLEADERREAD);
        // If the configured process has no BRANCHLEADERREAD node, the rows are still marked but no
        // stateCode changes.
        if (isNode) {
            branchLeaderAuditList.forEach(v -> {
                Cnd cnd = Cnd.where("proposalId", "=",v.getString("proposalId"))
                        .and("isAudit", "=", 0);

                // Counts unaudited rows of the whole proposal across all its units; for example if
                // P1 has rows for U1 and U2 and only U1 was just marked, the count is 1 and P1
                // stays in place.
                int count = dao.count(ProposalBranchLeaderAudit.class, cnd);//查找是否还剩未审核的
                if (count == 0) {
                    int someNodeNextStateCode = proposalProcessService.getSomeNodeNextStateCode(ProposalState.BRANCHLEADERREAD, ProposalStateDirectionEnum.NEXT);
                    // A proposal that appears in several matched rows is checked and set again for
                    // each, always to the same next state code.
                    dao.update(ProposalInfo.class, Chain.make("stateCode", someNodeNextStateCode), Cnd.where("id", "=", v.getString("proposalId")));
                }
            });
        }

        return null;
    }

    //撤回分管领导的审核
    @At
    @RequiresAuthentication
    @ViReturn
    @POST
    public Object rollback(@Param("proposalId") String proposalId, @Param("underTakeId") String underTakeId) {
        // Same permission rule as putSuggestion.
        if (!ShiroUtil.hasAnyRoles("tamange,sysadmin") && dao.count(Sys_user_role.class, Cnd.where("roleid", "=", "153cba3fb88b4c88b7c1002f0eb63749").and("cbdwid", "=", underTakeId).and("userId", "=", ShiroUtil.getUserId())) == 0) {
            return Result.error("只能处理自己分管的承办单位");
        }
        // Rebuilds exactly the row set that putSuggestion marked, across conjoined proposals and
        // the leader's units.
        List<String> underTakeList = proposalCommonService.getUnderTakeByLeaderAndProId(underTakeId, proposalId);

        List<String> conjoin = proposalCommonService.findConjoin(proposalId);
        Sql sql = Sqls.create("SELECT * FROM proposal_branch_leader_audit where proposalId in (@proposalId) and underTakeId in (@underTakeList)\n")
                .setParam("proposalId", conjoin)
                .setParam("underTakeList", underTakeList);
        List<NutMap> branchLeaderAuditList = proposalInfoService.listMap(sql);

        //更新状态为分管领导阅文
        //只有流程中存在本节点的时候, 才有必要调整状态
        boolean isNode = proposalProcessService.isNode(ProposalState.BRANCHLEADERREAD);
        branchLeaderAuditList.forEach(v -> {
            if (isNode) {
                // Sets the state back to the branch-leader node whatever the proposal's current
                // state is.
                dao.update(ProposalInfo.class, Chain.make("stateCode", ProposalState.BRANCHLEADERREAD), Cnd.where("id", "=", v.getString("proposalId")));
            }

            // Clears the audited flag and the auditId link; the stored audit and signature rows
            // are left in place.
            dao.update(ProposalBranchLeaderAudit.class, Chain.make("isAudit", 0).add("auditId", null), Cnd.where("proposalId", "=", v.getString("proposalId")).and("underTakeId", "=", v.getString("underTakeId")));
        });

        return Result.success().addMsg("撤回成功!");
    }

    @At
    @RequiresAuthentication
    @ViReturn
    public Object doSend(String meetingId){
        // Runs the whole chain in one transaction: proposals of the meeting still at the
        // branch-leader node, their leader rows, the distinct unit ids, the users holding the
        // fixed role for those units, and finally those users' records.
        Trans.exec(()->{
            List<ProposalInfo> infoList = proposalInfoService.query(Cnd.where("teacherMeetingId","=",meetingId).and("stateCode","=",ProposalState.BRANCHLEADERREAD));
            List<String> proposalIds = infoList.stream().map(ProposalInfo::getId).collect(Collectors.toList());
            List<ProposalBranchLeaderAudit> branchLeaders = dao.query(ProposalBranchLeaderAudit.class, Cnd.where("proposalId","in",proposalIds));
            List<String> underIds = branchLeaders.stream().map(ProposalBranchLeaderAudit::getUnderTakeId).distinct()
                    .collect(Collectors.toList());
            List<Sys_user_role> sysUserRoles = dao.query(Sys_user_role.class, Cnd.where("roleid","=","153cba3fb88b4c88b7c1002f0eb63749").and("cbdwid","in",underIds));

            List<String> userIds = sysUserRoles.stream().map(Sys_user_role::getUserId).collect(Collectors.toList());
            List<User> leader = dao.query(User.class, Cnd.where("id","in",userIds));

        });
        return null;
    }
}
