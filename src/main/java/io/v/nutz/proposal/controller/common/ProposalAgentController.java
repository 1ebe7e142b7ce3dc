/*
 * Builds the proposal system's to-do dashboard: a JSON list of pending-work entries, each with a
 * title, target page url, icon, label and a count of proposals waiting at one workflow stage. Each
 * count comes from a private helper that builds a Nutz Cnd, usually narrows it by the caller's
 * roles and the units linked to them in sys_user_role, scopes it to the meeting id from getJdhId,
 * and runs it through proposalInfoService.count. getAgenda runs every count first and only then
 * drops entries whose url matches none of the user's menu hrefs. Three read stages are listed only
 * when proposalProcessService reports them as workflow nodes.
 */
package io.v.nutz.proposal.controller.common;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalReplyConfig;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.proposal.services.ProposalReplyService;
import io.v.nutz.sys.models.Sys_menu;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * Every action result is rendered as full JSON, and all actions are mounted under
 * /platform/proposal/agent.
 */
@IocBean
@Ok("json:full")
@At("/platform/proposal/agent")
public class ProposalAgentController {

    /**
     * Supplies the menu icon for each entry url and the meeting id that scopes almost every count.
     */
    @Inject
    private Vi vi;

    /**
     * Used directly only by getDelegationCount; the other role lookups go through
     * proposalInfoService.dao().
     */
    @Inject
    private Dao dao;

    @Inject
    private ProposalInfoService proposalInfoService;

    @Inject
    private ProposalReplyService proposalReplyService;

    /**
     * 领会精神URL
     */
    private static final String COMPOSEURL = "/platform/proposal/transact/compose";

    /**
     * 附议URL
     */
    private static final String SECONDEDURL = "/platform/proposal/transact/seconded";

    /**
     * 交办URL
     */
    private static final String DELEGATIONURL = "/platform/proposal/transact/delegation";

    /**
     * 秘书审核URL
     */
    private static final String SECRETARYURL = "/platform/proposal/transact/secretary";

    /**
     * 签批意见URL
     */
    private static final String OPINIONSURL = "/platform/proposal/transact/case/opinions";

    /**
     * 立案URL
     */
    private static final String CASEURL = "/platform/proposal/transact/case/case";

    /**
     * 确认承办单位URL
     */
    private static final String CASEUNIT = "/platform/proposal/transact/caseUnit";

    /**
     * 办复录入URL
     */
    private static final String MAKEURL = "/platform/proposal/transact/make";

    /**
     * 领导签批URL
     */
    private static final String INSTRUCTIONSURL = "/platform/proposal/transact/leader/leaderAudit";

    /**
     * 承办单位答复URL
     */
    private static final String REPLYURL = "/platform/proposal/transact/reply";

    /**
     * 领导班子审阅
     */
    private static final String LEADERAUDITURL = "/platform/proposal/transact/leader/audit";

    private static final String COMMITTEEURL = "/platform/proposal/transact/committee";

    /**
     * 会后反馈结果
     */
    private static final String FEEDBACKURL = "/platform/proposal/transact/feedback";

    private static final String REPLY_IMPLEMENTATION_URL = "/platform/proposal/transact/replyImplementation";

    private static final String CASE_FINISH_OPINION_URL = "/platform/proposal/transact/caseFinishOpinion";

    private static final String SECONDREPLYURL = "/platform/proposal/senior/second";

    private static final String CASECHECK = "/platform/proposal/transact/caseCheck";

    private static final String EXECUTORREAD = "/platform/proposal/transact/executorRead";

    private static final String BRANCHLEADERREAD = "/platform/proposal/transact/branchLeaderRead";

    private static final String PRINCIPALREAD = "/platform/proposal/transact/principalRead";

    @Inject
    private ProposalProcessService proposalProcessService;

