/*
 * Handles the case-check step of the proposal workflow: a permission-guarded page, a paged list
 * built by the service, a signed audit applied to a proposal together with its conjoined
 * proposals, and a bulk action that sets one of two boolean flags on proposals. Only the page
 * needs the proposal.transact.caseCheck permission; the data actions need just a logged-in user.
 */
package io.v.nutz.proposal.controller.transact;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalCaseCheckService;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.sys.models.Sys_signature;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json:full")
@At("/platform/proposal/transact/caseCheck")
public class CaseCheckController {
    @Inject
    private Dao dao;
    @Inject
    private ProposalCaseCheckService proposalCaseCheckService;
    @Inject
    private ProposalCommonService proposalCommonService;
    @At("")
    @Ok("beetl:/platform/proposal/transact/caseCheck.html")
    @RequiresPermissions("proposal.transact.caseCheck")
    public void index(){

    }
    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search){
        return proposalCaseCheckService.pageData(page,search);
    }
    @At
    @POST
    @ViReturn
    @Ok("json:full")
    @RequiresAuthentication
    public Object audit(@Param("audit") ProposalAudit audit,
                        @Param("caseCheckNeedSecondReply") Boolean caseCheckNeedSecondReply,
                        @Param("caseCheckNeedSecondAudit") Boolean caseCheckNeedSecondAudit,
                        @Param("sign") String sign){
        // A signature row is stored only for a non-blank sign, and its id replaces the audit's
        // signId; otherwise the audit keeps whatever signId came bound from the request.
        if (StrUtil.isNotBlank(sign)){
            Sys_signature sysSignature = dao.insert(new Sys_signature(sign));
            String signId = sysSignature.getId();
            audit.setSignId(signId);
        }
        String proposalId = audit.getProposalId();
        // The audit is applied to the full conjoined id list, and both booleans are passed as
        // given, so they are null when the request omits them.
        List<String> conjoinIdList = proposalCommonService.findConjoin(proposalId);
        proposalCaseCheckService.audit(conjoinIdList,audit,caseCheckNeedSecondReply,caseCheckNeedSecondAudit);
        return null;
    }
    @At
    @ViReturn
    @RequiresAuthentication
    public Object doAudit(String[] ids,Boolean flag){
        // Both ids and flag must be non-null, as the array length is read and flag is unboxed to
        // choose the column.
        if (ids.length>0){
            for (String id:ids){
                // flag true sets excellent and false sets publicity, each only ever to true; for
                // example ids [A, B] with flag false run two updates setting publicity on A and on
                // B.
                dao.update(ProposalInfo.class, Chain.make(flag?"excellent":"publicity",true),Cnd.where("id","=",id));
            }
        }
        return null;
    }
}
