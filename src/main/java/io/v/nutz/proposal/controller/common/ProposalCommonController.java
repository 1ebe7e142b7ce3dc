/*
 * Serves read-only lookup endpoints for the proposal module under /platform/proposal/common. Each
 * endpoint needs an authenticated Shiro session and returns JSON. Most handlers either query
 * entities through the Nutz Dao with a Cnd condition, or run hand-written SQL with @-named
 * parameters through a service's listMap or list, so results come back as entities or as NutMap
 * rows. Several handlers branch on the caller's roles: holders of the listed roles see every
 * meeting or delegation, while others see only rows tied to the user id in the Shiro principal.
 * Process-node questions go to ProposalProcessService, and state-code lists go to
 * ProposalInfoService.
 */
package io.v.nutz.proposal.controller.common;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.jdh.model.zzjg.Jdh_dbt;
import io.v.nutz.jdh.model.zzjg.Jdh_zmwyh;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalState;
import io.v.nutz.proposal.models.ProposalType;
import io.v.nutz.proposal.models.ProposalUndertake;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.proposal.services.ProposalReplyService;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_dict;
import io.v.nutz.sys.services.SysDictService;
import io.v.nutz.util.ShiroUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.GET;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * @name 议案通用接口
 */
@At("/platform/proposal/common")
@Ok("json:full")
@IocBean
public class ProposalCommonController {
    /**
     * Used directly for fetchLinks and for the raw query in findConjoinProposal; other handlers
     * reach the database through baseService.dao() or a service's own dao.
     */
    @Inject
    private Dao dao;
    @Inject
    private BaseService baseService;
    @Inject
    private SysDictService sysDictService;
    @Inject
    private ProposalInfoService proposalInfoService;
    @Inject
    private ProposalReplyService replyService;
    @Inject
    private ProposalProcessService proposalProcessService;
    /**
     * Named IoC bean for ProposalReply, used by the audit-record helpers through listMap; it is
     * separate from the typed replyService field above.
     */
    @Inject("ProposalReply")
    private ViService<ProposalReply> proposalReplyService;
    /**
     * Named bean that getFeedback uses to turn unsatisfied-unit ids into ProposalUndertake
     * entities.
     */
    @Inject("ProposalUndertake")
    private ViService<ProposalUndertake> proposalUndertakeService;
    @Inject
    private ProposalCommonService proposalCommonService;