    /**
     * Assembles one entry per stage in a fixed display order, then filters the list by the
     * logged-in user's menus. Each count query runs even for entries the menu filter later
     * removes, so this endpoint costs one query per listed stage plus the extra role lookups
     * inside the reply-related helpers.
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getAgenda() {
        final String title = "【提案管理系统】";
        // These three flags depend on the configured workflow; a stage that is not a node gets no
        // entry at all, not an entry with a zero count.
        boolean executorReadIsNode = proposalProcessService.isNode(ProposalState.EXECUTORREAD);
        boolean branchLeaderReadIsNode = proposalProcessService.isNode(ProposalState.BRANCHLEADERREAD);
        boolean principalReadIsNode = proposalProcessService.isNode(ProposalState.PRINCIPALREAD);
        final List<NutMap> lst = new ArrayList<>();
        lst.add(new NutMap().setv("title",title).setv("url", SECONDEDURL).setv("iconClass", vi.getIconByPath(SECONDEDURL))//附议
                .setv("label", "待附议提案").setv("number", getSecondedCount()));
        lst.add(new NutMap().setv("title",title).setv("url", DELEGATIONURL).setv("iconClass", vi.getIconByPath(DELEGATIONURL))//交办
                .setv("label", "待团长审核").setv("number", getDelegationCount()));
        lst.add(new NutMap().setv("title",title).setv("url", CASEURL).setv("iconClass", vi.getIconByPath(CASEURL))//立案
                .setv("label", "待立案审核").setv("number", getCaseCount()));
        if (executorReadIsNode) {
            lst.add(new NutMap().setv("title", title).setv("url", EXECUTORREAD).setv("iconClass", vi.getIconByPath(EXECUTORREAD))
                    .setv("label", "待校工会主席审核").setv("number", getExecutorReadCount()));
        }
        if (branchLeaderReadIsNode) {
            lst.add(new NutMap().setv("title", title).setv("url", BRANCHLEADERREAD).setv("iconClass", vi.getIconByPath(BRANCHLEADERREAD))
                    .setv("label", "待分管领导批示").setv("number", getBranchLeaderReadCount()));
        }
        if (principalReadIsNode) {
            lst.add(new NutMap().setv("title", title).setv("url", PRINCIPALREAD).setv("iconClass", vi.getIconByPath(PRINCIPALREAD))
                    .setv("label", "待校长、书记审阅").setv("number", getPrincipalReadCount()));
        }
        lst.add(new NutMap().setv("title",title).setv("url", CASEUNIT).setv("iconClass", vi.getIconByPath(CASEUNIT))//确认承办单位
                .setv("label", "待确认承办单位").setv("number", getCaseUnitCount()));
        lst.add(new NutMap().setv("title",title).setv("url", REPLYURL).setv("iconClass", vi.getIconByPath(REPLYURL))//承办单位答复
                .setv("label", "待承办单位答复").setv("number", getReplyCount()));
        lst.add(new NutMap().setv("title",title).setv("url", INSTRUCTIONSURL).setv("iconClass", vi.getIconByPath(INSTRUCTIONSURL))//领导签批
                .setv("label", "待领导审批").setv("number", getLeaderAuditCount()));
        lst.add(new NutMap().setv("title",title).setv("url", CASECHECK).setv("iconClass", vi.getIconByPath(CASECHECK))//提案委员会审查
                .setv("label", "待提案委员会审查").setv("number", getCaseCheckCount()));
        lst.add(new NutMap().setv("title",title).setv("url", FEEDBACKURL).setv("iconClass", vi.getIconByPath(FEEDBACKURL))//会后反馈结果
                .setv("label", "待反馈评分").setv("number", getFeedbackCount()));
        lst.add(new NutMap().setv("title",title).setv("url", REPLY_IMPLEMENTATION_URL).setv("iconClass", vi.getIconByPath(REPLY_IMPLEMENTATION_URL))
                        .setv("label", "待承办单位填写落实情况").setv("number", getReplyImplementationCount()));
        lst.add(new NutMap().setv("title", title).setv("url", CASE_FINISH_OPINION_URL).setv("iconClass", vi.getIconByPath(CASE_FINISH_OPINION_URL))
                .setv("label", "待委员会填写完结意见").setv("number", getCaseFinishOpinionCount()));
        // With no principal an empty Sys_user stands in, so the menu lookup below is still called
        // on an object rather than on null.
        Sys_user u = (Sys_user) ShiroUtil.getPrincipal();
        // An entry is kept when its url contains a non-blank menu href. Matching is by substring,
        // so a menu href of /platform/proposal/transact/reply keeps both REPLYURL and
        // REPLY_IMPLEMENTATION_URL, and /platform/proposal/transact/case keeps CASEURL, CASEUNIT,
        // CASECHECK and CASE_FINISH_OPINION_URL. distinct compares whole maps, so it removes only
        // entries whose title, url, icon, label and number are all equal.
        List<Sys_menu> menus = Optional.ofNullable(u).orElse(new Sys_user()).getMenus();
        // only keep entries whose url is covered by one of the user's menus
        return lst.stream().filter(v->Strings.isNotBlank(v.getString("url")) && menus.stream().anyMatch(x->Strings.isNotBlank(x.getHref()) && v.getString("url").contains(x.getHref()))).distinct().collect(Collectors.toList());
    }

    /**
     * Counts EXECUTORREAD proposals in the current meeting with no role-based narrowing.
     */
    private Integer getExecutorReadCount() {
        return getProposalCount(ProposalState.EXECUTORREAD, Cnd.NEW());
    }

