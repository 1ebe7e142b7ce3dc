/*
 * Serves the undertaking-unit statistics page and two JSON endpoints that summarise how units
 * handled proposals for one meeting. pageData first reads the single proposal config to decide
 * whether secondary (undertakeType 2) replies count. It then reads the enabled feedback dictionary
 * codes to decide whether an extra satisfaction column is needed. With those it fills the template
 * variables and parameters of one grouped SQL statement, giving one row per reply unit.
 * selectProposalByUnit lists the proposals behind one unit's row. Both queries keep only proposals
 * with stateCode 900 and resultCode 'determine'.
 */
package io.v.nutz.proposal.controller.statistics;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.sys.models.Sys_dict;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.GET;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * 承办情况统计接口
 *
 */
@IocBean
@Ok("json:full")
@At("/platform/proposal/statistics/undertake")
public class UndertakeController {
	
	/**
	 * Injected by Nutz IoC and used only in pageData to read the config and dictionary rows; the
	 * statistics SQL itself runs through proposalInfoService.listMap.
	 */
	@Inject
	private Dao dao;
	@Inject
	private ProposalInfoService proposalInfoService;
	
	/**
	 * The empty path maps the controller root to the Beetl page, which needs the named permission,
	 * while the data endpoints below only need a logged-in user.
	 */
	@At("")
	@Ok("beetl:/platform/proposal/statistics/undertake.html")
	@RequiresPermissions("proposal.statistics.undertake")
	public void index() {}
	
	/**
	 * undertakeId is optional; when it is blank, rows for every unit with matching replies are
	 * returned, grouped by pr.replyUnitId.
	 */
	@At
	@ViReturn
	@RequiresAuthentication
	public Object pageData(String meetingId, String undertakeId){
		// fetch with no condition takes one ProposalConfig row, and fetchLinks with a null pattern
		// loads its linked objects so that getSlaveUnitConfig can be read.
		ProposalConfig proposalConfig = dao.fetchLinks(dao.fetch(ProposalConfig.class), null);
		// True only when a slave config exists and its isNeedReply is set; for example, with no
		// slave config the undertakeType list bound later is just {1}.
		boolean slaveNeedReply = proposalConfig.getSlaveUnitConfig() != null && proposalConfig.getSlaveUnitConfig().getIsNeedReply();
		// 查询反馈评价的字典
		Sys_dict parentDict = dao.fetch(Sys_dict.class,Cnd.where("code","=","proposal_feedback"));
		// Only child codes with disabled = 0 are kept, so a disabled BasicallySatisfied code
		// removes that column from the result.
		List<Sys_dict> childrenDicts = dao.query(Sys_dict.class,Cnd.where("parentId","=",parentDict.getId()).and("disabled", "=", 0));
		List<String> childrenDictCodes = childrenDicts.stream().map(v -> v.getCode()).collect(Collectors.toList());
		// 承办单位提办情况统计表
		Sql replySql = Sqls.create(
				"""
				SELECT
				    pu.id,
					pu.unitName,
					count(DISTINCT(pr.proposalId)) totalCount,
					count(DISTINCT case when pr.undertakeType = 1 then pr.proposalId end ) masterCount,
					count(DISTINCT case when pr.undertakeType = 2 then pr.proposalId end ) slaveCount,
					count(DISTINCT case when pf.feedbackCode = 'satisfied' $maxFeedBackNumSql then pf.proposalId end ) satisfiedCount,
					count(DISTINCT case when pf.feedbackCode = 'QuiteSatisfied' $maxFeedBackNumSql then pf.proposalId end ) quiteSatisfiedCount,
					count(DISTINCT case when pf.feedbackCode = 'NotSatisfied' $maxFeedBackNumSql then pf.proposalId end ) notSatisfiedCount
					$basicSatisfiedSql
				FROM
					proposal_reply pr
					LEFT JOIN proposal_undertake pu on pu.id = pr.replyUnitId
					LEFT JOIN proposal_feedback pf on pf.proposalId = pr.proposalId
					LEFT JOIN proposal_info info on info.id = pr.proposalId
				WHERE
				    $underTakeCnd
					pr.proposalId IN (SELECT id FROM proposal_info WHERE teacherMeetingId = @meetingId)
					AND pr.undertakeType in (@undertakeType)
					AND info.stateCode = 900 AND info.resultCode = 'determine'
					group by pr.replyUnitId
				""");
		// The else branch sets the variable to an empty string so the $basicSatisfiedSql slot
		// always has a value; the added column starts with a comma so it follows
		// notSatisfiedCount.
		if(childrenDictCodes.contains("BasicallySatisfied")) {
			replySql.setVar("basicSatisfiedSql",",count(DISTINCT case when pf.feedbackCode = 'BasicallySatisfied' and pf.feedbackNumber = (select max(feedbackNumber)\n" +
					"from proposal_feedback where proposalId = pr.proposalId) then pf.proposalId end ) basicallySatisfiedCount");
		}else {
			replySql.setVar("basicSatisfiedSql","");
		}
		//获取最大的反馈条件sql
		replySql.setVar("maxFeedBackNumSql","and pf.feedbackNumber = (select max(feedbackNumber)\n" +
				"	from proposal_feedback where proposalId = pr.proposalId)\n");
		// This is text substitution rather than a bound parameter, so the value is passed through
		// Sqls.escapeSqlFieldValue; the trailing AND joins it to the proposalId condition that
		// follows.
		if(StrUtil.isNotBlank(undertakeId)) {
			replySql.setVar("underTakeCnd","pr.replyUnitId='%s' AND".formatted(Sqls.escapeSqlFieldValue(undertakeId)));
		}
		replySql.setParam("meetingId",meetingId);
		// The array is bound to the IN list, e.g. {1,2} gives undertakeType in (1,2), so slave
		// replies are counted only when slaveNeedReply is true.
		replySql.setParam("undertakeType",slaveNeedReply ? new Integer[]{1,2} : new Integer[]{1});
		return proposalInfoService.listMap(replySql);
	}
	
	/**
	 * Drill-down for one unit, matching a row of pageData; GROUP BY info.id collapses the
	 * duplicates that the reply join produces when a unit has several reply rows for one proposal.
	 */
	@At
	@GET
	@ViReturn
	@Ok("json:full")
	@RequiresAuthentication
	public Object selectProposalByUnit(@Param("meetingId") String meetingId, @Param("underTakeId") String underTakeId){
		// 与 pageData 相同：协办单位无需答复时只列主办的提案
		ProposalConfig proposalConfig = dao.fetchLinks(dao.fetch(ProposalConfig.class), null);
		boolean slaveNeedReply = proposalConfig.getSlaveUnitConfig() != null && proposalConfig.getSlaveUnitConfig().getIsNeedReply();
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
					AND pr.undertakeType in (@undertakeType)
					AND info.stateCode = 900 and info.resultCode = 'determine'
				GROUP BY info.id
				ORDER BY info.proposalCode
				"""
			);
		sql.setParam("meetingId",meetingId);
		sql.setParam("underTakeId",underTakeId);
		sql.setParam("undertakeType",slaveNeedReply ? new Integer[]{1,2} : new Integer[]{1});
		return proposalInfoService.listMap(sql);
	}
	
}
