/*
 * Holds proposal queries shared by several steps, all run as raw SQL through listMap, which
 * returns rows as NutMaps. findOne builds a detail map with nested seconder and undertaking lists.
 * findConjoin expands a proposal into its merged group from proposal_conjoin, and conJoinInfoList
 * and getUnderTakeByLeaderAndProId both build on that group. doBatchDelete removes proposals
 * together with their dependent rows.
 */
package io.v.nutz.proposal.services;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalBranchLeaderAudit;
import io.v.nutz.proposal.models.ProposalFeedback;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalRelationUndertake;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalReplyForward;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.models.ProposalUnderTakeFirstOpinion;
import io.v.nutz.proposal.models.ProposalUrge;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 提案公共查询
 */
@IocBean
public class ProposalCommonService {

    @Inject
    private Dao dao;

    /**
     * 分管领导角色 id
     */
    private static final String LEADER_ROLE_ID = "153cba3fb88b4c88b7c1002f0eb63749";

    /**
     * The maps callback turns each result row into a NutMap keyed by column label; the list is
     * read back from the sql after execution.
     */
    private List<NutMap> listMap(Sql sql) {
        sql.setCallback(Sqls.callback.maps());
        dao.execute(sql);
        return sql.getList(NutMap.class);
    }

    /**
     * 提案详情：提案及其提案人、状态、类型、会议、代表团、提交方式、立案结果、签名，
     * 附议记录 seconded 与承办单位答复 undertake；没有该提案时为 null
     */
    public Object findOne(String id) {
        // Every join is LEFT, so a proposal still comes back when its user, state, type,
        // dictionary or signature row is absent; those columns are then null.
        Sql sql = Sqls.create("""
                SELECT
                	info.*,
                	su.username,
                	su.loginname,
                	su.unitname,
                	su.unionname,
                	state.stateName,
                	state.stateColor,
                	type.typeName,
                	jdh.jdhallname meetingName,
                	dbt.dbtname delegationName,
                	manner.`name` mannerName,
                	result.`name` resultName,
                	sign.`data` signData
                FROM
                	proposal_info info
                	LEFT JOIN `user` su ON su.id = info.createUser
                	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
                	LEFT JOIN proposal_type type ON type.id = info.typeId
                	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
                	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode
                	LEFT JOIN sys_dict result ON result.`code` = info.resultCode
                	LEFT JOIN sys_signature sign ON sign.id = info.signId
                WHERE info.id = @id
                """).setParam("id", id);
        List<NutMap> list = listMap(sql);
        if (list.isEmpty()) {
            return null;
        }
        // Seconders are ordered by invite time. Replies are ordered by undertakeType, then
        // replyNumber, so type 1 rows come before type 2 and rounds stay in sequence.
        NutMap info = list.get(0);
        info.setv("seconded", listMap(Sqls.create("""
                SELECT ps.*, u.username, u.loginname, u.unitname, sign.`data` signData
                FROM proposal_seconded ps
                	LEFT JOIN `user` u ON u.id = ps.seconderId
                	LEFT JOIN sys_signature sign ON sign.id = ps.seconderSignId
                WHERE ps.proposalId = @id
                ORDER BY ps.inviteTime
                """).setParam("id", id)));
        info.setv("undertake", listMap(Sqls.create("""
                SELECT pr.*, pu.unitName
                FROM proposal_reply pr
                	LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId
                WHERE pr.proposalId = @id
                ORDER BY pr.undertakeType, pr.replyNumber
                """).setParam("id", id)));
        return info;
    }

