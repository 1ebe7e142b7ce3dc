/*
 * Serves the principal-read step of proposal handling: a page view, a paged proposal list, a batch
 * audit that can first store a signature, and a rollback. pageData picks its state filter
 * depending on whether proposalProcessService reports PRINCIPALREAD as a process node. When it is
 * not a node, it judges audit status by whether secretaryOpinions is set. The audit and revoke
 * rules live in ProposalPrincipalReadService; this controller only shapes request data for it and
 * for ProposalInfoService.
 */
package io.v.nutz.proposal.controller.transact;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalPrincipalReadService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.sys.models.User;

import java.util.Arrays;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

@IocBean
@At("/platform/proposal/transact/principalRead")
@Ok("json:full")
public class principalReadController {
    @Inject
    private ProposalInfoService proposalInfoService;
    @Inject
    private ProposalProcessService proposalProcessService;
    @Inject
    private Dao dao;
    @Inject
    private ProposalPrincipalReadService proposalPrincipalReadService;
    @Inject
    private ProposalCommonService proposalCommonService;

    @At("")
    @Ok("beetl:/platform/proposal/transact/principalRead.html")
    @RequiresAuthentication
    public void index() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        CndPlus cnd = CndPlus.create();
        // When principal reading is a node, isAudit "" shows proposals at or beyond that state,
        // "true" only those already past it, and "false" only those waiting at it; any other value
        // adds no state condition.
        boolean isNode = proposalProcessService.isNode(ProposalState.PRINCIPALREAD);
        if (isNode) {
            switch (search.getIsAudit()) {
                case "":
                    cnd.and("info.stateCode", ">=", ProposalState.PRINCIPALREAD);
                    break;
                case "true":
                    cnd.and("info.stateCode", ">", ProposalState.PRINCIPALREAD);
                    break;
                case "false":
                    cnd.and("info.stateCode", "=", ProposalState.PRINCIPALREAD);
                    break;
            }
        } else {
            // Without that node, a proposal counts as audited once secretaryOpinions is non-null,
            // and every case is limited to states after CASE.
            switch (search.getIsAudit()) {
                case "":
                    cnd.and("info.stateCode", ">", ProposalState.CASE);
                    break;
                case "true":
                    cnd.and("info.secretaryOpinions", "IS NOT", null).and("info.stateCode", ">", ProposalState.CASE);
                    break;
                case "false":
                    cnd.and("info.secretaryOpinions", "IS", null).and("info.stateCode", ">", ProposalState.CASE);
                    break;
            }
        }
        return proposalInfoService.pageData(page, search, cnd);
    }


    @At
    @POST
    @ViReturn
    @RequiresAuthentication
    public Object audit(@Param("sign") String sign, @Param("audit") ProposalAudit audit, @Param("proposalIds") String[] proposalIds) {
        // A non-blank signature is inserted as its own Sys_signature row first, so that its
        // generated id can be put on the audit before the service reads it.
        if (StrUtil.isNotBlank(sign)) {
            String signId = dao.insert(new Sys_signature(sign)).getId();
            audit.setSignId(signId);
        }
        // The single audit object is applied to every id in the request, so all selected proposals
        // get the same decision and signature.
        proposalPrincipalReadService.audit(audit, Arrays.asList(proposalIds));
        return null;
    }


    @At
    @ViReturn
    @POST
    @RequiresAuthentication
    public Object rollback(@Param("id") String proposalId) {
        proposalPrincipalReadService.revoke(proposalId);
        // The message text means the withdrawal succeeded.
        return Result.success().addMsg("撤回成功!");
    }


    @At
    @ViReturn
    @RequiresAuthentication
    public Object doSend(String meetingId) {
        // Both lookups share one transaction; the user is reached through the userId of the role
        // assignment fetched for the fixed role id.
        Trans.exec(() -> {
            Sys_user_role sysUserRole = dao.fetch(Sys_user_role.class, Cnd.where("roleid", "=", "0d8665494fb64a38b4f18fc810ff1751"));
            User user = dao.fetch(User.class, Cnd.where("id", "=", sysUserRole.getUserId()));
        });

        return null;
    }
}