    /**
     * Counts proposals at the BRANCHLEADERREAD stage that have a branch-leader audit row still
     * lacking an auditId, so one proposal is counted once for each such row. The query uses its
     * own three-table join, so it cannot reuse getProposalCount.
     */
    private Integer getBranchLeaderReadCount() {
        Sql sql = Sqls.create("""
                SELECT
                	COUNT(1)
                FROM
                	proposal_branch_leader_audit pbla
                    LEFT JOIN `proposal_info` info ON pbla.proposalId = info.id
                    LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                	$condition
                """);
        Cnd cnd = Cnd.NEW();
        // This check uses the ShiroUtil from io.v.nutz.web.commons.utils, not the imported one.
        // Apart from sysadmin, users see only rows whose underTakeId is one of the cbdwid values
        // in their sys_user_role rows for the given role id.
        if (!io.v.nutz.web.commons.utils.ShiroUtil.hasRole("sysadmin")) {
            cnd.and(new Static(("pbla.underTakeId IN (SELECT cbdwid FROM sys_user_role WHERE userid = '%s' AND roleid = '%s')").formatted(io.v.nutz.web.commons.utils.ShiroUtil.getPrincipalProperty("id"), "153cba3fb88b4c88b7c1002f0eb63749")));
        }
        cnd.and("pbla.auditId", "is", null);
        cnd.and("jdh.id", "=", getJdhId());
        cnd.and("info.stateCode", "=", ProposalState.BRANCHLEADERREAD);
        sql.setCondition(cnd);
        return proposalInfoService.count(sql);
    }

    /**
     * Counts PRINCIPALREAD proposals in the current meeting with no role-based narrowing.
     */
    private Integer getPrincipalReadCount() {
        return getProposalCount(ProposalState.PRINCIPALREAD, Cnd.NEW());
    }

    /**
     * 获取待附议数量
     */
    private Integer getSecondedCount() {
        // The id is read before the role check, so it is needed even for admins and fails if no
        // principal is present.
        String userId = ShiroUtil.getPrincipalProperty("id").toString();
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("""
                SELECT
                	count( 1 )
                FROM
                	proposal_seconded ps
                	LEFT JOIN proposal_info info ON ps.proposalId = info.id
                	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                    $condition
                """);
        // Users holding a role from this list see every pending seconding request in the meeting;
        // anyone else sees only requests where they are the seconder.
        if (!ShiroUtil.hasAnyRoles("sysadmin, tamange")) {
            cnd.and("ps.seconderId", "=", userId);
        }
        cnd.and("jdh.id", "=", getJdhId());
        cnd.and("info.stateCode", "=", ProposalState.INVIRTE);
        // A null isAgree marks a seconding request that has not been answered yet; answered
        // requests drop out of the count.
        cnd.and("ps.isAgree", "IS", null);
        sql.setCondition(cnd);
        return proposalInfoService.count(sql);
    }

