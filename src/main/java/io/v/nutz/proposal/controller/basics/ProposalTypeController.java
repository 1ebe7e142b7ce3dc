/*
 * Provides create, read, update and delete for proposal types through the generic ViService bound
 * to the "ProposalType" bean. pageData applies an optional search on one allowed column and pages
 * the results in typeCode order. The add, edit and delete endpoints return the service result
 * directly.
 */
package io.v.nutz.proposal.controller.basics;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalType;
import io.v.nutz.service.ViService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/proposal/basics/type")
@Ok("json:full")
@IocBean
public class ProposalTypeController {
    @Inject("ProposalType")
    private ViService<ProposalType> proposalTypeService;

    @At("")
    @Ok("beetl:/platform/proposal/basics/type.html")
    @RequiresPermissions("proposal.basics.type")
    public void index(){

    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page) {
        Cnd cnd = Cnd.NEW();
        // Only typeName or typeCode may be used as the search column, because the name goes
        // straight into the condition; a blank keyword adds no filter.
        if(Strings.isin(new String[]{"typeName", "typeCode"}, page.getSearchName()) && Strings.isNotBlank(page.getSearchKeyword())) {
            cnd.where().andLike(page.getSearchName(), page.getSearchKeyword());
        }
        cnd.asc("typeCode");
        // The page number and size come from the form and are applied by the service together with
        // the typeCode order.
        return proposalTypeService.listPage(page.getPageNumber(),page.getPageSize(),cnd);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doAdd(@Param("proposalType")ProposalType proposalType) {
        return proposalTypeService.insert(proposalType);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doEdit(@Param("proposalType") ProposalType proposalType) {
        // Only non-null fields are written, so a partial form leaves the other columns as they
        // are.
        return proposalTypeService.updateIgnoreNull(proposalType);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doDelete(String id) {
        return proposalTypeService.delete(id);
    }
}
