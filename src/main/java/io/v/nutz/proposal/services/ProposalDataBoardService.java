/*
 * Feeds the data board over submitted proposals. pageData turns a stage type into extra conditions
 * and hands them to the shared proposal page query. numData counts proposals per stage in one
 * aggregate row, for one meeting or for all meetings. listMap passes chart SQL straight through to
 * ProposalInfoService.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalSearch;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

import java.util.List;

/**
 * 数据看板：已提交提案（stateCode > UNSUBMIT）的列表与各阶段数量。
 * 阶段 type：case 待立案审核（stateCode <= CASE），determine 确定立案，opinion 作为意见，notGive 不予立案，空为全部
 */
@IocBean
public class ProposalDataBoardService {

    @Inject
    private ProposalInfoService proposalInfoService;

    /**
     * 已提交提案分页，type 为阶段（见类注释）；会议等检索条件取自 search
     */
    public Object pageData(PageForm page, ProposalSearch search, String type) {
        Cnd cnd = Cnd.NEW();
        // Every board query starts above UNSUBMIT, so unsubmitted proposals are never listed.
        cnd.and("info.stateCode", ">", ProposalState.UNSUBMIT);
        if ("case".equals(type)) {
            cnd.and("info.stateCode", "<=", ProposalState.CASE);
        } else {
            // andEX skips the condition when type is null or empty, so "" lists all submitted
            // proposals; any other value must equal resultCode, for example "opinion".
            cnd.andEX("info.resultCode", "=", type);
        }
        return proposalInfoService.pageData(page, search, cnd);
    }

    /**
     * 一次会议（为空时全部会议）已提交提案的数量：total 合计，caseCount 待立案审核，determine、opinion、notGive 各立案结果
     */
    public Object numData(String meetingId) {
        // COUNT over a CASE counts only rows where the CASE yields 1, because unmatched rows give
        // NULL. For example, proposals with results determine, opinion and null give total 3,
        // determine 1, opinion 1 and notGive 0.
        Sql sql = Sqls.create("""
                SELECT
                	COUNT(1) total,
                	COUNT(CASE WHEN info.stateCode <= @case THEN 1 END) caseCount,
                	COUNT(CASE WHEN info.resultCode = 'determine' THEN 1 END) determine,
                	COUNT(CASE WHEN info.resultCode = 'opinion' THEN 1 END) opinion,
                	COUNT(CASE WHEN info.resultCode = 'notGive' THEN 1 END) notGive
                FROM
                	proposal_info info
                $condition
                """);
        sql.setParam("case", ProposalState.CASE);
        // andEX drops the meeting filter when meetingId is empty, which gives totals across all
        // meetings.
        sql.setCondition(Cnd.where("info.stateCode", ">", ProposalState.UNSUBMIT).andEX("info.teacherMeetingId", "=", meetingId));
        return proposalInfoService.fetch(sql);
    }

    /**
     * 执行看板图表等统计 SQL，返回全部行
     */
    public List<NutMap> listMap(Sql sql) {
        return proposalInfoService.listMap(sql);
    }
}
