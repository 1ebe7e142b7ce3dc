package io.v.nutz.proposal.controller.transact;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.models.ProposalUndertake;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalLeaderAuditService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.sys.models.User;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskEnum;
import io.v.nutz.todoTask.TodoTaskInterface;
import io.v.nutz.util.ShiroUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Atom;
import org.nutz.trans.Trans;

@IocBean
@Ok("json:full")
@At("/platform/proposal/transact/leader/leaderAudit")
public class LeaderAuditController {

    @Inject
    private Dao                         dao;
    @Inject
    private ProposalInfoService         proposalInfoService;
    @Inject
    private ProposalLeaderAuditService  proposalLeaderAuditService;
    @Inject
    private ProposalProcessService      proposalProcessService;
    @Inject
    private SysSignatureService         sysSignatureService;
    @Inject
    private ProposalCommonService       proposalCommonService;
    @Inject
    private TodoTaskInterface           todoTaskInterface;

    @At("")
    @Ok("beetl:/platform/proposal/transact/leaderAudit.html")
    @RequiresPermissions("proposal.transact.leaderAudit")
    public void index() {}

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        // Conditions start empty; sortAndSearch fills in ordering and filters from page and
        // search, and the leader-audit service then pages with those conditions.
        Cnd cnd = Cnd.NEW();
        proposalInfoService.sortAndSearch(cnd, page, search);
        return proposalLeaderAuditService.pageData(page, cnd, search);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doRollBack(String proposalId, String replyId, String replyUnitId, String leaderCheckOpinion) {
        // All reads and writes in the lambda share one transaction, so an exception part way
        // through leaves no proposal moved back without its reply reset; Trans.exec rethrows it to
        // the caller.
        Trans.exec(() -> {
            // The conjoined proposal ids and the undertake ids tied to this unit and proposal
            // together select every reply to send back, so joint proposals are handled as a group.
            List<String> conjoinIdList = proposalCommonService.findConjoin(proposalId);
            List<String> underTakeList = proposalCommonService.getUnderTakeByLeaderAndProId(replyUnitId, proposalId);
            List<ProposalReply> sameUnitReplyRecord = dao.query(ProposalReply.class,
                    Cnd.where("proposalId", "in", conjoinIdList).and("replyUnitId", "in", underTakeList));
            sameUnitReplyRecord.forEach(v -> {
                // The state before LEADERAUDIT comes from the configured process, so the proposal
                // returns to whatever node precedes leader audit rather than a fixed state.
                int stateCode = proposalProcessService.getSomeNodeNextStateCode(ProposalState.LEADERAUDIT,
                        ProposalStateDirectionEnum.PREV);

                ProposalInfo proposalInfo = proposalInfoService.fetch(v.getProposalId());
                proposalInfo.setStateCode(
                        ProposalState.LEADERAUDIT.equals(stateCode) ? ProposalState.LEADERAUDIT : stateCode);
                // updateIgnoreNull writes only the non-null fields of the fetched entity, here the
                // new stateCode.
                dao.updateIgnoreNull(proposalInfo);

                // The reply is marked unreplied and not leader-audited, and stamped with the
                // current user, time and opinion, so it goes back to the unit for a new answer
                // with the reason recorded.
                Chain chain = Chain.make("isReply", false);
                chain.add("leaderId", ShiroUtil.getUserId());
                chain.add("leaderCheckTime", DateUtil.getDateTime());
                chain.add("leaderCheckOpinion", leaderCheckOpinion);
                chain.add("isLeaderAudit", false);
                dao.update(ProposalReply.class, chain, Cnd.where("id", "=", v.getId()));

                Sys_user_role userRole = dao.fetch(Sys_user_role.class, Cnd.where("roleid", "=", "2b17b5d68c754914b4637dddb66ea4ed").and("cbdwid", "=", v.getReplyUnitId()));
                User user = userRole == null ? null : dao.fetch(User.class, Cnd.where("id", "=", userRole.getUserId()));
            });
            List<ProposalReply> proposalReplies = dao.query(ProposalReply.class, Cnd.where("proposalId", "in", conjoinIdList).and("replyUnitId", "=", replyUnitId));
            proposalReplies.forEach(item -> {
                TodoTask todoTask = dao.fetch(TodoTask.class, item.getLeaderAuditReplyTaskId());
                if(todoTask != null){
                    todoTask.setProcessorId(ShiroUtil.getPrincipalProperty("loginname").toString());
                    todoTask.setStatus(TodoTaskEnum.TaskStatus.COMPLETE.name());
                    todoTaskInterface.updateTask(todoTask);
                }
            });
        });

        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doAudit(@Param("..") NutMap nutMap) {
        // The reply is bound from the "reply" key of the request map.
        ProposalReply reply = nutMap.getAs("reply", ProposalReply.class);
        String leaderSign = nutMap.getString("leaderSign");
        // A non-blank signature is stored first so that its generated id is already on the reply
        // when the audit service saves it.
        if (Strings.isNotBlank(leaderSign)) {
            reply.setLeaderSignId(sysSignatureService.insert(new Sys_signature(leaderSign)).getId());
        }
        proposalLeaderAuditService.audit(reply);
        return null;
    }

    /**
     * 校领导审核撤回
     * 
     */
    @At
    @ViReturn
    @POST
    @RequiresAuthentication
    public Object rollback(@Param("proposalId") String proposalId, @Param("leaderCheckNumber") String leaderCheckNumber,
                           @Param("replyUnitId") String replyUnitId) {
        // Replies are matched across all conjoined proposals, but only for this unit and this
        // leaderCheckNumber, so one withdrawal can cover several proposals.
        Trans.exec(() -> {
            List<String> conjoin = proposalCommonService.findConjoin(proposalId);
            // isNode is read once before the loop; when LEADERAUDIT is a configured node the
            // proposal is also set back to LEADERAUDIT, and in both branches the reply's
            // isLeaderAudit is cleared to 0.
            boolean isNode = proposalProcessService.isNode(ProposalState.LEADERAUDIT);
            List<ProposalReply> sameUnitReplyRecord = dao.query(ProposalReply.class,
                    Cnd.where("proposalId", "in", conjoin).and("replyUnitId", "=", replyUnitId).and("leaderCheckNumber", "=", leaderCheckNumber));
            sameUnitReplyRecord.forEach(v -> {
                if (isNode) {
                    dao.update(ProposalInfo.class, Chain.make("stateCode", ProposalState.LEADERAUDIT),
                            Cnd.where("id", "=", v.getProposalId()));
                    dao.update(ProposalReply.class, Chain.make("isLeaderAudit", 0),
                            Cnd.where("id", "=", v.getId()));
                }
                else {
                    dao.update(ProposalReply.class, Chain.make("isLeaderAudit", 0),
                            Cnd.where("id", "=", v.getId()));
                }
            });
        });

        // Unlike the other actions, this one returns an explicit success result with a message.
        return Result.success().addMsg("撤回成功!");
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doSend(String meetingId) {
        // Only proposals of the given meeting that are currently in LEADERAUDIT are taken; for
        // each one the reply unit ids are collected and the users holding the role for those units
        // are looked up.
        Trans.exec(() -> {
            List<ProposalInfo> infoList = proposalInfoService.query(Cnd.where("teacherMeetingId", "=", meetingId).and("stateCode", "=", ProposalState.LEADERAUDIT));
            List<String> proposalIds = infoList.stream().map(ProposalInfo::getId).collect(Collectors.toList());

            proposalIds.forEach(v -> {
                List<ProposalReply> replyList = dao.query(ProposalReply.class, Cnd.where("proposalId", "=", v));
                List<String> replyUnits = replyList.stream().map(ProposalReply::getReplyUnitId).collect(Collectors.toList());
                List<Sys_user_role> userRoles = dao.query(Sys_user_role.class, Cnd.where("cbdwid", "in", replyUnits).and("roleid", "=", "153cba3fb88b4c88b7c1002f0eb63749"));
                // distinct keeps a user who covers several of the units from being handled more
                // than once.
                List<String> userIds = userRoles.stream().map(Sys_user_role::getUserId).distinct().collect(Collectors.toList());
                userIds.forEach(userid -> {
//                  每个处理人负责的单位可以有多个，所以先根据角色和用户Id把负责的单位列出来，再从replyUnits里筛选需要分配给此人处理的
                    List<Sys_user_role> cbdwList = dao.query(Sys_user_role.class, Cnd.where("roleid", "=", "153cba3fb88b4c88b7c1002f0eb63749").and("userid", "=", userid).and("cbdwid", "is not", null));
//                  cbdwIdList 为userid对应的当前这个人负责的单位id
                    List<String> cbdwIdList = cbdwList.stream().map(Sys_user_role::getCbdwid).collect(Collectors.toList());
//                  userCbdwIds 为userid对应的当前这个人负责的回复单位id
                    List<String> userCbdwIds = replyUnits.stream().filter(unit -> cbdwIdList.contains(unit)).collect(Collectors.toList());
                    // The matched unit ids are used as ProposalUndertake ids to read the unit
                    // names.
                    List<ProposalUndertake> undertakeList = dao.query(ProposalUndertake.class, Cnd.where("id", "in", userCbdwIds));
                    List<String> unitNameList = undertakeList.stream().map(ProposalUndertake::getUnitName).collect(Collectors.toList());
                    StringUtils.join(unitNameList, ",");
                    User user = dao.fetch(User.class, Cnd.where("id", "=", userid));
                    });
                });
        });
        return null;
    }

}
