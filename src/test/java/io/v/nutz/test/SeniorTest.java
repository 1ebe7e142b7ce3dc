/*
 * Exercises the senior screens that rewrite proposals after the fact: correcting feedback, basic
 * info, state, filing result and undertaking units, re-typing, urging and batch deletion. Each
 * test starts as admin through signIn(), builds proposals and their reply, feedback and seconder
 * rows straight in the database with small helpers, calls one action over HTTP, then reads the
 * rows back through dao(). The last test repeats the write actions as db1 and checks that nothing
 * changed.
 */
package io.v.nutz.test;

import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalFeedback;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.models.ProposalUrge;
import io.v.nutz.sys.models.Sys_user;
import org.junit.Before;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/**
 * 高级管理：修改反馈、基本信息、状态、立案结果、承办单位，删除、重新分类、二次答复、催办
 */
public class SeniorTest extends WebTestBase {

    /**
     * Base path of the senior screens; TYPE is the type id that reType sets.
     */
    private static final String SENIOR = "/platform/proposal/senior/";
    private static final String U1 = "94000000000000000000000000000001";
    private static final String U2 = "94000000000000000000000000000002";
    private static final String TYPE = "95000000000000000000000000000002";

    /**
     * Runs before each test, so every test starts signed in as admin.
     */
    @Before
    public void signIn() throws Exception {
        loginAdmin();
    }

    private String adminId() {
        return dao().fetch(Sys_user.class, Cnd.where("loginname", "=", "admin")).getId();
    }

    /**
     * Inserts a proposal straight into the given state with admin as creator; no units, meeting or
     * reply rows are made, and resultCode may be null.
     */
    private String proposal(String name, int stateCode, String resultCode) {
        ProposalInfo p = new ProposalInfo();
        p.setProposalName(name);
        p.setStateCode(stateCode);
        p.setResultCode(resultCode);
        p.setCreateUser(adminId());
        p.setCreateTime(new Date());
        return dao().insert(p).getId();
    }

    private ProposalInfo info(String id) {
        return dao().fetch(ProposalInfo.class, id);
    }

    /**
     * Inserts a round-1 reply row; the undertake list shows type 1 as pruMaster and type 2 as
     * pruSlave, per the checks below.
     */
    private void reply(String id, String unit, int type) {
        ProposalReply r = new ProposalReply();
        r.setProposalId(id);
        r.setReplyUnitId(unit);
        r.setUndertakeType(type);
        r.setReplyNumber(1);
        dao().insert(r);
    }

    private List<ProposalReply> replies(String id) {
        // Ordered by undertakeType so the host row comes first; the list comparisons below rely on
        // that order.
        return dao().query(ProposalReply.class, Cnd.where("proposalId", "=", id).asc("undertakeType"));
    }

    private List<NutMap> rows(String url) throws Exception {
        // pageSize 1000 keeps the test's rows on the first page even with other data present.
        return post(url, "pageSize", 1000).getAs("data", NutMap.class).getList("list", NutMap.class);
    }

    private List<String> ids(String url) throws Exception {
        return rows(url).stream().map(v -> v.getString("id")).collect(Collectors.toList());
    }

    @Test
    public void screensOpen() throws Exception {
        for (String url : new String[]{SENIOR + "modify/feedback", SENIOR + "modify/proposalBasicInfo", SENIOR + "modify/proposalStateCode",
                SENIOR + "modify/ResultCode", SENIOR + "modify/undertake", "/platform/proposal/delete", SENIOR + "again",
                SENIOR + "second", SENIOR + "urge"}) {
            assertEquals(url, 200, get(url).statusCode());
        }
    }

