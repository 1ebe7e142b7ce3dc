/*
 * Backs the senior screen for editing a proposal's basic fields. index renders the template, and
 * pageData lists proposals through ProposalInfoService.pageData with an empty CndPlus, so no extra
 * state filter is added. updateBasicInfo writes the submitted ProposalInfo.
 */
package io.v.nutz.proposal.controller.senior;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/proposal/senior/modify/proposalBasicInfo")
@Ok("json:full")
public class ModifyProposalBasicInfoController {

    @Inject
    private Dao dao;

    @Inject
    private ProposalInfoService proposalInfoService;

    @At("")
    @Ok("beetl:/platform/proposal/senior/ModifyBasicInfo.html")
    @RequiresPermissions("proposal.senior.editproposal")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        CndPlus cnd = CndPlus.create();
        return proposalInfoService.pageData(page, search, cnd);
    }

    @At("/updateBasicInfo")
    @ViReturn
    @RequiresPermissions("proposal.senior.editproposal")
    public Object updateBasicInfo(ProposalInfo proposalInfo) {
        // updateIgnoreNull writes only the fields bound to non-null values, so a form that sends a
        // subset of fields leaves the rest of the row as stored. The entity's id selects the row.
        dao.updateIgnoreNull(proposalInfo);
        return null;
    }
}