    /**
     * 与该提案并案的提案 id（proposal_conjoin.proposalIds 为 JSON 数组），第一个总是该提案本身，从不为空
     */
    public List<String> findConjoin(String proposalId) {
        // A LinkedHashSet keeps insertion order and drops repeats, so the proposal itself stays
        // first. For example, for "a" with stored ["b","a","c"], the result is [a,b,c].
        Set<String> ids = new LinkedHashSet<>();
        // sNull turns a null id into a string, so the parameter is always bound.
        ids.add(Strings.sNull(proposalId));
        // JSON_QUOTE makes the id a JSON string so JSON_CONTAINS can match it as an array element.
        // A proposal listed in several conjoin rows gets the union of their arrays.
        Sql sql = Sqls.create("SELECT proposalIds FROM proposal_conjoin WHERE JSON_CONTAINS(proposalIds, JSON_QUOTE(@id))")
                .setParam("id", Strings.sNull(proposalId));
        for (NutMap row : listMap(sql)) {
            if (Strings.isNotBlank(row.getString("proposalIds"))) {
                ids.addAll(Json.fromJsonAsList(String.class, row.getString("proposalIds")));
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * 并案提案（含本提案）的编号、名称、状态与提案人
     */
    public Object conJoinInfoList(String proposalId) {
        // The id list is expanded into the IN clause; findConjoin always returns at least one id,
        // so the list is never empty.
        Sql sql = Sqls.create("""
                SELECT
                	info.id,
                	info.proposalCode,
                	info.proposalName,
                	info.stateCode,
                	state.stateName,
                	su.username
                FROM
                	proposal_info info
                	LEFT JOIN sys_user su ON su.id = info.createUser
                	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
                WHERE info.id IN (@ids)
                ORDER BY info.proposalCode
                """).setParam("ids", findConjoin(proposalId));
        return listMap(sql);
    }

    /**
     * 该提案（及其并案提案）的承办单位中，与 replyUnitId 由同一分管领导负责的单位 id；
     * 第一个总是 replyUnitId 本身，从不为空
     */
    public List<String> getUnderTakeByLeaderAndProId(String replyUnitId, String proposalId) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(Strings.sNull(replyUnitId));
        // The inner query finds every unit linked under the leader role to any user who holds that
        // role for replyUnitId. The outer query keeps those of them that have reply rows on any
        // proposal of the merged group. Example: a leader linked to U1 and U2, with replies from
        // U2 and U3, gives [U1, U2].
        Sql sql = Sqls.create("""
                SELECT DISTINCT pr.replyUnitId
                FROM proposal_reply pr
                WHERE pr.proposalId IN (@ids)
                	AND pr.replyUnitId IN (
                		SELECT same.cbdwid
                		FROM sys_user_role leader
                			JOIN sys_user_role same ON same.userId = leader.userId AND same.roleId = leader.roleId
                		WHERE leader.roleId = @roleId AND leader.cbdwid = @unitId
                	)
                """).setParam("ids", findConjoin(proposalId)).setParam("roleId", LEADER_ROLE_ID).setParam("unitId", Strings.sNull(replyUnitId));
        // Adding to the set keeps replyUnitId first and skips a repeat of it.
        listMap(sql).forEach(v -> ids.add(v.getString("replyUnitId")));
        return new ArrayList<>(ids);
    }

    /**
     * 删除这些提案及其附议、答复、审核、反馈等记录
     */
    public void doBatchDelete(List<String> proposalIds) {
        // Null or empty input returns at once, so no empty IN clause is built.
        if (proposalIds == null || proposalIds.isEmpty()) {
            return;
        }
        Cnd cnd = Cnd.where("proposalId", "in", proposalIds);
        // Dependent tables are cleared before proposal_info; the shared Cnd relies on each of
        // these tables having a proposalId column.
        for (Class<?> cls : new Class<?>[]{ProposalSeconded.class, ProposalReply.class, ProposalReplyForward.class, ProposalAudit.class,
                ProposalFeedback.class, ProposalBranchLeaderAudit.class, ProposalRelationUndertake.class,
                ProposalUnderTakeFirstOpinion.class, ProposalUrge.class}) {
            dao.clear(cls, cnd);
        }
        dao.clear(ProposalInfo.class, Cnd.where("id", "in", proposalIds));
    }
}