    @Test
    public void eachListKeepsItsStage() throws Exception {
        // Three proposals at an early, a replying and a scored step; each list must take only the
        // steps it handles.
        String early = proposal("团长审核中", ProposalState.DELEGATION, null);
        String replying = proposal("答复中", ProposalState.UNITREPLY, "determine");
        String scored = proposal("已评分", ProposalState.UNIT_REPLY_IMPLEMENTATION, "determine");
        reply(replying, U1, 1);
        reply(replying, U2, 2);
        assertTrue(ids(SENIOR + "modify/proposalStateCode/pageData").contains(early));
        assertFalse(ids(SENIOR + "modify/proposalStateCode/pageData").contains(replying));
        // Filters the list to the three test ids first, so other data cannot affect the result;
        // only the replying proposal may remain.
        assertEquals(List.of(replying), ids(SENIOR + "modify/ResultCode/pageData").stream().filter(List.of(early, replying, scored)::contains).collect(Collectors.toList()));
        // orElseThrow fails the test if the replying proposal is missing from the undertake list.
        NutMap row = rows(SENIOR + "modify/undertake/pageData").stream().filter(v -> replying.equals(v.getString("id"))).findFirst().orElseThrow();
        assertEquals("教务处", row.getString("pruMaster"));
        assertEquals("后勤处", row.getString("pruSlave"));
        assertFalse(ids(SENIOR + "modify/undertake/pageData").contains(scored));
        assertTrue(ids(SENIOR + "modify/feedback/pageData").contains(scored));
        assertFalse(ids(SENIOR + "modify/feedback/pageData").contains(replying));
        assertTrue(ids(SENIOR + "second/pageData").containsAll(List.of(replying, scored)));
        assertFalse(ids(SENIOR + "second/pageData").contains(early));
        assertTrue(ids(SENIOR + "again/pageData").containsAll(List.of(early, replying, scored)));
        assertTrue(ids(SENIOR + "modify/proposalBasicInfo/pageData").containsAll(List.of(early, replying, scored)));
    }

    /**
     * Inserts one feedback round by admin and returns its id.
     */
    private String feedback(String id, int number, String code) {
        ProposalFeedback f = new ProposalFeedback();
        f.setProposalId(id);
        f.setFeedbackNumber(number);
        f.setFeedbackCode(code);
        f.setFeedbackPerson(adminId());
        return dao().insert(f).getId();
    }

    @Test
    public void correctFeedback() throws Exception {
        String id = proposal("反馈", ProposalState.UNIT_REPLY_IMPLEMENTATION, "determine");
        feedback(id, 1, "NotSatisfied");
        String second = feedback(id, 2, "BasicallySatisfied");
        // The list shows the name of the latest round's code: 基本满意 for round 2's
        // BasicallySatisfied, not round 1's NotSatisfied.
        NutMap row = rows(SENIOR + "modify/feedback/pageData").stream().filter(v -> id.equals(v.getString("id"))).findFirst().orElseThrow();
        assertEquals("基本满意", row.getString("feedBackResultName"));
        List<NutMap> rounds = post(SENIOR + "modify/feedback/getFeedbackData", "id", id).getList("data", NutMap.class);
        // Rounds come back newest first, [2, 1], with the feedback person's login name joined in.
        assertEquals(List.of(2, 1), rounds.stream().map(v -> v.getInt("feedbackNumber")).collect(Collectors.toList()));
        assertEquals("admin", rounds.get(0).getString("loginname"));
        post(SENIOR + "modify/feedback/doEdit", "id", second, "feedbackCode", "satisfied", "feedbackOpinion", "很好");
        ProposalFeedback f = dao().fetch(ProposalFeedback.class, second);
        assertEquals("satisfied", f.getFeedbackCode());
        assertEquals("很好", f.getFeedbackOpinion());
    }

    @Test
    public void editBasicInfoChangesOnlyWhatIsSent() throws Exception {
        String id = proposal("旧名", ProposalState.CASE, null);
        // Only name and brief are sent, so the state must stay at CASE.
        assertEquals(0, post(SENIOR + "modify/proposalBasicInfo/updateBasicInfo", "id", id, "proposalName", "新名", "brief", "<p>案由</p>").getInt("code"));
        ProposalInfo p = info(id);
        assertEquals("新名", p.getProposalName());
        assertEquals("<p>案由</p>", p.getBrief());
        assertEquals(ProposalState.CASE, p.getStateCode());
    }

    private void seconded(String id) {
        ProposalSeconded s = new ProposalSeconded();
        s.setProposalId(id);
        s.setSeconderId(adminId());
        dao().insert(s);
    }

    @Test
    public void setStateBackWithAndWithoutClearingSeconders() throws Exception {
        String kept = proposal("保留附议", ProposalState.DELEGATION, null);
        String cleared = proposal("清除附议", ProposalState.DELEGATION, null);
        // Both proposals get a seconder and delegationAuditId a1, so the two state changes can be
        // compared.
        for (String id : new String[]{kept, cleared}) {
            seconded(id);
            dao().update(ProposalInfo.class, org.nutz.dao.Chain.make("delegationAuditId", "a1"), Cnd.where("id", "=", id));
        }
        // Without isDelete the state changes but the audit id and the seconder stay.
        post(SENIOR + "modify/proposalStateCode/doConfirm", "id", kept, "stateCode", ProposalState.INVIRTE);
        // isDelete true also clears delegationAuditId and removes the seconders.
        post(SENIOR + "modify/proposalStateCode/doConfirm", "id", cleared, "stateCode", ProposalState.UNSUBMIT, "isDelete", true);
        assertEquals(ProposalState.INVIRTE, info(kept).getStateCode());
        assertEquals("a1", info(kept).getDelegationAuditId());
        assertEquals(1, dao().count(ProposalSeconded.class, Cnd.where("proposalId", "=", kept)));
        assertEquals(ProposalState.UNSUBMIT, info(cleared).getStateCode());
        assertNull(info(cleared).getDelegationAuditId());
        assertEquals(0, dao().count(ProposalSeconded.class, Cnd.where("proposalId", "=", cleared)));
    }