    /**
     * 获取待交办数量
     */
    private Integer getDelegationCount() {
        // Admin-type roles count every DELEGATION proposal; other users count only proposals whose
        // delegationId is one of their dbtid values.
        Cnd cnd = Cnd.NEW();
        if (!ShiroUtil.hasAnyRoles("sysadmin, tamange")) {
            // Loads the caller's rows for one fixed role id; blank dbtid values are dropped before
            // the IN list is built.
            List<Sys_user_role> roleList = dao.query(Sys_user_role.class, Cnd.where("roleid", "=", "c1765c03459840c2b621d140f575c869").and("userId", "=", ShiroUtil.getPrincipalProperty("id")));
            List<String> dbtIdList = roleList.stream().filter(v -> StrUtil.isNotBlank(v.getDbtid()))
                    .map(v -> v.getDbtid())
                    .collect(Collectors.toList());
            cnd.and("info.delegationId", "in", dbtIdList);
        }
        return getProposalCount(ProposalState.DELEGATION, cnd);
    }

    /**
     * 获取待秘书审核数量
     */
    private Integer getSecretaryCount() {
        return 0;
    }

    /**
     * 获取待立案审核数量
     */
    private Integer getCaseCount() {
        return getProposalCount(ProposalState.CASE, Cnd.NEW());
    }

    /**
     * 获取待确认承办单位数量
     */
    private Integer getCaseUnitCount() {
        return getProposalCount(ProposalState.CASEUNIT, Cnd.NEW());
    }

    /**
     * 获取待领导审批
     */
    private Integer getLeaderAuditCount() {
        // Counts reply rows rather than proposals, so a proposal with two replies awaiting leader
        // approval adds two.
        Cnd cnd = Cnd.NEW();

        Sql sql = Sqls.create("""
                SELECT
                	COUNT(*)
                FROM
                	proposal_reply pr
                	LEFT JOIN proposal_info info ON info.id = pr.proposalId
                	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                $condition
                """);
        // Only T04 holders are narrowed to their own units; a user with none of these roles and no
        // T04 gets the meeting-wide count.
        if (!ShiroUtil.hasAnyRoles("sysadmin, tamange,A06")) {
            if (ShiroUtil.hasAnyRoles("T04")) {
                List<Sys_user_role> userRoles = proposalInfoService.dao().query(Sys_user_role.class, Cnd.where("userId", "=", ShiroUtil.getUserId()).and("roleId", "=", "153cba3fb88b4c88b7c1002f0eb63749"));

                List<String> unitIds = userRoles.stream().filter(v -> StrUtil.isNotBlank(v.getCbdwid()))
                        .map(Sys_user_role::getCbdwid)
                        .collect(Collectors.toList());
                cnd.and("pr.replyUnitId", "IN", unitIds);
            }
        }
        cnd.and("jdh.id", "=", getJdhId());
        // Besides the LEADERAUDIT state, the proposal must have resultCode determine and the reply
        // must not yet be leader-audited (isLeaderAudit 0).
        cnd.and("info.resultCode", "=", "determine");
        cnd.and("info.stateCode", "=", ProposalState.LEADERAUDIT);
        cnd.and("pr.isLeaderAudit", "=", 0);
        sql.setCondition(cnd);
        return proposalInfoService.count(sql);
    }

    /**
     * Counts undertake relations at the given state code whose delFlag is false, narrowed for
     * users without the listed roles. Nothing in getAgenda calls it.
     */
    private Integer getUndertakingCount(Integer code) {
        String userId = ShiroUtil.getPrincipalProperty("id").toString();
        String role = null;
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("""
                SELECT
                	count( 1 )
                FROM
                	proposal_relation_undertake pru
                	LEFT JOIN proposal_info info ON pru.proposalId = info.id
                	$condition
                """);
        cnd.and("info.stateCode", "=", code);
        cnd.and("pru.delFlag", "=", false);
        if (!ShiroUtil.hasAnyRoles("sysadmin, tamange,jdh10")) {
            cnd.and("undertakeId", "IN", Sqls.create("SELECT cbdwid FROM sys_user_role sur LEFT JOIN proposal_info info ON info.teacherMeetingId = sur.jdhid WHERE sur.roleId = '" + role + "' AND sur.userId = '" + userId + "'"));
        }
        sql.setCondition(cnd);
        return proposalInfoService.count(sql);
    }

