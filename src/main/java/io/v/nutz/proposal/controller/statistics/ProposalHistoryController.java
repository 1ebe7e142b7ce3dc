/*
 * Serves the proposal history statistics page and its paged JSON list. pageData builds one Nutz
 * Cnd step by step: exact filters, an undertaking-unit group, an organisation limit, list filters,
 * the service's sort and search, then a keyword group over allowed columns. The finished condition
 * fills $condition in a fixed join query, and the service pages the rows. Two URL paths and either
 * of two permissions lead to the same code.
 */
package io.v.nutz.proposal.controller.statistics;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.util.ShiroUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At({"/platform/proposal/statistics/history", "/platform/proposal/statistics/mySearch" })
public class ProposalHistoryController {

	/** 页面提供的关键字查询字段 */
	private static final List<String> SEARCH_NAMES = List.of("info.proposalName", "info.brief", "info.measures", "su.username", "zbpr.replyContent");

	@Inject
	private Vi vi;
	@Inject
	private ProposalInfoService proposalInfoService;

	// Empty handler that only renders the Beetl template; holding either permission is enough to
	// open it.
	@At("")
	@Ok("beetl:/platform/proposal/statistics/history.html")
	@RequiresPermissions(value = { "proposal.statistics.history", "proposal.statistics.mySearch" }, logical = Logical.OR)
	public void index() {
	}

	/**
	 * 获取列表json
	 *
	 * @param page
	 * @param search
	 * @return
	 */
	@At
	@ViReturn
	@Ok("json:full")
	@RequiresAuthentication
	public Object pageData(PageForm page, ProposalSearch search,String stateCode,String delegationName,String underTakeId,String[] proposalTypes,String[] proposalResult,String[] meetingIds, String[] searchNames, String[] determineTypeOptions) {
		Cnd cnd = Cnd.NEW();
		// The zbpr joins take the main undertaker's reply (undertakeType 1) and the xbpr joins
		// take the assisting one (type 2); setCondition later puts the WHERE and GROUP BY parts
		// where $condition stands.
		Sql sql= Sqls.create(" SELECT\n" +
				" 	info.*,\n" +
				" 	su.username,\n" +
				" 	su.loginname,\n" +
				" 	state.stateName,\n" +
				" 	state.stateColor,\n" +
				" 	type.typeName,\n" +
				" 	jdh.jdhallname meetingName,\n" +
				" 	dbt.dbtname delegationName,\n" +
				" 	manner.`name` mannerName,\n" +
				" 	result.`name` resultName,\n" +
				" 	zbpu.unitName as pruMaster,\n" +
				"  	zbpu.unitCode as pruMasterCode,\n" +
				"  	xbpu.unitName as pruSlave\n" +
				" FROM\n" +
				" 	proposal_info info\n" +
				" 	LEFT JOIN sys_user su ON su.id = info.createUser\n" +
				" 	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
				" 	LEFT JOIN proposal_type type ON type.id = info.typeId\n" +
				" 	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
				" 	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
				" 	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
				" 	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
				" 	LEFT JOIN proposal_reply zbpr ON zbpr.proposalId = info.id \n" +
				"  	AND zbpr.undertakeType = 1\n" +
				"  	LEFT JOIN proposal_undertake zbpu ON zbpu.id = zbpr.replyUnitId\n" +
				"  	LEFT JOIN proposal_reply xbpr ON xbpr.proposalId = info.id \n" +
				"  	AND xbpr.undertakeType = 2\n" +
				"  	LEFT JOIN proposal_undertake xbpu ON xbpu.id = xbpr.replyUnitId \n" +
				"	$condition\n" );

		// Nutz andEX drops a condition whose value is null or empty, so an omitted stateCode or
		// delegationName filters nothing.
		cnd.andEX("info.stateCode","=",stateCode);
		cnd.andEX("dbt.dbtname","=",delegationName);
		// A unit matches whether it is the main or the assisting undertaker; the OR group is ANDed
		// in as one unit, so it cannot widen the other filters.
		if(StrUtil.isNotBlank(underTakeId)){
			SqlExpressionGroup seg = new SqlExpressionGroup();
			seg.and("zbpr.replyUnitId","=",underTakeId);
			seg.or("xbpr.replyUnitId","=",underTakeId);
			cnd.and(seg);
		}

		//仅有H04角色的用户按可管理的组织机构过滤
		if (!ShiroUtil.hasAnyRoles("sysadmin","A06","tamange","jdhdbt01","H01") && ShiroUtil.hasRole("H04")) {
			// Applies only when the user has H04 and none of the listed wider roles; vi supplies
			// the units that user may manage.
			cnd.and("su.unionid", " in ", vi.getMangeUnionStr());
		}

		if (proposalTypes != null && proposalTypes.length>0) {
			cnd.and("info.typeId", "in", proposalTypes);
		}

		if(proposalResult != null && proposalResult.length>0){
			cnd.and("info.resultCode", "in", proposalResult);
			// determineTypeOptions is read only when "determine" is among the chosen results;
			// otherwise it is ignored.
			if(ArrayUtil.contains(proposalResult, "determine")){
				if(determineTypeOptions != null && determineTypeOptions.length>0){
					cnd.and("info.determineTypeCode", "in", determineTypeOptions);
				}
			}
		}

		if (meetingIds != null && meetingIds.length>0) {
			cnd.and("info.teacherMeetingId", "in", meetingIds);
		}

		//排序及搜索处理
		proposalInfoService.sortAndSearch(cnd, page,search);
		//关键字查询增加，只查页面提供的字段
		searchNames = searchNames == null ? null : Arrays.stream(searchNames).filter(SEARCH_NAMES::contains).toArray(String[]::new);
		// searchNames now holds only entries of SEARCH_NAMES, so an unlisted name is dropped, and
		// an array left empty skips this block. Example: keyword "road  bridge" with info.brief
		// and su.username gives the columns info.brief, su.username and su.loginname and the
		// keywords road and bridge, so six LIKE terms joined by OR are ANDed in as one group.
		if (Lang.isNotEmpty(searchNames) && StrUtil.isNotBlank(page.getSearchKeyword())) {
			SqlExpressionGroup seg = new SqlExpressionGroup();
			String[] keywords = page.getSearchKeyword().trim().split("\\s+");
			// Choosing reply content also searches the assisting reply, and choosing user name
			// also searches the login name.
			if(ArrayUtil.contains(searchNames, "zbpr.replyContent")){
				searchNames = ArrayUtil.append(searchNames,"xbpr.replyContent");
			}
			if(ArrayUtil.contains(searchNames, "su.username")){
				searchNames = ArrayUtil.append(searchNames,"su.loginname");
			}
			for (String searchName : searchNames) {
				for (String keyword : keywords) {
					seg.orLike(searchName, keyword);
				}
			}
			cnd.and(seg);
		}

		// The reply joins can give several rows per proposal; grouping on info.id keeps one row
		// each.
		cnd.groupBy("info.id");
		sql.setCondition(cnd);
		return proposalInfoService.listPageMap(page.getPageNumber(), page.getPageSize() , sql);
	}

}