    @Test
    public void redoFilingReplacesResultAndUnits() throws Exception {
        String id = proposal("重新立案", ProposalState.UNITREPLY, "determine");
        reply(id, U1, 1);
        reply(id, U2, 2);
        // Switching to opinion with host U2 moves the proposal to EXECUTORREAD and replaces both
        // reply rows with one for U2.
        assertEquals(0, post(SENIOR + "modify/ResultCode/doEdit", "id", id, "resultCode", "opinion", "determineTypeCode", "emphasis",
                "hostUnit", U2, "opinion", "改为意见").getInt("code"));
        ProposalInfo p = info(id);
        assertEquals("opinion", p.getResultCode());
        assertEquals("emphasis", p.getDetermineTypeCode());
        assertEquals(ProposalState.EXECUTORREAD, p.getStateCode());
        // caseAuditId points to a new audit row with its own id, tied to the proposal and carrying
        // the opinion and admin's login name.
        ProposalAudit audit = dao().fetch(ProposalAudit.class, p.getCaseAuditId());
        assertNotEquals(id, audit.getId());
        assertEquals(id, audit.getProposalId());
        assertEquals("改为意见", audit.getOpinion());
        assertEquals("admin", audit.getLoginName());
        List<ProposalReply> rs = replies(id);
        assertEquals(1, rs.size());
        assertEquals(U2, rs.get(0).getReplyUnitId());
    }

    @Test
    public void changeUnitsAndSendBackToReply() throws Exception {
        String id = proposal("换承办单位", ProposalState.LEADERAUDIT, "determine");
        reply(id, U1, 1);
        reply(id, U2, 2);
        // isChangeProcess true sends the proposal from LEADERAUDIT back to UNITREPLY, with U2 as
        // the only unit and now host (type 1).
        assertEquals(0, post(SENIOR + "modify/undertake/doEdit", "id", id, "hostUnit", U2, "isChangeProcess", true).getInt("code"));
        List<ProposalReply> rs = replies(id);
        assertEquals(1, rs.size());
        assertEquals(U2, rs.get(0).getReplyUnitId());
        assertEquals(1, (int) rs.get(0).getUndertakeType());
        assertEquals(ProposalState.UNITREPLY, info(id).getStateCode());
    }

    @Test
    public void addHelpUnitAndEditCaseUnitOpinion() throws Exception {
        String id = proposal("加协办单位", ProposalState.UNITREPLY, "determine");
        reply(id, U1, 1);
        // An existing case-unit audit with an old opinion; doEdit must update this same row, found
        // again by auditId below.
        ProposalAudit audit = new ProposalAudit();
        audit.setOpinion("旧意见");
        String auditId = dao().insert(audit).getId();
        dao().update(ProposalInfo.class, org.nutz.dao.Chain.make("caseUnitAuditId", auditId), Cnd.where("id", "=", id));
        // U1 stays host and U2 is added as helper, giving two reply rows in host-first order.
        post(SENIOR + "modify/undertake/doEdit", "id", id, "hostUnit", U1, "helpUnits", U2, "opinion", "新意见");
        List<ProposalReply> rs = replies(id);
        assertEquals(List.of(U1, U2), rs.stream().map(ProposalReply::getReplyUnitId).collect(Collectors.toList()));
        assertEquals("新意见", dao().fetch(ProposalAudit.class, auditId).getOpinion());
    }

    @Test
    public void reType() throws Exception {
        String id = proposal("重新分类", ProposalState.CASE, null);
        post(SENIOR + "again/reType", "id", id, "typeId", TYPE);
        assertEquals(TYPE, info(id).getTypeId());
    }

