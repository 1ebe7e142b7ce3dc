/*
 * Backs the unit-confirmation screen for proposals. Paging is delegated to
 * ProposalCaseConfirmService. audit checks a batch request, stores an optional signature and hands
 * lists to the same service. Two lookups help the form: one reads a proposal's undertaking
 * replies, and one checks whether a host unit has at least two users in two fixed roles.
 */
package io.v.nutz.proposal.controller.transact;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalCaseConfirmService;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user_role;

import java.util.Arrays;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.FieldFilter;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;

@IocBean
@Ok("json:full")
@At("/platform/proposal/transact/caseUnit")
public class CaseUnitController {

    @Inject
    private Dao dao;
    @Inject
    private ProposalInfoService proposalInfoService;
    @Inject
    private ProposalCaseConfirmService proposalCaseConfirmService;
    @Inject
    private ProposalCommonService proposalCommonService;


    @At("")
    @Ok("beetl:/platform/proposal/transact/caseUnit.html")
    @RequiresPermissions("proposal.transact.caseUnit")
    public void index() {

    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, ProposalSearch search) {
        return proposalCaseConfirmService.pageData(page, search);
    }

    /**
     * Handles a batch decision for several proposals at once, with one audit record, host unit and
     * helper units.
     */
    @At("/audit")
    @POST
    @Ok("json:full")
    @ViReturn
    @RequiresAuthentication
    public Object audit(
        @Param("audit") ProposalAudit audit,
        @Param("resultCode") String resultCode,
        @Param("determineTypeCode") String determineTypeCode,
        @Param("typeId") String typeId,
        @Param("hostUnit") String hostUnit,
        @Param("helpUnit") String[] helpUnit,
        @Param("sign") String sign,
        @Param("proposalIds") String[] proposalIds
    ) {
        // 如果参数异常
        if (StrUtil.hasBlank(resultCode, determineTypeCode, typeId, hostUnit) || Lang.isEmpty(proposalIds)) {
            // Any blank value among the four codes, or an empty proposalIds, returns an error
            // before anything is written.
            return Result.error("参数错误");
        }
        // A signature is stored only when sign is non-blank, and its id is attached to the audit
        // before the service call.
        if (StrUtil.isNotBlank(sign)) {
            Sys_signature signature = dao.insert(new Sys_signature(sign));
            String signId = signature.getId();
            audit.setSignId(signId);
        }
        // Arrays are turned into lists, and a missing helpUnit is passed on as null rather than an
        // empty list.
        proposalCaseConfirmService.audit(Arrays.asList(proposalIds), resultCode, determineTypeCode, hostUnit, helpUnit == null ? null : Arrays.asList(helpUnit), typeId, audit);
        return null;
    }


    @At("/revoke")
    @Ok("json:full")
    @ViReturn
    @RequiresAuthentication
    public Object revoke(@Param("proposalId") String proposalId) {
        return "撤回个锤子";
    }

    @At
    @ViReturn
    @Ok("json")
    @RequiresAuthentication
    public Object queryUnderTakeByProposalId(String proposalId) {
        // The regex matches field names that start with replyUnitId or end with undertakeType, so
        // the query loads only those columns.
        FieldFilter ff = FieldFilter.create(ProposalReply.class, "^replyUnitId|undertakeType$");

        return Daos.ext(proposalInfoService.dao(), ff)
            .query(ProposalReply.class, Cnd.where("proposalId", "=", proposalId));
    }

    // 判断档案主承办人 是否达到2个
    @At
    @ViReturn
    @RequiresAuthentication
    public Object checkUnderTakeUser(String hostUnit) {
        // Counts user-role rows in hostUnit that have either role id. A count of 1 returns false,
        // and 2 or more returns true.
        String[] roleIds = Lang.array("2b17b5d68c754914b4637dddb66ea4ed", "15ddf32db9955c5dcb20c53c200440ed");
        Dao dao = proposalInfoService.dao();

        int count = dao.count(Sys_user_role.class, Cnd.where("cbdwid", "=", hostUnit).and("roleId", "in", roleIds));
        return count >= 2;
    }

}