    /**
     * 获取待承办单位答复数量
     */
    private Integer getReplyCount() {
        // Counts reply rows still waiting for an answer (isReply 0) at the UNITREPLY stage in the
        // current meeting.
        Cnd cnd = Cnd.NEW();

        Sql sql = Sqls.create("""
                SELECT
                	COUNT(*)
                FROM
                	proposal_reply pr
                	LEFT JOIN proposal_info info ON info.id = pr.proposalId
                	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                $condition
                """);
        // When the slave-unit config does not need a reply, only rows with underTakeType 1 count,
        // so replies of any other undertake type are left out.
        ProposalReplyConfig slaveUnitConfig = proposalProcessService.getProposalConfig().getSlaveUnitConfig();
        if (!slaveUnitConfig.getIsNeedReply()) {
            cnd.and("pr.underTakeType", "=", 1);
        }
        cnd.and("info.stateCode", "=", ProposalState.UNITREPLY);
        if (!ShiroUtil.hasAnyRoles("sysadmin, tamange,A06")) {
            // The T01 unit filter applies only without proxyT01: for a user with both, whose units
            // are A and B and who proxies reply id R, the count needs (replyUnitId in A, B or
            // id = R), the OR group below, which an ANDed unit filter would cut back to A and B.
            if (ShiroUtil.hasRole("T01") && !ShiroUtil.hasRole("proxyT01")) {
                List<Sys_user_role> userRoles = proposalInfoService.dao().query(Sys_user_role.class, Cnd.where("userId", "=", ShiroUtil.getUserId()).and("roleId", "=", "2b17b5d68c754914b4637dddb66ea4ed"));

                cnd.and("pr.replyUnitId", "IN", userRoles.stream().filter(v -> StrUtil.isNotBlank(v.getCbdwid())).map(Sys_user_role::getCbdwid).collect(Collectors.toList()));
            }
            // Both lists are fetched for every non-admin user, even when neither T01 nor proxyT01
            // applies and neither list is used.
            List<String> manageUnderTakeIds = proposalProcessService.getUnderTakeId(ShiroUtil.getUserId(), "2b17b5d68c754914b4637dddb66ea4ed");
            List<String> proxyReplyIds = proposalReplyService.getReplyIdList((String) ShiroUtil.getPrincipalProperty("id"));
            if (ShiroUtil.hasRole("T01") && ShiroUtil.hasRole("proxyT01")) {
                SqlExpressionGroup seg = new SqlExpressionGroup();
                seg.or("pr.replyUnitId", "in", manageUnderTakeIds);
                seg.or("pr.id", "in", proxyReplyIds);
                cnd.and(seg);
            } else if (ShiroUtil.hasRole("T01")) {
                cnd.and("pr.replyUnitId", "in", manageUnderTakeIds);
            } else if (ShiroUtil.hasRole("proxyT01")) {
                cnd.and("pr.id", "in", proxyReplyIds);
            }
        }
        cnd.and("jdh.id", "=", getJdhId());
        cnd.and("pr.isReply", "=", 0);
        sql.setCondition(cnd);
        return proposalInfoService.count(sql);
    }