    @Test
    public void urgeOneThenTwoAndReadHistory() throws Exception {
        String a = proposal("催办一", ProposalState.UNITREPLY, "determine");
        String b = proposal("催办二", ProposalState.UNITREPLY, "determine");
        // One urge on a, then the batch urges a and b, so a ends with 2 records and b with 1.
        NutMap one = post(SENIOR + "urge/doUrge", "proposalId", a).getAs("data", NutMap.class);
        assertEquals(a, one.getString("proposalId"));
        post(SENIOR + "urge/doBatchUrge", "ids", a, "ids", b);
        List<NutMap> history = post(SENIOR + "urge/findUrgeRecord", "proposalId", a).getList("data", NutMap.class);
        assertEquals(2, history.size());
        // Both urges of a were made by admin, so the first record holds admin's id whatever the
        // order.
        assertEquals(adminId(), history.get(0).getString("urgeUser"));
        assertEquals(1, dao().count(ProposalUrge.class, Cnd.where("proposalId", "=", b)));
        NutMap row = rows(SENIOR + "urge/pageData").stream().filter(v -> a.equals(v.getString("id"))).findFirst().orElseThrow();
        assertEquals(2, row.getInt("urgeNum"));
    }

    @Test
    public void batchDeleteRemovesProposalsAndTheirRows() throws Exception {
        String a = proposal("删除一", ProposalState.UNITREPLY, "determine");
        String b = proposal("删除二", ProposalState.CASE, null);
        reply(a, U1, 1);
        seconded(b);
        // Deletion must also remove a's reply rows and b's seconder rows.
        assertEquals(0, post("/platform/proposal/delete/doBatchDelete", "proposalIds", a, "proposalIds", b).getInt("code"));
        assertNull(info(a));
        assertNull(info(b));
        assertTrue(replies(a).isEmpty());
        assertEquals(0, dao().count(ProposalSeconded.class, Cnd.where("proposalId", "=", b)));
    }

    @Test
    public void batchDeleteWithoutIdsIsRefused() throws Exception {
        // With no proposalIds the call is refused with the message 参数错误.
        assertEquals("参数错误", post("/platform/proposal/delete/doBatchDelete").getString("msg"));
    }

    @Test
    public void seniorChangesNeedTheirPermission() throws Exception {
        String id = proposal("无权修改", ProposalState.UNITREPLY, "determine");
        reply(id, U1, 1);
        reply(id, U2, 2);
        seconded(id);
        String f = feedback(id, 1, "NotSatisfied");
        login("db1", "db123");
        // Each entry is a url followed by name/value pairs, passed on through copyOfRange; db1 is
        // expected to be refused every one.
        for (Object[] call : new Object[][]{{SENIOR + "modify/feedback/doEdit", "id", f, "feedbackCode", "satisfied"},
                {SENIOR + "modify/proposalBasicInfo/updateBasicInfo", "id", id, "proposalName", "改名"},
                {SENIOR + "modify/proposalStateCode/doConfirm", "id", id, "stateCode", ProposalState.UNSUBMIT, "isDelete", true},
                {SENIOR + "again/reType", "id", id, "typeId", TYPE}, {SENIOR + "modify/undertake/doEdit", "id", id, "hostUnit", U2},
                {SENIOR + "modify/ResultCode/doEdit", "id", id, "resultCode", "opinion", "hostUnit", U2},
                {SENIOR + "urge/doUrge", "proposalId", id}, {SENIOR + "urge/doBatchUrge", "ids", id},
                {"/platform/proposal/delete/doBatchDelete", "proposalIds", id}}) {
            // getBoolean defaults to true, so a call passes only when the reply says ok false; the
            // url is the failure message.
            assertFalse(call[0].toString(), post(call[0].toString(), java.util.Arrays.copyOfRange(call, 1, call.length)).getBoolean("ok", true));
        }
        // Checks every row touched above, so a refused call that still wrote data would fail here.
        ProposalInfo p = info(id);
        assertEquals("无权修改", p.getProposalName());
        assertEquals(ProposalState.UNITREPLY, p.getStateCode());
        assertEquals("determine", p.getResultCode());
        assertNull(p.getTypeId());
        assertEquals("NotSatisfied", dao().fetch(ProposalFeedback.class, f).getFeedbackCode());
        assertEquals(List.of(U1, U2), replies(id).stream().map(ProposalReply::getReplyUnitId).collect(Collectors.toList()));
        assertEquals(1, dao().count(ProposalSeconded.class, Cnd.where("proposalId", "=", id)));
        assertEquals(0, dao().count(ProposalUrge.class, Cnd.where("proposalId", "=", id)));
    }
}
