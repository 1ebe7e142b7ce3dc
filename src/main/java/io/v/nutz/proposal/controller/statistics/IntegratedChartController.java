/*
 * Supplies chart data for the integrated overview page. For one meeting it counts proposals by
 * latest feedback, by result, by type and by enabled state. Each method builds one aggregate query
 * with @meetingId bound as a value and hands it to ProposalInfoService.listMap. The feedback and
 * result charts take their categories from the sys_dict children of a parent code, so a category
 * with no proposals still appears with a count of 0.
 */
package io.v.nutz.proposal.controller.statistics;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.proposal.services.ProposalInfoService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 综合管理概览
 */
@IocBean
@Ok("json:full")
@At({"/platform/proposal/statistics/chart"})
public class IntegratedChartController {

	@Inject private Vi vi;
	@Inject private ProposalInfoService proposalInfoService;

	@At("")
	@Ok("beetl:/platform/proposal/statistics/chart.html")
	@RequiresPermissions("proposal.statistics.chart")
	public void index() {
		
	}

	@At
	@ViReturn
	@RequiresAuthentication
	public Object satisfiedData(String meetingId) {

		// Only the feedback with the highest feedbackNumber per proposal is matched, so a proposal
		// answered several times counts once, under its latest feedback code. Proposals with no
		// feedback are not counted.
		Sql sql = Sqls.create("SELECT\n" +
				"\tdict.`name`,\n" +
				"\t(SELECT COUNT(1) FROM proposal_info info LEFT JOIN proposal_feedback pf ON pf.proposalId = info.id WHERE info.teacherMeetingId = @meetingId AND pf.feedbackCode = dict.`code` AND pf.feedbackNumber = (SELECT MAX(feedbackNumber) FROM proposal_feedback WHERE proposalId = info.id)) num\n" +
				"FROM\n" +
				"\tsys_dict dict\n" +
				"WHERE\n" +
				"\tdict.parentId = (SELECT id FROM sys_dict dict WHERE dict.`code` = 'proposal_feedback')\n").setParam("meetingId",meetingId);
		return proposalInfoService.listMap(sql);

	}
	@At
	@ViReturn
	@RequiresAuthentication
	public Object resultData(String meetingId) {

		// Each result code gets two rows. The first is its raw count, labelled 数量. The second is
		// its share of the meeting's proposals, truncated to two decimals and suffixed with %,
		// labelled 百分比. Example: 3 of 8 gives truncate(37.5, 2) = 37.50, shown as 37.50%. When the
		// meeting has no proposals the divisor is 0, which MySQL turns into NULL, so that
		// percentage is NULL.
		Sql sql = Sqls.create("SELECT\n" +
				"\tdict.`name`,\n" +
				"\t( SELECT COUNT( 1 ) FROM proposal_info info WHERE info.teacherMeetingId = @meetingId  AND info.resultCode = dict.`code` ) num ,'数量' type\n" +
				"FROM\n" +
				"\tsys_dict dict\n" +
				"WHERE\n" +
				"\tdict.parentId = (SELECT id FROM sys_dict dict WHERE dict.`code` = 'proposal_result')\n" +
				"UNION ALL\n" +
				"SELECT\n" +
				"\tdict.`name`,\n" +
				"\tconcat(truncate(((SELECT COUNT( 1 ) FROM proposal_info info WHERE info.teacherMeetingId = @meetingId  AND info.resultCode = dict.`code` )/( SELECT COUNT( 1 ) FROM proposal_info info WHERE info.teacherMeetingId = @meetingId)) * 100,2),'%') num, '百分比' type\n" +
				"FROM\n" +
				"\tsys_dict dict\n" +
				"WHERE\n" +
				"\tdict.parentId = (SELECT id FROM sys_dict dict WHERE dict.`code` = 'proposal_result')\n" +
				"").setParam("meetingId",meetingId);
		return proposalInfoService.listMap(sql);

	}

	@At
	@ViReturn
	@RequiresAuthentication
	public Object typeData(String meetingId) {

		// Every proposal type appears, with 0 when the meeting has none, in typeCode order. A null
		// meetingId makes the equality never true, so all counts are 0.
		Sql sql = Sqls.create("SELECT\n" +
				"\tpt.typeName,\n" +
				"\t(SELECT COUNT(1) FROM proposal_info info WHERE info.typeId = pt.id AND info.teacherMeetingId = @meetingId) num\n" +
				"FROM\n" +
				"\tproposal_type pt\n" +
				"\tORDER BY pt.typeCode\n").setParam("meetingId",meetingId);
		return proposalInfoService.listMap(sql);

	}

	@At
	@ViReturn
	@RequiresAuthentication
	public Object stateData(String meetingId) {

		// Disabled states are left out; proposals are matched by exact stateCode and the rows are
		// ordered by stateCode.
		Sql sql = Sqls.create("SELECT\n" +
				"\tps.stateName,\n" +
				"\t(SELECT COUNT(1) FROM proposal_info info WHERE info.stateCode = ps.stateCode AND info.teacherMeetingId = @meetingId) num\n" +
				"FROM\n" +
				"\tproposal_state ps\n" +
				"WHERE\n" +
				"\tps.isEnable IS TRUE\n" +
				"ORDER BY\n" +
				"\tps.stateCode\n" +
				"").setParam("meetingId",meetingId);
		return proposalInfoService.listMap(sql);

	}

}
