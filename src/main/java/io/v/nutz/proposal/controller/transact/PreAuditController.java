/*
 * Handles the pre-audit step: a page, a paged list from ProposalPreAuditService, and an audit
 * action. The action records an optional signature, the current user's id and the pass flag on the
 * ProposalAudit, then passes it to the service with the proposal id.
 */
package io.v.nutz.proposal.controller.transact;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalPreAuditService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.User;
import io.v.nutz.web.commons.utils.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/proposal/transact/preAudit")
public class PreAuditController {

    @Inject
    private Dao dao;
    @Inject
    private ProposalPreAuditService proposalPreAuditService;

    @At("")
    @Ok("beetl:/platform/proposal/transact/preAudit.html")
    @RequiresPermissions("proposal.transact.preAudit")
    public void index() {}

    @At("/pageData")
    @Ok("json:full")
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        return proposalPreAuditService.pageData(page, search);
    }

    @At("/audit")
    @Ok("json:full")
    @ViReturn
    @RequiresAuthentication
    public Object audit(String proposalId, boolean isPass, @Param("audit") ProposalAudit audit, String sign) {
        // The proposal must exist: a proposalId that matches no row leaves info null, and the next
        // line throws before anything is written.
        ProposalInfo info = dao.fetch(ProposalInfo.class, proposalId);
        User user = dao.fetch(User.class, Cnd.where("id", "=", info.getCreateUser()));
        if (StrUtil.isNotBlank(sign)) {
            // The signature row is inserted through Dao directly, and its generated id is put on
            // the audit before the service stores it.
            audit.setSignId(dao.insert(new Sys_signature().setData(sign)).getId());
        }
        // The auditor is always the logged-in principal's id, overriding any userId bound from the
        // request.
        audit.setUserId((String)ShiroUtil.getPrincipalProperty("id"));
        // The flag mirrors isPass, so the stored audit and the service call agree on the decision.
        audit.setFlag(isPass);
        proposalPreAuditService.audit(proposalId, isPass, audit);
        return null;
    }


}
