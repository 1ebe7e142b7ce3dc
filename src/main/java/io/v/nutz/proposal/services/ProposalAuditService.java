/*
 * Service over proposal_audit that stores opinion rows and runs the team-leader and committee
 * audit steps. Both steps start with insertAudit, ask ProposalProcessService for the next or
 * previous node, and write it to proposal_info.stateCode. The committee step also updates
 * undertaking relations and replies. It uses ProposalReplyService for the unit types that must
 * reply and for the latest reply. On a return it closes that reply's task through
 * ProposalLeaderAuditService.
 */
package io.v.nutz.proposal.services;

import cn.hutool.core.bean.BeanUtil;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalRelationUndertake;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.service.ViServiceImpl;
import io.v.nutz.util.ShiroUtil;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

/**
 * 审核（意见）记录
 */
@IocBean(args = {"refer:dao"})
public class ProposalAuditService extends ViServiceImpl<ProposalAudit> {

    public ProposalAuditService(Dao dao) {
        super(dao);
    }

    /**
     * 以 audit 为样本为一件提案新增一条审核记录（每件提案一条），审核人、时间未填时取当前用户和当前时间
     */
    public ProposalAudit insertAudit(ProposalAudit audit, String proposalId) {
        // Copies the sample without its id, so insert assigns a fresh UUID and the caller's object
        // is left as given; a null sample gives a bare record.
        ProposalAudit one = audit == null ? new ProposalAudit() : BeanUtil.copyProperties(audit, ProposalAudit.class, "id");
        one.setProposalId(proposalId);
        if (one.getUserId() == null) {
            one.setUserId(ShiroUtil.getUserId());
        }
        // User names are filled from the Shiro principal only when the auditor is the current
        // user; a different userId without a username is stored without names.
        if (one.getUsername() == null && one.getUserId().equals(ShiroUtil.getUserId())) {
            one.setUsername((String) ShiroUtil.getPrincipalProperty("username"));
            one.setLoginName((String) ShiroUtil.getPrincipalProperty("loginname"));
        }
        if (one.getAuditTime() == null) {
            one.setAuditTime(DateUtil.getDateTime());
        }
        // Returns the inserted object, now holding the generated id that callers store on the
        // proposal.
        return dao().insert(one);
    }

    @Inject
    private ProposalProcessService proposalProcessService;
    @Inject
    private ProposalReplyService proposalReplyService;
    @Inject
    private ProposalLeaderAuditService proposalLeaderAuditService;

    /**
     * 代表团团长审核（ProposalAuditEnum.DELEGATION）：记下意见；通过（audit.flag）记 delegationAuditId 并进入下一节点，退回则回到上一节点
     */
    public void delegationAudit(NutMap params) {
        ProposalAudit given = (ProposalAudit) params.get("audit");
        // The proposal id comes from the submitted audit, so a missing audit entry in params
        // throws NullPointerException.
        ProposalAudit audit = insertAudit(given, given.getProposalId());
        // A null flag counts as a return.
        boolean pass = Boolean.TRUE.equals(audit.getFlag());
        int stateCode = proposalProcessService.getStateCode(audit.getProposalId(),
                pass ? ProposalStateDirectionEnum.NEXT : ProposalStateDirectionEnum.PREV, false);
        Chain chain = Chain.make("stateCode", stateCode);
        if (pass) {
            // Written only on pass, so a return keeps any earlier approval id.
            chain.add("delegationAuditId", audit.getId());
        }
        dao().update(ProposalInfo.class, chain, Cnd.where("id", "=", audit.getProposalId()));
    }

    /**
     * 专委会审核承办单位的答复（ProposalAuditEnum.UNITREPLY；params.undertakeId，空则为该提案已答复的全部承办单位）：
     * 通过记 isCommitteePass，需答复的承办单位（ProposalReplyService.needReplyTypes）都已答复且通过时提案进入下一节点；
     * 退回则该单位重新待答复，其领导审批待办办结
     */
    public void committeeAudit(NutMap params) {
        ProposalAudit given = (ProposalAudit) params.get("audit");
        ProposalAudit audit = insertAudit(given, given.getProposalId());
        String proposalId = audit.getProposalId();
        String undertakeId = params.getString("undertakeId");
        // Only live relations whose unit has already replied are affected; when undertakeId is
        // given, only that unit's relation.
        Cnd cnd = Cnd.where("proposalId", "=", proposalId).and("delFlag", "=", false).and("isReply", "=", true);
        if (Strings.isNotBlank(undertakeId)) {
            cnd.and("undertakeId", "=", undertakeId);
        }
        if (Boolean.TRUE.equals(audit.getFlag())) {
            dao().update(ProposalRelationUndertake.class, Chain.make("isCommitteePass", true), cnd);
            // Counts live relations of the types that must reply that have not both replied and
            // passed. IS NOT TRUE also catches NULL columns. Example: host passed and assistant
            // still pending gives left = 1, so the state stays.
            int left = dao().count(ProposalRelationUndertake.class, Cnd.where("proposalId", "=", proposalId)
                    .and("delFlag", "=", false).and("undertakeType", "in", proposalReplyService.needReplyTypes())
                    .and(new Static("(isReply IS NOT TRUE OR isCommitteePass IS NOT TRUE)")));
            // The proposal moves on only when this approval clears the last outstanding unit.
            if (left == 0) {
                int stateCode = proposalProcessService.getStateCode(proposalId, ProposalStateDirectionEnum.NEXT, false);
                dao().update(ProposalInfo.class, Chain.make("stateCode", stateCode), Cnd.where("id", "=", proposalId));
            }
        } else {
            // Each returned unit is reset on its relation and on all its reply rows. The
            // leader-approval task of its latest reply is then completed, so no open task is left
            // behind.
            for (ProposalRelationUndertake relation : dao().query(ProposalRelationUndertake.class, cnd)) {
                dao().update(ProposalRelationUndertake.class, Chain.make("isReply", false).add("isCommitteePass", false),
                        Cnd.where("id", "=", relation.getId()));
                dao().update(ProposalReply.class, Chain.make("isReply", false),
                        Cnd.where("proposalId", "=", proposalId).and("replyUnitId", "=", relation.getUndertakeId()));
                proposalLeaderAuditService.completeLeaderTask(proposalReplyService.lastReply(proposalId, relation.getUndertakeId()));
            }
        }
    }
}
