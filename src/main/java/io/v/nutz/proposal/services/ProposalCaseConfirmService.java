/*
 * Serves the step that confirms undertaking units. Listing uses the shared stage query for
 * CASEUNIT. audit reuses ProposalCaseService.file with the CASEUNIT state and the caseUnitAuditId
 * field, with clearUnits set so the units chosen earlier are removed before the confirmed ones are
 * assigned.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalSearch;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

import java.util.List;

/**
 * 确认承办单位
 */
@IocBean
public class ProposalCaseConfirmService {

    @Inject
    private ProposalInfoService proposalInfoService;
    @Inject
    private ProposalCaseService proposalCaseService;

    /**
     * 确认承办单位列表：isAudit 为 "false" 待确认，"true" 已确认，空为全部
     */
    public Object pageData(PageForm page, ProposalSearch search) {
        return proposalInfoService.stagePageData(page, search, ProposalState.CASEUNIT);
    }

    /**
     * 确认（或改定）承办单位：每件提案记一条意见写入 caseUnitAuditId，改写结果、样式、类别（给了才写）和主办单位，
     * 按确认的单位重建答复记录并进入下一环节；不予立案时去掉承办单位并办结
     */
    public void audit(List<String> ids, String resultCode, String determineTypeCode, String hostUnit,
                      List<String> helpUnit, String typeId, ProposalAudit audit) {
        // Passing true for clearUnits is what makes this a replacement of units; the case review
        // passes false and only adds units.
        proposalCaseService.file(ids, resultCode, determineTypeCode, hostUnit, helpUnit, typeId, audit, ProposalState.CASEUNIT, "caseUnitAuditId", true);
    }
}