    /**
     * @name 获取字典编码下的启用子项
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getDictByCode(String code) {
        // Finds the parent dictionary entry by its code; the child entries point to it through
        // parentId.
        Sys_dict sysDict = sysDictService.fetch(Cnd.where("code", "=", code));
        // An unknown code yields an empty list rather than null, so callers can always iterate the
        // result.
        if (sysDict == null) return new ArrayList<>();
        // Returns only children that are not disabled, sorted by location; Strings.sNull guards
        // the parent id against null before it goes into the condition.
        return sysDictService.query(Cnd.where("parentId", "=", Strings.sNull(sysDict.getId())).and("disabled", "=", false).asc("location"));
    }


    /**
     * @name 获取提案类型
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getProposalType() {
        return baseService.dao().query(ProposalType.class, Cnd.orderBy().asc("typeCode"));
    }

    /**
     * @name 获取提案状态
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getProposalState(Integer stateCode) {
        CndPlus cnd = CndPlus.create();
        cnd.andExcludeEmpty("stateCode", "=", stateCode);
        cnd.asc("stateCode");
        return baseService.dao().query(ProposalState.class, cnd);
    }

    /**
     * @name 获取开放状态
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getOpenProposalState() {
        CndPlus cnd = CndPlus.create();
        cnd.and("isEnable", "=", true);
        cnd.asc("stateCode");
        return baseService.dao().query(ProposalState.class, cnd);
    }

    /**
     * @name 获取对应委员的代表团
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getDelegationId(String meetingId) {
        // Matches the meeting id against jdhid and the logged-in user's principal id against dbid;
        // if several rows match, only the first is returned, and no match yields null.
        List<Jdh_db> dbs = baseService.dao().query(Jdh_db.class, Cnd.where("jdhid", "=", meetingId).and("dbid", "=", ShiroUtil.getPrincipalProperty("id")));
        return dbs.isEmpty() ? null : dbs.get(0);
    }

    /**
     * @name 获取提案系统配置
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getProposalConfig() {
        // Fetches a ProposalConfig row with no condition, so whichever row the database returns
        // first is used, then loads its linked fields with fetchLinks.
        return dao.fetchLinks(dao.fetch(ProposalConfig.class), null);
    }

    /**
     * @name 获取提案承办单位
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getProposalUndertake() {
        // Returns only enabled units, ordered by unitCode.
        return baseService.dao()
                .query(ProposalUndertake.class, Cnd.where("isEnable", "=", true).desc("isEnable")
                        .asc("unitCode"));
    }

    /**
     * @name 获取所有提案承办单位
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getAllProposalUndertake() {
        // Includes disabled units; sorting isEnable descending puts enabled units before disabled
        // ones, then orders by unitCode within each group.
        return baseService.dao().query(ProposalUndertake.class, Cnd.NEW().desc("isEnable")
                .asc("unitCode"));
    }

    /**
     * @param meetingId $MMGA=$REQUIRE.meetingId
     * @name 获取当前会议的承办单位
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getUndertakeByMeeting(String meetingId) {
        // Selects undertaking units that appear as replyUnitId in a reply whose undertakeType is
        // in @underTakeType and whose proposal has teacherMeetingId equal to the meeting; the IN
        // subquery with DISTINCT lists each unit once, sorted by unitCode.
        Sql sql = Sqls.create("SELECT\n" +
                "\tpu.*\n" +
                "FROM\n" +
                "\tproposal_undertake pu\n" +
                "WHERE\n" +
                "\tpu.id IN (\n" +
                "\tSELECT DISTINCT\n" +
                "\t\t( pr.replyUnitId )\n" +
                "\tFROM\n" +
                "\t\tproposal_reply pr\n" +
                "\tWHERE\n" +
                "\t\tpr.undertakeType in (@underTakeType)\n" +
                "\tAND pr.proposalId IN ( SELECT id FROM proposal_info WHERE teacherMeetingId = @meetingId )\n" +
                "\t)\n" +
                "\tORDER BY pu.unitCode\n");
        sql.setParam("meetingId", meetingId);
        // The configuration decides which undertakeType values count; the slaveUnitConfig link
        // must be loaded explicitly before getSlaveUnitConfig can return it.
        ProposalConfig proposalConfig = proposalInfoService.dao().fetch(ProposalConfig.class, Cnd.NEW());
        dao.fetchLinks(proposalConfig, "slaveUnitConfig");
        // When slaveUnitConfig exists and its isNeedReply is true, types 1 and 2 are matched; a
        // missing slaveUnitConfig or a false flag matches only type 1.
        if (proposalConfig.getSlaveUnitConfig() != null && proposalConfig.getSlaveUnitConfig().getIsNeedReply()) {
            sql.setParam("underTakeType", new Integer[]{1, 2});
        } else {
            sql.setParam("underTakeType", new Integer[]{1});
        }
        return proposalInfoService.listMap(sql);
    }

    /**
     * @param meetingId $MMGA=$REQUIRE.meetingId
     * @name 获取代表团。领导和通用角色返回所有，委员返回自己的代表团
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getDelegation(String meetingId) {
        Cnd cnd = Cnd.NEW();
        List dbtList;
        // Callers with any of these roles get every delegation of the meeting, ordered by code;
        // everyone else goes to the SQL below, which returns only the delegations the user belongs
        // to.
        if (ShiroUtil.hasAnyRoles("sysadmin,tamange,jdh10,jdh12,xgh01,T04")) {
            cnd.and("jdhid", "=", meetingId);
            cnd.asc("code");
            dbtList = baseService.dao().query(Jdh_dbt.class, cnd);
        } else {
            // Joins the user's jdh_db rows for this meeting to jdh_dbt and renames db.dbtid to id,
            // so rows carry the same id key as the entities in the other branch; the LEFT JOIN
            // keeps a row even without a matching jdh_dbt record, leaving dbtname null.
            Sql sql = Sqls.create("SELECT\n" +
                    "\tdb.dbtid id,\n" +
                    "\tdbt.dbtname\n" +
                    "FROM\n" +
                    "\tjdh_db db\n" +
                    "\tLEFT JOIN jdh_dbt dbt ON dbt.id = db.dbtid\n" +
                    " WHERE\n" +
                    " \tdb.dbid = @userId\n" +
                    " \tAND db.jdhid = @meetingId\n")
                    .setParam("meetingId", meetingId)
                    .setParam("userId", ShiroUtil.getPrincipalProperty("id").toString());
            // In this branch dbtList holds what baseService.list yields for the raw SQL, not
            // Jdh_dbt entities, so clients can rely only on the id and dbtname fields in both
            // cases.
            dbtList = baseService.list(sql);
        }
        return dbtList;
    }


    /**
     * @param meetingId $MMGA=$REQUIRE.meetingId
     * @name 获取专委会。返回所有
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getCommittee(String meetingId) {
        // Returns every committee of the meeting whatever the caller's role, in database order,
        // since no sort is given.
        return baseService.dao().query(Jdh_zmwyh.class, Cnd.where("jdhid", "=", meetingId));
    }

    /**
     * @name 获取委员的会
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getJdhByDb() {
        // This role list leaves out T04, unlike getDelegation and getOpenMeeting, so T04 holders
        // take the per-user branch here.
        if (ShiroUtil.hasAnyRoles("sysadmin,tamange,jdh10,jdh12,xgh01")) {
            // Queries by table name, so rows come back as generic records rather than Jdh_jdhxx
            // entities, newest jdhkqsj first.
            return baseService.dao().query("jdh_jdhxx", Cnd.NEW().desc("jdhkqsj"));
        } else {
            // Finds meetings through the user's sys_user_role rows; jdh.id IS NOT NULL drops role
            // rows whose jdhid matches no meeting, and GROUP BY sur.jdhid merges a user's several
            // roles in one meeting into one row.
            Sql sql = Sqls.create("SELECT jdh.* FROM sys_user_role sur left join jdh_jdhxx jdh on sur.jdhid = jdh.id WHERE sur.userId = @userid AND jdh.id IS NOT NULL GROUP BY sur.jdhid ORDER BY jdh.jdhkqsj DESC")
                    .setParam("userid", ShiroUtil.getPrincipalProperty("id"));
            return baseService.list(sql);
        }
    }


    /**
     * @name 获取正开放的会议
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getOpenMeeting() {
        if (ShiroUtil.hasAnyRoles("sysadmin,tamange,jdh10,jdh12,xgh01,T04")) {
            return baseService.dao().query("jdh_jdhxx", Cnd.where("jdhkqzt", "=", 1).desc("jdhkqsj"));
        } else {
            // No IS NOT NULL check is needed here: role rows without a matching meeting have null
            // joined columns, so jdh.jdhkqzt = 1 already excludes them, and both branches apply
            // the same jdhkqzt filter.
            Sql sql = Sqls.create("SELECT\n" +
                    "\tjdh.*\n" +
                    "FROM\n" +
                    "\tsys_user_role sur\n" +
                    "\tLEFT JOIN jdh_jdhxx jdh ON sur.jdhid = jdh.id\n" +
                    "WHERE\n" +
                    "\tsur.userId = @userId\n" +
                    "\tAND jdh.jdhkqzt = 1\n" +
                    "GROUP BY\n" +
                    "\tsur.jdhid\n" +
                    "ORDER BY\n" +
                    "\tjdh.jdhkqsj DESC\n").setParam("userId", ShiroUtil.getPrincipalProperty("id").toString());
            return baseService.list(sql);
        }
    }

    /**
     * @name 获取所有会议
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getAllMeeting() {
        // Returns every meeting as Jdh_jdhxx entities, newest jdhkqsj first, with no role check
        // beyond authentication.
        return baseService.dao().query(Jdh_jdhxx.class, Cnd.orderBy().desc("jdhkqsj"));
    }

    /**
     * @name 根据提案ID查询承办单位
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object findOrganizer(String proposalId) {
        // Lists every reply row of the proposal with its unit name; ordering by undertakeType
        // keeps rows of the same type together, and a reply whose unit has no proposal_undertake
        // row gets a null unitName.
        Sql sql = Sqls.create("SELECT\n" +
                "\tpr.*,\n" +
                "\tpu.unitName\n" +
                "FROM\n" +
                "\tproposal_reply pr\n" +
                "\tLEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId\n" +
                "WHERE\n" +
                "\tpr.proposalId =  @proposalId\n" +
                "ORDER BY\n" +
                "\tpr.undertakeType\n").setParam("proposalId", proposalId);
        return proposalInfoService.listMap(sql);
    }

    /**
     * @name 根据议案ID查询议案信息
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getProposalInfo(String id) {
        // A null, empty or whitespace-only id gets an error Result before any lookup runs.
        if (StrUtil.isBlank(id)) {
            return Result.error("参数错误");
        }
        return proposalCommonService.findOne(id);
    }

    /**
     * @param proposalId $MMGA=$REQUIRE.proposalId
     * @name 根据议案ID查询初审意见
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getUnderTakeFirstOpinion(String proposalId) {
        // Joins each first-opinion row of the proposal to its undertaking unit and exposes the
        // unit name as underTakeName.
        Sql sql = Sqls.create("SELECT\n" +
                "\tputfo.opinion,\n" +
                "\tputfo.opionTime,\n" +
                "\tputfo.canTake,\n" +
                "\tpu.unitName AS underTakeName\n" +
                "FROM\n" +
                "\tproposal_under_take_first_opinion putfo\n" +
                "\tleft join proposal_undertake pu on pu.id = putfo.underTakeId\n" +
                "WHERE\n" +
                "\tputfo.proposalId = @proposalId\n");
        sql.setParam("proposalId", proposalId);
        return proposalInfoService.listMap(sql);
    }

    /**
     * @name 根据ids 查询审核记录
     */
    private Object getAuditRecords(String[] ids) {
        Cnd cnd = Cnd.NEW();
        // $condition is a placeholder that setCondition fills with the WHERE clause from cnd;
        // signature data and the dictionary name, matched on pa.other against dict code, come back
        // as auditSign and dictName.
        Sql sql = Sqls.create("SELECT\n" +
                "\tpa.*,\n" +
                "\tsign.`data` auditSign ,\n" +
                "\tdict.`name` dictName\n" +
                "FROM\n" +
                "\tproposal_audit pa\n" +
                "\tLEFT JOIN sys_signature sign ON sign.id = pa.signId\n" +
                "\tLEFT JOIN sys_dict dict ON pa.other = dict.`code`\n" +
                "\t$condition\n");
        cnd.where().andIn("pa.id", ids);
        sql.setCondition(cnd);
        // An empty ids array skips the query and returns an empty list, so the IN clause never
        // runs with no values.
        return ids.length > 0 ? proposalReplyService.listMap(sql) : new ArrayList<>();
    }

