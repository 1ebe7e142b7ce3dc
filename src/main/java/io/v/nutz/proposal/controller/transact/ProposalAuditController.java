/*
 * Routes audit and reply submissions to the handler that matches the proposal's current state.
 * Both methods bind an object from the request map, store any signatures first and put their ids
 * on it, and write it back into the map. They then look up the ProposalAuditEnum constant for the
 * proposal's stateCode and call its audit with the whole map. doAudit runs in a READ_COMMITTED
 * transaction through @Aop, while doReply declares none.
 */
package io.v.nutz.proposal.controller.transact;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.proposal.constants.ProposalAuditEnum;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * 审批
 */
@At("/platform/proposal/transact/audit")
@Ok("json:full")
@IocBean
public class ProposalAuditController {

	@Inject
	private ProposalInfoService proposalInfoService;
	@Inject
	private SysSignatureService sysSignatureService;

	/**
	 * 审核
	 */
	@At
	@ViReturn
	@Aop("txREAD_COMMITTED")
	@RequiresAuthentication
	public Object doAudit(@Param("..") NutMap nutMap) {
		ProposalAudit audit = nutMap.getAs("audit", ProposalAudit.class);
		String sign = nutMap.getString("sign");
		// The auditor id always comes from the logged-in principal, not from the submitted data.
		audit.setUserId(ShiroUtil.getPrincipalProperty("id").toString());
		if (Strings.isNotBlank(sign)) {
			audit.setSignId(sysSignatureService.insert(new Sys_signature(sign)).getId());
		}
		// The enum handler reads the audit from the map, so the updated object replaces the bound
		// one before dispatch.
		nutMap.setv("audit", audit);
		//获取提案状态
		int stateCode = proposalInfoService.fetch(audit.getProposalId()).getStateCode();
		// The proposal's current stateCode picks the enum constant, so the same request does
		// different work depending on where the proposal is in the workflow.
		ProposalAuditEnum instance = io.v.nutz.lang.Enum.instance(ProposalAuditEnum.class, stateCode);
		instance.audit(nutMap);
		return null;
	}

	/**
	 * 回复
	 */
	@At
	@ViReturn
	@RequiresAuthentication
	public Object doReply(@Param("..") NutMap nutMap) {
		ProposalReply reply = nutMap.getAs("reply", ProposalReply.class);
		String replySign = nutMap.getString("replySign");
		String leaderSign = nutMap.getString("leaderSign");
		if (Strings.isNotBlank(replySign)) {
			// Reply and leader signatures are stored as separate rows, each only when its field is
			// non-blank.
			reply.setReplySignId(sysSignatureService.insert(new Sys_signature(replySign)).getId());
		}
		if (Strings.isNotBlank(leaderSign)) {
			reply.setLeaderSignId(sysSignatureService.insert(new Sys_signature(leaderSign)).getId());
		}
		// The reply carrying the signature ids is put back so that the state handler sees them.
		nutMap.setv("reply", reply);
		String proposalId = reply.getProposalId();
		//获取提案状态
		Integer stateCode = proposalInfoService.fetch(proposalId).getStateCode();
		// Dispatch uses the state of the reply's proposal, in the same way as doAudit.
		ProposalAuditEnum instance = io.v.nutz.lang.Enum.instance(ProposalAuditEnum.class, stateCode);
		instance.audit(nutMap);
		return null;
	}
}
