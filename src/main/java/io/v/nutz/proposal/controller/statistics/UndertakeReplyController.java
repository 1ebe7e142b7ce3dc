/*
 * Computes reply progress per undertaking unit in Java from raw reply rows, rather than in SQL.
 * pageData loads every reply for the meeting's proposals with stateCode 900 and resultCode
 * 'determine' or 'opinion', derives the participating units, and loads their unit rows. For each
 * unit it then groups that unit's replies by proposal, separately for master (type 1) and slave
 * (type 2) undertaking. From these groups it counts proposals, splits them into fully replied and
 * not, and asks the database how many are in ProposalState.FINISH. selectProposalByUnit lists one
 * unit's proposals under the same state and result filter.
 */
package io.v.nutz.proposal.controller.statistics;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.services.ProposalInfoService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.GET;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * 承办的统计信息接口
 *
 */
@IocBean
@Ok("json:full")
@At("/platform/proposal/statistics/undertake/reply")
public class UndertakeReplyController {
	
	@Inject
	private Dao dao;
	@Inject
	private ProposalInfoService proposalInfoService;
	
	@At("")
	@Ok("beetl:/platform/proposal/statistics/UndertakeReply.html")
	@RequiresPermissions("proposal.statistics.undertake.reply")
	public void index() {}
	
	@At
	@ViReturn
	@RequiresAuthentication
	public Object pageData(String meetingId, String undertakeId){
		// The config is read only to derive slaveNeedReply, which decides which units count as
		// participating.
		ProposalConfig proposalConfig = dao.fetchLinks(dao.fetch(ProposalConfig.class), null);
		Sql replySql = Sqls.create("select\n" +
				"    pr.*\n" +
				"from proposal_reply pr\n" +
				"left join proposal_info info on info.id = pr.proposalId\n" +
				"where\n" +
				"    pr.proposalId in (select id from proposal_info where teacherMeetingId = @meetingId )\n" +
				"    AND info.stateCode = 900 and info.resultCode in ('determine','opinion')\n")
				.setParam("meetingId",meetingId);
		List<NutMap> replyList = proposalInfoService.listMap(replySql);
		// Without reply rows there is nothing to count, so an empty list is returned before any
		// unit lookup runs.
		if(Lang.isEmpty(replyList)) {
			return new ArrayList<>();
		}
		boolean slaveNeedReply = proposalConfig.getSlaveUnitConfig() != null && proposalConfig.getSlaveUnitConfig().getIsNeedReply();
		// 参会的承办单位
		List<String> partakeUnitIds = replyList.stream().filter(v -> slaveNeedReply ? Lang.list(1, 2).contains(v.getInt("undertakeType"))
				: v.getInt("undertakeType") == 1 ).map(v -> v.getString("replyUnitId")).distinct().collect(Collectors.toList());
		// A non-blank undertakeId replaces the derived unit list, so that unit is loaded even if
		// the slaveNeedReply filter would have excluded it.
		Sql sql = Sqls.create(
				"""
				select * from proposal_undertake
				where id in (@replyUnitIds)
				""")
				.setParam("replyUnitIds", StrUtil.isBlank(undertakeId) ? partakeUnitIds : new String[]{undertakeId});
		List<NutMap> replyUnitList = proposalInfoService.listMap(sql);
		// Each unit map is enriched in place with the count fields; every unit rescans the whole
		// replyList.
		replyUnitList.forEach(v -> {
			// Example: rows (P1,type 1,replied), (P1,type 1,not replied), (P2,type 1,replied) give
			// {P1:[2 rows], P2:[1 row]}, so masterTotalCount is 2.
			Map<String, List<NutMap>> masterProposalMap = replyList.stream()
					.filter(x-> x.getString("replyUnitId").equals(v.getString("id")) && x.getInt("undertakeType") == 1 )
					.collect(Collectors.groupingBy(x -> x.getString("proposalId")));
			Map<String,List<NutMap>> slaveProposalMap = replyList.stream()
					.filter(x -> x.getString("replyUnitId").equals(v.getString("id")) && x.getInt("undertakeType") == 2)
					.collect(Collectors.groupingBy(x -> x.getString("proposalId")));
			// A proposal where the unit is both master and slave is counted in both maps, and
			// therefore twice in totalCount.
			v.setv("totalCount",masterProposalMap.size() + slaveProposalMap.size());
			v.setv("masterTotalCount",masterProposalMap.size());
			v.setv("slaveTotalCount",slaveProposalMap.size());
			// AtomicInteger is used because lambdas cannot reassign local ints; the forEach runs
			// sequentially.
			AtomicInteger masterHasReplyCount = new AtomicInteger();
			AtomicInteger masterNotReplyCount = new AtomicInteger();
			masterProposalMap.forEach((key,value) -> {
				// A proposal counts as replied only if every one of the unit's rows for it has
				// isReply true; in the example above P1 goes to masterNotReplyCount and P2 to
				// masterHasReplyCount.
				boolean allReply = value.stream().allMatch(a -> a.getBoolean("isReply"));
				if(allReply) {
					masterHasReplyCount.addAndGet(1);
				}else {
					masterNotReplyCount.addAndGet(1);
				}
			});
			v.setv("masterHasReplyCount",masterHasReplyCount.intValue());
			v.setv("masterNotReplyCount",masterNotReplyCount.intValue());
			// This runs one count query per unit for the master proposal ids, matching stateCode
			// against ProposalState.FINISH.
			int masterFinishCount = dao.count(ProposalInfo.class,Cnd.where("id","in",masterProposalMap.keySet()).and("stateCode","=",ProposalState.FINISH));
			v.setv("masterFinishCount",masterFinishCount);
			AtomicInteger slaveHasReplyCount = new AtomicInteger();
			AtomicInteger slaveNotReplyCount = new AtomicInteger();
			// Same tally as the master one, applied to the unit's type 2 proposals.
			slaveProposalMap.forEach((key,value) -> {
				boolean allReply = value.stream().allMatch(a -> a.getBoolean("isReply"));
				if(allReply) {
					slaveHasReplyCount.addAndGet(1);
				}else {
					slaveNotReplyCount.addAndGet(1);
				}
			});
			v.setv("slaveHasReplyCount",slaveHasReplyCount.intValue());
			v.setv("slaveNotReplyCount",slaveNotReplyCount.intValue());
			// This is a second count query per unit, this time for the slave proposal ids.
			int slaveFinishCount = dao.count(ProposalInfo.class,Cnd.where("id","in",slaveProposalMap.keySet()).and("stateCode","=",ProposalState.FINISH));
			v.setv("slaveFinishCount",slaveFinishCount);
		});
		// Sorts descending by totalCount; sorted is stable for this ordered stream, so ties keep
		// the order returned by the unit query.
		return replyUnitList.stream().sorted((a,b) -> b.getInt("totalCount") - a.getInt("totalCount")).collect(Collectors.toList());
	}


