/*
 * Lets a senior user redo the case decision on proposals whose stateCode lies strictly between
 * CASE and FEEDBACKSCORE. doEdit stamps the posted ProposalAudit with the current time and with
 * the logged-in user's fields read from Shiro. It then passes the id list from findConjoin to
 * ProposalCaseService, first to edit and then to audit, along with the new result code, determine
 * type, host unit and help units.
 */
package io.v.nutz.proposal.controller.senior;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalCaseService;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Dao;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/proposal/senior/modify/ResultCode")
public class ModifyResultCodeController {


    @Inject
    private ProposalInfoService proposalInfoService;

    @Inject
    private ProposalProcessService proposalProcessService;


    @Inject
    private ProposalCommonService proposalCommonService;

    @Inject
    private ProposalCaseService proposalCaseService;

    @Inject
    private Dao dao;

    @At("")
    @Ok("beetl:/platform/proposal/senior/modifyResultCode.html")
    @RequiresPermissions("proposal.senior.ResultCode")
    public void index() {
    }


    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        CndPlus cnd = CndPlus.create();
        // Both bounds are exclusive, so proposals exactly at CASE or at FEEDBACKSCORE are not part
        // of this condition.
        cnd.and("info.stateCode", ">", ProposalState.CASE);
        cnd.and("info.stateCode", "<", ProposalState.FEEDBACKSCORE);
        return proposalInfoService.pageData(page, search, cnd);
    }

    /**
     * The txREAD_COMMITTED interceptor wraps the whole method, so the edit and audit calls for
     * every listed proposal commit or roll back together.
     */
    @At
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresPermissions("proposal.senior.ResultCode")
    public Object doEdit(String id, String resultCode, String determineTypeCode, String hostUnit, String[] helpUnits, ProposalAudit audit) {
        // 提案交办审核信息
        audit.setAuditTime(DateUtil.getDateTime());
        // The principal's id, loginname and username are copied onto the audit, so the record
        // names the user who made the change.
        audit.setUserId((String) ShiroUtil.getPrincipalProperty("id"));
        audit.setLoginName((String) ShiroUtil.getPrincipalProperty("loginname"));
        audit.setUsername((String) ShiroUtil.getPrincipalProperty("username"));
        audit.setProposalId(id);
        List<String> conjoinList = proposalCommonService.findConjoin(id);
        // edit receives the full list from findConjoin before audit writes the new decision for
        // that same list.
        proposalCaseService.edit(conjoinList);
        // A request without helpUnits gives an empty list rather than null, so audit always
        // receives a list.
        List<String> helpUnitList = helpUnits == null ? List.of() : Arrays.asList(helpUnits);
        proposalCaseService.audit(conjoinList,resultCode, determineTypeCode, hostUnit, helpUnitList, null, audit, "many");

        return null;
    }

}
