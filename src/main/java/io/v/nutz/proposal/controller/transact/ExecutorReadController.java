/*
 * Backs the executor-read stage, which is also mapped under a second path. It lists proposals,
 * applies one audit to a batch of them and revokes a proposal. pageData's filter depends on
 * whether EXECUTORREAD is a node in the configured process. When it is, the filter uses stateCode
 * relative to that stage. When it is not, the filter takes proposals past CASE and uses the
 * presence of executorOpinion to separate handled from pending. audit stores an optional signature
 * and packs two codes into the audit's other field before ProposalExecutorReadService applies it
 * to every given id.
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
import io.v.nutz.proposal.services.ProposalExecutorReadService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.sys.models.User;

import java.util.Arrays;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

@IocBean
@At({"/platform/proposal/transact/executorRead", "/platform/proposal/transact/zhiweihui"})
@Ok("json:full")
public class ExecutorReadController {

    @Inject
    private ProposalInfoService proposalInfoService;

    @Inject
    private ProposalProcessService proposalProcessService;

    @Inject
    private ProposalCommonService proposalCommonService;

    @Inject
    private ProposalExecutorReadService proposalExecutorReadService;

    @Inject
    private Dao dao;

    @At("")
    @Ok("beetl:/platform/proposal/transact/executorRead.html")
    @RequiresAuthentication
    public void index() {

    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        CndPlus cnd = CndPlus.create();
        // The answer decides whether progress is read from the state code or from the executor
        // opinion.
        boolean isNode = proposalProcessService.isNode(ProposalState.EXECUTORREAD);
        if (isNode) {
            // "" lists everything, "true" lists handled proposals and "false" lists pending ones.
            // Any other value adds no state condition.
            switch (search.getIsAudit()) {
                case "":
                    cnd.and("info.stateCode", ">=", ProposalState.EXECUTORREAD);
                    break;
                case "true":
                    cnd.and("info.stateCode", ">", ProposalState.EXECUTORREAD);
                    break;
                case "false":
                    cnd.and("info.stateCode", "=", ProposalState.EXECUTORREAD);
                    break;
            }
        } else {
            switch (search.getIsAudit()) {
                case "":
                    cnd.and("info.stateCode", ">", ProposalState.CASE);
                    break;
                case "true":
                    // Without the node, a recorded executor opinion is what marks a proposal as
                    // handled.
                    cnd.and("info.executorOpinion", "IS NOT", null).and("info.stateCode", ">", ProposalState.CASE);
                    break;
                case "false":
                    cnd.and("info.executorOpinion", "IS", null).and("info.stateCode", ">", ProposalState.CASE);
                    break;
            }
        }
        cnd.andEX("info.resultCode", "=", search.getResultCode());
        // The ascending code order is set before sortAndSearch applies the page's own sorting and
        // search terms.
        cnd.asc("info.proposalCode");
        proposalInfoService.sortAndSearch(cnd, page, search);
        return proposalInfoService.pageData(page, search, cnd);
    }

    @At
    @POST
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresAuthentication
    public Object audit(@Param("sign") String sign, @Param("audit") ProposalAudit audit, @Param("proposalIds") String[] proposalIds, @Param("determineTypeCode") String determineTypeCode) {
        // The signature is inserted first so its generated id can be attached to the audit. A
        // blank sign leaves signId untouched.
        if (StrUtil.isNotBlank(sign)) {
            String signId = dao.insert(new Sys_signature(sign)).getId();
            audit.setSignId(signId);
        }
        // other arrives holding the result code and is replaced by JSON carrying both codes, for
        // example {"resultCode":"x","determineCode":"y"}.
        NutMap auditOther = NutMap.NEW().addv("resultCode", audit.getOther()).addv("determineCode", determineTypeCode);
        audit.setOther(Json.toJson(auditOther));
        proposalExecutorReadService.audit(audit, Arrays.asList(proposalIds));
        return null;
    }

    @At
    @ViReturn
    @POST
    @RequiresAuthentication
    public Object rollback(@Param("proposalId") String proposalId) {
        // The service performs the revoke, and this method only reports success.
        proposalExecutorReadService.revoke(proposalId);
        return Result.success().addMsg("撤回成功!");
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doSend(String meetingId) {
        Trans.exec(()->{
            Sys_user_role sysUserRole = dao.fetch(Sys_user_role.class, Cnd.where("roleid", "=", "9198553383294ba7ba3f27be184d15fc").and("jdhid", "=", meetingId));
            User user = dao.fetch(User.class, Cnd.where("id", "=", sysUserRole.getUserId()));
        });
        return null;
    }
}