    /**
     * @name 根据id 查询单条审核记录
     */
    private Object getOneAuditRecord(String id) {

        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create("  SELECT\n" +
                " \tpa.*,\n" +
                " \tsign.`data` auditSign\n" +
                " FROM\n" +
                " \tproposal_audit pa\n" +
                " \tLEFT JOIN sys_signature sign ON sign.id = pa.signId\n" +
                "\t$condition\n");
        cnd.and("pa.id", "=", id);
        sql.setCondition(cnd);
        // Returns the first matching audit row as a map, or null when no row matches.
        return proposalReplyService.listMap(sql).isEmpty() ? null : proposalReplyService.listMap(sql).get(0);
    }

    /**
     * @param proposalId $MMGA=$REQUIRE.proposalId
     * @name 根据提案ID查询附议相关
     */
    private Object getSeconded(String proposalId) {
        // Joins each seconding record to the seconder's user row and signature, oldest
        // secondedTime first.
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.username,\n" +
                "\tu.loginname,\n" +
                "\tu.unitname,\n" +
                "\tps.isAgree,\n" +
                "\tps.secondedTime,\n" +
                "\tps.inviteTime,\n" +
                "\tps.isAgree,\n" +
                "\tsign.`data` signData\n" +
                "FROM\n" +
                "\tproposal_seconded ps\n" +
                "\tLEFT JOIN `user` u ON ps.seconderId = u.id\n" +
                "\tLEFT JOIN sys_signature sign ON sign.id = ps.seconderSignId\n" +
                "WHERE\n" +
                "\tps.proposalId = @proposalId\n" +
                "ORDER BY\n" +
                "\tps.secondedTime\n").setParam("proposalId", proposalId);
        proposalInfoService.listMap(sql);
        // Returns null instead of an empty list when the proposal has no seconding records.
        return proposalInfoService.listMap(sql).isEmpty() ? null : proposalInfoService.listMap(sql);
    }

    /**
     * @param proposalId $MMGA=$REQUIRE.proposalId
     * @name 根据提案ID查询承办情况
     */
    private Object getUndertake(String proposalId) {
        // GROUP BY pu.unitName merges all replies with the same unit name into one row, so each
        // unit appears once.
        Sql sql = Sqls.create("SELECT\n" +
                "\tpr.*,\n" +
                "\tpu.unitName,\n" +
                "\tpr.undertakeType\n" +
                "FROM\n" +
                "\tproposal_reply pr\n" +
                "\tLEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId\n" +
                "WHERE\n" +
                "\tpr.proposalId = @proposalId\n" +
                "GROUP BY\n" +
                "\tpu.unitName\n" +
                "ORDER BY\n" +
                "\tpr.undertakeType\n").setParam("proposalId", proposalId);
        // Returns null, not an empty list, when the proposal has no replies.
        return proposalInfoService.listMap(sql).isEmpty() ? null : proposalInfoService.listMap(sql);
    }

    /**
     * @param proposalId $MMGA=$REQUIRE.proposalId
     * @name 根据提案ID查询反馈情况
     */
    private Object getFeedback(String proposalId) {
        // Feedback rows come newest feedbackNumber first, with the feedback person's names, the
        // score signature data, and the dictionary name for feedbackCode as feedbackResult.
        Sql sql = Sqls.create("SELECT\n" +
                "\tpf.*,\n" +
                "\tsu.username,\n" +
                " \tsu.loginname,\n" +
                "\tdict.`name` feedbackResult,\n" +
                "\tsign.`data` scoreSign\n" +
                "FROM\n" +
                "\tproposal_feedback pf\n" +
                "\tLEFT JOIN sys_user su ON su.id = pf.feedbackPerson\n" +
                "\tLEFT JOIN sys_signature sign ON sign.id=pf.scoreSignId\n" +
                "\tLEFT JOIN sys_dict dict ON dict.`code` = pf.feedbackCode\n" +
                "WHERE\n" +
                "\tpf.proposalId = @proposalId\n" +
                "ORDER BY\n" +
                "\tpf.feedbackNumber DESC\n").setParam("proposalId", proposalId);
        List<NutMap> feedbacks = proposalInfoService.listMap(sql);
        // Each row gets a units key: unsatisfiedUnit holds a JSON array of undertake ids, for
        // example ["a","b"], which is parsed and resolved into ProposalUndertake entities; a blank
        // value sets units to null.
        feedbacks.forEach(v -> {
            if (Strings.isNotBlank(v.getString("unsatisfiedUnit"))) {
                String[] unitIds = Json.fromJsonAsArray(String.class, v.getString("unsatisfiedUnit"));
                // Runs one query per feedback row that names unsatisfied units.
                List<ProposalUndertake> unsatisfiedUnits = proposalUndertakeService.query(Cnd.where("id", "IN", unitIds));
                v.setv("units", unsatisfiedUnits);
            } else {
                v.setv("units", null);
            }
        });
        // Returns null rather than an empty list when the proposal has no feedback.
        return feedbacks.isEmpty() ? null : feedbacks;
    }


    /**
     * @name 通过id返回提案的处理结果
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getProposalResultCode(String proposal_id) {
        // Reads resultCode from the proposal fetched by id; an unknown id gets an error Result.
        ProposalInfo info = proposalInfoService.fetch(Cnd.where("id", "=", proposal_id));
        return info == null ? Result.error("提案不存在") : info.getResultCode();
    }

    /**
     * @name 通过id返回提案现在的状态
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getProposalStateCode(String proposal_id) {
        // Reads stateCode from the proposal fetched by id; an unknown id gets an error Result.
        ProposalInfo info = proposalInfoService.fetch(Cnd.where("id", "=", proposal_id));
        return info == null ? Result.error("提案不存在") : info.getStateCode();
    }

    /**
     * @name 获取提案所有状态码
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getProposalAllStateCode() {
        try {
            // Wraps the service's state codes in a success Result; the reflection exceptions the
            // service declares are printed and turned into a bare error Result.
            return Result.success().addData(proposalInfoService.getProposalAllStateCode());
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    /**
     * @name 获取提案启用的状态码
     */
    @At
    @ViReturn
    @Ok("json")
    @RequiresAuthentication
    public Object getProposalEnableStateCode() {
        try {
            // Catches any Exception, not only reflection ones, and this endpoint's @Ok("json")
            // overrides the class-wide json:full view.
            return Result.success().addData(proposalInfoService.getProposalEnableStateCode());
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    /**
     * @name 通用提案流程上需要签名的节点
     */
    @At
    @ViReturn
    @Ok("json")
    @RequiresAuthentication
    public Object getProposalNeedSignStateCode() {
        try {
            return Result.success().addData(proposalInfoService.getProposalNeedSignStateCode());
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    /**
     * @name 判断该节点是否为节点
     */
    @At
    @ViReturn
    @Ok("json")
    @RequiresAuthentication
    public Object getProposalIsNodeState(@Param("stateCode") int stateCode) {
        // The stateCode request parameter is bound to a primitive int and passed on unchanged.
        return proposalProcessService.isNode(stateCode);
    }

    /**
     * @name 获取下个节点
     */
    @At
    @ViReturn
    @Ok("json")
    @RequiresAuthentication
    public Object getProposalNextNode(@Param("stateCode") int stateCode) {
        // Same service call as getProposalPrevNode; only the direction constant differs.
        return proposalProcessService.getSomeNodeNextStateCode(stateCode, ProposalStateDirectionEnum.NEXT);
    }

    /**
     * @name 获取上个节点
     */
    @At
    @ViReturn
    @Ok("json")
    @RequiresAuthentication
    public Object getProposalPrevNode(@Param("stateCode") int stateCode) {
        return proposalProcessService.getSomeNodeNextStateCode(stateCode, ProposalStateDirectionEnum.PREV);
    }

    /**
     * @name 获取联名提案列表
     */
    @At
    @GET
    @Ok("json:full")
    @ViReturn
    @RequiresAuthentication
    public Object findConjoinProposal(@Param("proposalId") String proposalId) {
        // Gets the conjoined proposal ids from the service, then binds them as a list into the IN
        // clause below.
        List<String> conjoinIdList = this.proposalCommonService.findConjoin(proposalId);
        Sql sql = Sqls.create("SELECT\n" +
                "\tinfo.id,\n" +
                "\tinfo.proposalName,\n" +
                "\tinfo.proposalCode,\n" +
                "\tu.username\n" +
                "FROM\n" +
                "\tproposal_info info\n" +
                "\tLEFT JOIN sys_user u ON u.id = info.createUser\n" +
                "WHERE info.id in (@ids)\n");
        sql.setParam("ids", conjoinIdList);
        // Runs the statement's toString() text through Daos.query, so each row comes back as a map
        // through Sqls.callback.maps().
        return Daos.query(dao, sql.toString(), Sqls.callback.maps());
    }

    /**
     * @name 获取联名提案且属于同一个领导承办的提案
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getLeaderAuditJoinList(String replyUnitId, String proposalId) {
        // A reply row is returned only when its proposalId is among the conjoined ids and its
        // replyUnitId is among the units the service gives for this leader and proposal.
        List<String> underTakeList = this.proposalCommonService.getUnderTakeByLeaderAndProId(replyUnitId, proposalId);
        List<String> conjoinIdList = this.proposalCommonService.findConjoin(proposalId);
        Sql sql = Sqls.create("SELECT pr.*,pu.unitName AS replyUnitName FROM proposal_reply pr LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId where pr.proposalId in (@proposalId) and pr.replyUnitId in (@replyUnitIdList)\n")
                .setParam("proposalId", conjoinIdList)
                .setParam("replyUnitIdList", underTakeList);
        return proposalInfoService.listMap(sql);
    }
}