    /**
     * Same filter chain as getReplyCount, but for the UNIT_REPLY_IMPLEMENTATION stage and for
     * replies whose isImplementState is still 0.
     */
    private Integer getReplyImplementationCount() {
        Cnd cnd = Cnd.NEW();

        Sql sql = Sqls.create("""
                SELECT
                	COUNT(*)
                FROM
                	proposal_reply pr
                	LEFT JOIN proposal_info info ON info.id = pr.proposalId
                	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                $condition
                """);
        // As in getReplyCount, a config that does not need a slave-unit reply limits the count to
        // underTakeType 1.
        ProposalReplyConfig slaveUnitConfig = proposalProcessService.getProposalConfig().getSlaveUnitConfig();
        if (!slaveUnitConfig.getIsNeedReply()) {
            cnd.and("pr.underTakeType", "=", 1);
        }
        cnd.and("info.stateCode", "=", ProposalState.UNIT_REPLY_IMPLEMENTATION);
        if (!ShiroUtil.hasAnyRoles("sysadmin, tamange,A06")) {
            if (ShiroUtil.hasRole("T01") && !ShiroUtil.hasRole("proxyT01")) {
                List<Sys_user_role> userRoles = proposalInfoService.dao().query(Sys_user_role.class, Cnd.where("userId", "=", ShiroUtil.getUserId()).and("roleId", "=", "2b17b5d68c754914b4637dddb66ea4ed"));

                cnd.and("pr.replyUnitId", "IN", userRoles.stream().filter(v -> StrUtil.isNotBlank(v.getCbdwid())).map(Sys_user_role::getCbdwid).collect(Collectors.toList()));
            }
            List<String> manageUnderTakeIds = proposalProcessService.getUnderTakeId(ShiroUtil.getUserId(), "2b17b5d68c754914b4637dddb66ea4ed");
            List<String> proxyReplyIds = proposalReplyService.getReplyIdList((String) ShiroUtil.getPrincipalProperty("id"));
            if (ShiroUtil.hasRole("T01") && ShiroUtil.hasRole("proxyT01")) {
                SqlExpressionGroup seg = new SqlExpressionGroup();
                seg.or("pr.replyUnitId", "in", manageUnderTakeIds);
                seg.or("pr.id", "in", proxyReplyIds);
                cnd.and(seg);
            } else if (ShiroUtil.hasRole("T01")) {
                cnd.and("pr.replyUnitId", "in", manageUnderTakeIds);
            } else if (ShiroUtil.hasRole("proxyT01")) {
                cnd.and("pr.id", "in", proxyReplyIds);
            }
        }
        // Scoping to the meeting comes after the role filters; the order of these AND terms does
        // not change the result.
        cnd.and("jdh.id", "=", getJdhId());
        cnd.and("pr.isImplementState", "=", 0);
        sql.setCondition(cnd);
        return proposalInfoService.count(sql);
    }

    /**
     * Unlike the other counts, this one binds stateCode as a named parameter and has no meeting or
     * role filter, so it counts CASE_FINISH_OPINION proposals across all meetings for every user.
     */
    private Integer getCaseFinishOpinionCount() {
        Sql sql = Sqls.create("select count(1) from proposal_info where stateCode = @stateCode");
        sql.setParam("stateCode", ProposalState.CASE_FINISH_OPINION);
        return proposalInfoService.count(sql);
    }

    /**
     * 获取待反馈评分数量
     */
    private Integer getFeedbackCount() {
        // Non-sysadmin users count only FEEDBACKSCORE proposals whose createUser equals their id;
        // sysadmin counts all in the meeting.
        String userId = ShiroUtil.getPrincipalProperty("id").toString();
        Cnd cnd = Cnd.NEW();

        if (!ShiroUtil.hasAnyRoles("sysadmin")) {
            cnd.and("createUser", "=", userId);
        }
        return getProposalCount(ProposalState.FEEDBACKSCORE, cnd);
    }

    /**
     * 获取待提案委员会审查数量
     */
    private Integer getSecondReplyCount() {
        return null;
    }

    /**
     * 待提案委员会审查
     */
    private Integer getCaseCheckCount() {
        // Counts CASE_CHECK proposals in the current meeting without role-based narrowing.
        return getProposalCount(ProposalState.CASE_CHECK, Cnd.NEW());
    }

    /**
     * Shared counter for stages that need only proposal_info and the meeting join. It adds the
     * meeting and state terms to the Cnd it is given, so callers pass a fresh Cnd, possibly with
     * their own role terms already added. $condition is replaced by the WHERE clause built from
     * that Cnd.
     */
    private Integer getProposalCount(Integer proposalState, Cnd cnd) {
        Sql sql = Sqls.create("""
                 SELECT
                 	count( 1 )
                 FROM
                 	proposal_info info
                 	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                 $condition
                """);
        cnd.and("jdh.id", "=", getJdhId());
        cnd.and("info.stateCode", "=", proposalState);
        sql.setCondition(cnd);
        return proposalInfoService.count(sql);
    }

    /**
     * 获取当前会议id
     */
    private String getJdhId() {
        // Every meeting-scoped count calls this again, so one getAgenda request asks vi for the
        // meeting id once per such count.
        return vi.getLastTeacherMeetingId();
    }
}