	@At
	@GET
	@ViReturn
	@Ok("json:full")
	@RequiresAuthentication
	public Object selectProposalByUnit(@Param("meetingId") String meetingId, @Param("underTakeId") String underTakeId){
		// Same listing as UndertakeController.selectProposalByUnit, except that resultCode
		// 'opinion' is also accepted, which keeps the rows consistent with pageData's filter.
		Sql sql = Sqls.create(
				"""
				SELECT
				    info.id,
				    info.proposalCode,
					info.proposalName,
					u.username,
					state.stateName,
				 	state.stateColor,
				 	type.typeName,
				 	jdh.jdhallname meetingName,
				 	dbt.dbtname delegationName,
				 	manner.`name` mannerName,
				 	result.`name` resultName
				FROM
					proposal_info info
					LEFT JOIN proposal_reply pr ON pr.proposalId = info.id
					LEFT JOIN sys_user u on u.id = info.createUser
					LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
				 	LEFT JOIN proposal_type type ON type.id = info.typeId
				 	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
				 	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
				 	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode
				 	LEFT JOIN sys_dict result ON result.`code` = info.resultCode
				WHERE
					info.teacherMeetingId = @meetingId
					AND pr.replyUnitId = @underTakeId
					AND info.stateCode = 900 and info.resultCode in('determine','opinion')
				GROUP BY info.id
				ORDER BY info.proposalCode
				"""
			);
		sql.setParam("meetingId",meetingId);
		sql.setParam("underTakeId",underTakeId);
		return proposalInfoService.listMap(sql);
	}
}
