/*
 * Serves the proposal configuration page and its JSON endpoints. findOne reads the configuration
 * row together with its linked records. doAdd and doEdit pass a submitted config to
 * ProposalConfigService inside a read-committed transaction. getDictByCode turns a dictionary code
 * into that entry's child entries.
 */
package io.v.nutz.proposal.controller.basics;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.services.ProposalConfigService;
import io.v.nutz.sys.models.Sys_dict;
import io.v.nutz.sys.services.SysDictService;

import java.util.ArrayList;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/proposal/basics/config")
@Ok("json:full")
@IocBean
public class ProposalConfigController {
    @Inject
    private ProposalConfigService proposalConfigService;

    @Inject
    private Dao dao;
    @Inject
    private SysDictService sysDictService;
    @At("")
    @Ok("beetl:/platform/proposal/basics/config.html")
    @RequiresPermissions("proposal.basics.config")
    public void index() {

    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object findOne() {
        // With no condition the fetch returns the first configuration row, so the configuration is
        // read as one shared record.
        ProposalConfig proposalConfig = dao.fetch(ProposalConfig.class);
        // A null pattern asks Nutz to load every linked field of the config before it is returned.
        return dao.fetchLinks(proposalConfig, null);
    }

    @At
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresAuthentication
    public Object doAdd(@Param("data") ProposalConfig config) {
        proposalConfigService.add(config);
        return null;
    }

    @At
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresAuthentication
    public Object doEdit(@Param("data") ProposalConfig config,String[] mannerList) {
        proposalConfigService.edit(config,mannerList);
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object getDictByCode(String code) {
        Sys_dict dict = sysDictService.fetch(Cnd.where("code", "=", code));
        // An unknown code gives an empty list rather than null, so the client always gets an
        // array. Otherwise the children whose parentId equals the dictionary id are returned in
        // location order.
        return dict == null ? new ArrayList<>() : sysDictService
                .query(Cnd.where("parentId", "=", Strings.sNull(dict.getId())).asc("location"));
    }



}
