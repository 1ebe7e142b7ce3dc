/*
 * Drives the handling stage of proposals over HTTP: units reply and fill in implementation, the
 * proposer scores and withdraws feedback, the executor committee reads and revokes, units sign for
 * their part, and Word exports are parsed back to text. Each test builds its own proposal with
 * proposal(), which inserts the row directly and then calls ProposalReplyService.assignUndertake
 * so U1 hosts and U2 helps. replied() then pushes a proposal through a submitted reply and
 * committee approval. Tests switch users with login() and check results both in the JSON replies
 * and in the rows read through dao().
 */
package io.v.nutz.test;

import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalFeedback;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalReplyForward;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.models.ProposalUnderTakeFirstOpinion;
import io.v.nutz.proposal.services.ProposalReplyService;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.models.Sys_user_role;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.Mvcs;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/**
 * 承办单位答复、答复及落实、反馈评分、执委会审阅、承办单位签收、已办结查询
 */
public class ReplyTest extends WebTestBase {

    /**
     * URL prefixes of the handling screens; each test appends the action name.
     */
    private static final String REPLY = "/platform/proposal/transact/reply/";
    private static final String IMPL = "/platform/proposal/transact/replyImplementation/";
    private static final String FEEDBACK = "/platform/proposal/transact/feedback/";
    private static final String EXECUTOR = "/platform/proposal/transact/executorRead/";
    private static final String UNDERTAKE = "/platform/proposal/transact/underTakeRead/";
    /**
     * Fixed ids for the meeting and the two units; proposal() assigns U1 as host and U2 as helper.
     */
    private static final String MEETING = "90000000000000000000000000000001";
    private static final String U1 = "94000000000000000000000000000001";
    private static final String U2 = "94000000000000000000000000000002";
    /**
     * Signature image sent with replies, feedback and audits; one test compares the stored sign
     * back to this exact string.
     */
    private static final String SIGN = "data:image/png;base64,iVBORw0KGgo=";

    /**
     * A login name with no user makes fetch return null, so getId throws here.
     */
    private String userId(String loginname) {
        return dao().fetch(Sys_user.class, Cnd.where("loginname", "=", loginname)).getId();
    }

    /** 提案：经程序交办教务处主办、后勤处协办，各一条第 1 轮答复记录 */
    private String proposal(String name, int stateCode, String creator) {
        // The row goes straight into the given state, skipping the earlier workflow steps, with
        // resultCode determine and U1 as implementing unit.
        ProposalInfo p = new ProposalInfo();
        p.setProposalName(name);
        p.setStateCode(stateCode);
        p.setCreateUser(userId(creator));
        p.setTeacherMeetingId(MEETING);
        p.setResultCode("determine");
        p.setImplementUnitId(U1);
        p.setCreateTime(new Date());
        String id = dao().insert(p).getId();
        // Reply rows come from the service itself, taken from the running app's Ioc container,
        // with U1 as host and U2 as the only helper.
        Mvcs.ctx().getDefaultIoc().get(ProposalReplyService.class).assignUndertake(id, U1, List.of(U2));
        return id;
    }

    private ProposalReply reply(String proposalId, String unit) {
        // Returns one unit's reply row, or null if that unit has none for the proposal.
        return dao().fetch(ProposalReply.class, Cnd.where("proposalId", "=", proposalId).and("replyUnitId", "=", unit));
    }

    /** 主办单位提交答复、专委会通过：提案到领导审批答复环节 */
    private void replied(String proposalId) throws Exception {
        // The host unit submits with isSave false and zwh approves the U1 reply with flag true;
        // zwh stays signed in, so callers sign in again before acting.
        login("jwc", "unit123");
        assertEquals("0", saveReply(proposalId, "<p>已安排落实</p>", false));
        login("zwh", "audit123");
        post("/platform/proposal/transact/audit/doAudit", "undertakeId", U1, "audit", "{\"proposalId\":\"" + proposalId + "\",\"flag\":true}");
        assertEquals(ProposalState.LEADERAUDIT.intValue(), state(proposalId));
    }

    private int state(String id) {
        // Reads the state code fresh from the database, so it reflects the requests just sent.
        return dao().fetch(ProposalInfo.class, id).getStateCode();
    }

    private List<String> column(NutMap re, String key) {
        // Pulls one field from every row in data.list of a paged reply; a reply without data
        // throws instead of giving an empty list.
        return re.getAs("data", NutMap.class).getList("list", NutMap.class).stream().map(v -> v.getString(key)).collect(Collectors.toList());
    }

    private String docText(String url) throws Exception {
        // Downloads the bytes at url, parses them as a .docx with Apache POI and returns the plain
        // text for contains checks.
        return new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(getBytes(url).body()))).getText();
    }

    private String saveReply(String id, String content, boolean isSave) throws Exception {
        // Content goes into the JSON unescaped, so it must not hold quotes; isSave true keeps a
        // draft and false submits, as the tests below show, and the returned code is 0 on success.
        return post(REPLY + "audit", "data", "{\"proposalId\":\"" + id + "\",\"replyUnitId\":\"" + U1 + "\",\"replyResult\":\"可以办理\",\"replyContent\":\"" + content + "\"}",
                "replySign", SIGN, "isSave", isSave).getString("code");
    }

    @Test
    public void screensOpen() throws Exception {
        loginAdmin();
        // The url doubles as the assertion message, so a failure names the screen that did not
        // answer 200.
        for (String url : new String[]{"reply", "replyImplementation", "feedback", "executorRead", "underTakeRead", "allFinishedQuery"}) {
            assertEquals(url, 200, get("/platform/proposal/transact/" + url).statusCode());
        }
    }

    @Test
    public void hostUnitListsProposalsToReplyAndMayReply() throws Exception {
        String id = proposal("答复列表", ProposalState.UNITREPLY, "admin");
        login("jwc", "unit123");
        assertTrue(column(post(REPLY + "pageData", "isAudit", "false"), "id").contains(id));
        // For the host unit at UNITREPLY, checkCanReply is expected to give valid 0.
        NutMap can = post(REPLY + "checkCanReply", "proposalId", id, "underTakeId", U1).getAs("data", NutMap.class);
        assertEquals(0, can.getInt("valid"));
        // 协办单位无需答复（配置），不在后勤处的待答复列表中
        login("hqc", "unit123");
        assertFalse(column(post(REPLY + "pageData", "isAudit", "false"), "id").contains(id));
    }

    @Test
    public void savedReplyStaysOpenAndSubmittedReplyAwaitsTheCommittee() throws Exception {
        String id = proposal("保存并提交答复", ProposalState.UNITREPLY, "admin");
        login("jwc", "unit123");
        // A draft save keeps isReply false, yet its content can already be read back through
        // findOnReply.
        assertEquals("0", saveReply(id, "草稿", true));
        assertFalse(reply(id, U1).getIsReply());
        assertEquals("草稿", post(REPLY + "findOnReply", "proposalId", id, "replyUnitId", U1).getAs("data", NutMap.class).getString("replyContent"));
        // Submitting sets isReply and the replying person and stores the signature, while the
        // proposal waits at UNITREPLY for the committee.
        assertEquals("0", saveReply(id, "正式答复", false));
        ProposalReply r = reply(id, U1);
        assertTrue(r.getIsReply());
        assertEquals(userId("jwc"), r.getReplyPersonId());
        assertEquals(SIGN, post(REPLY + "findOnReply", "proposalId", id, "replyUnitId", U1).getAs("data", NutMap.class).getString("sign"));
        assertEquals(ProposalState.UNITREPLY.intValue(), state(id));
        // 分管校领导收到审批待办
        assertNotNull(dao().fetch(io.v.nutz.todoTask.TodoTask.class, r.getLeaderAuditReplyTaskId()));
    }

    @Test
    public void replyIsForwardedToAColleague() throws Exception {
        String id = proposal("转发答复", ProposalState.UNITREPLY, "admin");
        login("jwc", "unit123");
        // The colleague list for U1 must hold only jwc2, with the signed-in jwc left out.
        List<NutMap> users = post(REPLY + "findSameUnitUser/" + U1).getList("data", NutMap.class);
        assertEquals(List.of("jwc2"), users.stream().map(u -> u.getString("loginname")).collect(Collectors.toList()));
        // The forward body is a JSON array with one entry per reply and target user.
        post(REPLY + "doForwardReply", "data", "[{\"proposalId\":\"" + id + "\",\"replyUnitId\":\"" + U1 + "\",\"userId\":\"" + userId("jwc2") + "\"}]");
        ProposalReplyForward f = dao().fetch(ProposalReplyForward.class, Cnd.where("proposalId", "=", id));
        assertEquals(reply(id, U1).getId(), f.getReplyId());
        login("jwc2", "unit123");
        assertTrue(column(post(REPLY + "pageData", "isAudit", "false"), "replyId").contains(f.getReplyId()));
    }

    @Test
    public void rollBackReopensTheReply() throws Exception {
        String id = proposal("退回答复", ProposalState.UNITREPLY, "admin");
        // replied() leaves the proposal at LEADERAUDIT with a submitted reply, so the rollback has
        // something to undo.
        replied(id);
        loginAdmin();
        post(REPLY + "doRollBack", "proposalId", id, "replyUnitId", U1);
        assertFalse(reply(id, U1).getIsReply());
        assertEquals(ProposalState.UNITREPLY.intValue(), state(id));
    }

    @Test
    public void rollBackNeedsTheReplyPermission() throws Exception {
        String id = proposal("无权退回", ProposalState.UNITREPLY, "admin");
        replied(id);
        // Only the database row is checked: after db1's attempt the reply must still be submitted.
        login("db1", "db123");
        post(REPLY + "doRollBack", "proposalId", id, "replyUnitId", U1);
        assertTrue(reply(id, U1).getIsReply());
    }

    @Test
    public void handlingSheetAndRepliesExportAsWord() throws Exception {
        String id = proposal("导出答复的提案", ProposalState.UNITREPLY, "admin");
        replied(id);
        loginAdmin();
        // The handling sheet must name the proposal, its title and the host unit; the replies
        // export must carry the content submitted in replied().
        String sheet = docText(REPLY + "doHandleExport?proposalId=" + id);
        assertTrue(sheet.contains("导出答复的提案") && sheet.contains("提案办理单") && sheet.contains("教务处"));
        String replies = docText(REPLY + "doReplyExport?proposalId=" + id);
        assertTrue(replies.contains("导出答复的提案") && replies.contains("已安排落实"));
    }

    @Test
    public void conjoinedProposalsAreListed() throws Exception {
        String id = proposal("并案查询", ProposalState.UNITREPLY, "admin");
        loginAdmin();
        // Only checks that the proposal id appears somewhere in the serialized replies of both
        // screens.
        assertTrue(post(REPLY + "getConJoinInfoList", "proposalId", id).toString().contains(id));
        assertTrue(post(IMPL + "getConJoinInfoList", "proposalId", id).toString().contains(id));
    }

    @Test
    public void unitCannotReplyOutsideTheReplyStep() throws Exception {
        String id = proposal("已过答复环节", ProposalState.LEADERAUDIT, "admin");
        login("jwc", "unit123");
        NutMap can = post(REPLY + "checkCanReply", "proposalId", id, "underTakeId", U1).getAs("data", NutMap.class);
        assertEquals("提案不在承办单位答复环节", can.getString("msg"));
        // postRaw exposes the HTTP status, so the refused save can be checked as 500 while the
        // reply stays unsubmitted.
        assertEquals(500, postRaw(REPLY + "audit", "data", "{\"proposalId\":\"" + id + "\",\"replyUnitId\":\"" + U1 + "\"}", "isSave", false).statusCode());
        assertFalse(reply(id, U1).getIsReply());
    }

    @Test
    public void unitFillsImplementation() throws Exception {
        String id = proposal("落实情况", ProposalState.UNIT_REPLY_IMPLEMENTATION, "admin");
        login("jwc", "unit123");
        assertTrue(column(post(IMPL + "pageData", "isAudit", "false"), "id").contains(id));
        // With isSave true the test expects the implementation state stored, isImplementState set
        // and the proposal moved to CASE_FINISH_OPINION.
        post(IMPL + "audit", "data", "{\"proposalId\":\"" + id + "\",\"replyUnitId\":\"" + U1 + "\",\"implementState\":\"部分落实\"}", "replySign", SIGN, "isSave", true);
        ProposalReply r = reply(id, U1);
        assertTrue(r.getIsImplementState());
        assertEquals("部分落实", r.getImplementState());
        assertEquals(ProposalState.CASE_FINISH_OPINION.intValue(), state(id));
        assertEquals(0, post(IMPL + "confirmHandlingRemind", "data", "[{\"replyUnitId\":\"" + U1 + "\",\"proposalName\":\"落实情况\"}]").getInt("code"));
    }

    @Test
    public void proposerScoresWithdrawsAndExportsFeedback() throws Exception {
        String id = proposal("反馈评分", ProposalState.UNITREPLY, "jwc");
        // other belongs to admin and also sits at the scoring step, so it checks that jwc sees
        // only proposals it created.
        String other = proposal("别人的提案", ProposalState.FEEDBACKSCORE, "admin");
        replied(id);
        // Sets the state straight to FEEDBACKSCORE in the database, skipping the leader steps
        // after replied().
        dao().update(ProposalInfo.class, Chain.make("stateCode", ProposalState.FEEDBACKSCORE), Cnd.where("id", "=", id));
        login("jwc", "unit123");
        List<String> mine = column(post(FEEDBACK + "pageData"), "id");
        assertTrue(mine.contains(id) && !mine.contains(other));
        // Scoring creates feedback round 1 with a stored signature and moves the proposal on to
        // UNIT_REPLY_IMPLEMENTATION.
        post(FEEDBACK + "doFeedback", "feedback", "{\"proposalId\":\"" + id + "\",\"feedbackCode\":\"satisfied\",\"feedbackOpinion\":\"<p>很好</p>\"}", "scoreSign", SIGN);
        ProposalFeedback fb = dao().fetch(ProposalFeedback.class, Cnd.where("proposalId", "=", id));
        assertEquals(1, fb.getFeedbackNumber().intValue());
        assertNotNull(fb.getScoreSignId());
        assertEquals(ProposalState.UNIT_REPLY_IMPLEMENTATION.intValue(), state(id));
        // In the isAudit list the scored row must offer canRollBack; get() fails the test if the
        // row is missing.
        assertTrue(post(FEEDBACK + "pageData", "isAudit", "true").getAs("data", NutMap.class).getList("list", NutMap.class).stream()
                .filter(v -> id.equals(v.getString("id"))).findFirst().get().getBoolean("canRollBack"));
        String doc = docText(FEEDBACK + "doExport?proposalId=" + id);
        // 可以办理（√） comes from the replyResult sent by saveReply, 满意（√） from feedbackCode satisfied
        // and 很好 from the opinion.
        assertTrue(doc.contains("反馈评分") && doc.contains("可以办理（√）") && doc.contains("满意（√）") && doc.contains("很好"));
        // Withdrawing puts the proposal back at FEEDBACKSCORE and deletes its feedback rows.
        post(FEEDBACK + "doWithdraw", "proposalId", id);
        assertEquals(ProposalState.FEEDBACKSCORE.intValue(), state(id));
        assertEquals(0, dao().count(ProposalFeedback.class, Cnd.where("proposalId", "=", id)));
    }

    @Test
    public void onlyTheProposerWithdrawsFeedback() throws Exception {
        String id = proposal("别人撤回反馈", ProposalState.UNIT_REPLY_IMPLEMENTATION, "jwc");
        // Feedback is inserted directly on jwc's proposal, so hqc, who did not create it, tries
        // the withdraw and must change nothing.
        ProposalFeedback fb = new ProposalFeedback();
        fb.setProposalId(id);
        fb.setFeedbackNumber(1);
        dao().insert(fb);
        login("hqc", "unit123");
        post(FEEDBACK + "doWithdraw", "proposalId", id);
        assertEquals(ProposalState.UNIT_REPLY_IMPLEMENTATION.intValue(), state(id));
        assertEquals(1, dao().count(ProposalFeedback.class, Cnd.where("proposalId", "=", id)));
    }

    @Test
    public void feedbackExportsBeforeAnyReply() throws Exception {
        // Reply rows exist from assignUndertake but none is submitted, and the export must still
        // render the proposal name.
        String id = proposal("尚无答复的提案", ProposalState.FEEDBACKSCORE, "admin");
        loginAdmin();
        assertTrue(docText(FEEDBACK + "doExport?proposalId=" + id).contains("尚无答复的提案"));
    }

    @Test
    public void feedbackIsRefusedOutsideTheScoringStep() throws Exception {
        String id = proposal("未到反馈", ProposalState.UNITREPLY, "jwc");
        login("jwc", "unit123");
        // At UNITREPLY the scoring call is expected to fail with 500 and write no feedback row.
        assertEquals(500, postRaw(FEEDBACK + "doFeedback", "feedback", "{\"proposalId\":\"" + id + "\",\"feedbackCode\":\"satisfied\"}").statusCode());
        assertEquals(0, dao().count(ProposalFeedback.class, Cnd.where("proposalId", "=", id)));
    }

    @Test
    public void executorReadsAndRevokes() throws Exception {
        String a = proposal("执委会甲", ProposalState.EXECUTORREAD, "admin");
        String b = proposal("执委会乙", ProposalState.EXECUTORREAD, "admin");
        loginAdmin();
        assertTrue(column(post(EXECUTOR + "pageData", "isAudit", "false", "meetingId", MEETING), "id").containsAll(List.of(a, b)));
        // proposalIds is repeated to audit both proposals in one call; the other JSON picks
        // determine and determineTypeCode adds emphasis.
        post(EXECUTOR + "audit", "proposalIds", a, "proposalIds", b, "audit", "{\"opinion\":\"同意立案\",\"other\":\"determine\"}",
                "determineTypeCode", "emphasis", "sign", SIGN);
        ProposalInfo ia = dao().fetch(ProposalInfo.class, a);
        assertEquals(ProposalState.BRANCHLEADERREAD, ia.getStateCode());
        // The stored other JSON merges resultCode and determineCode; whitespace is stripped so
        // formatting does not affect the comparison.
        assertEquals("{\"resultCode\":\"determine\",\"determineCode\":\"emphasis\"}", dao().fetch(ProposalAudit.class, ia.getExecutorOpinion()).getOther().replaceAll("\\s", ""));
        assertEquals(ProposalState.BRANCHLEADERREAD.intValue(), state(b));
        assertEquals("撤回成功!", post(EXECUTOR + "rollback", "proposalId", a).getString("msg"));
        assertNull(dao().fetch(ProposalInfo.class, a).getExecutorOpinion());
        assertEquals(ProposalState.EXECUTORREAD.intValue(), state(a));
        // Uses ia, read before the rollback, since executorOpinion is now null; the old audit row
        // must be gone.
        assertNull(dao().fetch(ProposalAudit.class, ia.getExecutorOpinion()));
    }

    @Test
    public void executorSendLooksUpTheCommittee() throws Exception {
        // Gives admin the role id shown, scoped to MEETING through jdhid, before doSend is called
        // for that meeting.
        Sys_user_role role = new Sys_user_role();
        role.setUserId(userId("admin"));
        role.setRoleId("9198553383294ba7ba3f27be184d15fc");
        role.setJdhid(MEETING);
        dao().insert(role);
        loginAdmin();
        assertEquals(0, post(EXECUTOR + "doSend", "meetingId", MEETING).getInt("code"));
    }

    @Test
    public void unitSignsForItsProposalAndSeesTheOthers() throws Exception {
        String id = proposal("签收提案", ProposalState.UNITREPLY, "admin");
        login("hqc", "unit123");
        // hqc's signing list must show the proposal with U2 as its undertaking unit; the row's
        // prId is reused below.
        NutMap row = post(UNDERTAKE + "pageData").getAs("data", NutMap.class).getList("list", NutMap.class).stream()
                .filter(v -> id.equals(v.getString("id"))).findFirst().get();
        assertEquals(U2, row.getString("underTakeId"));
        // Refusing and then accepting leaves one first-opinion row, which holds the later answer
        // with canTake true.
        post(UNDERTAKE + "doAudit", "id", id, "resultCode", false, "opinion", "不属本单位职责", "underTakeId", U2);
        post(UNDERTAKE + "doAudit", "id", id, "resultCode", true, "opinion", "可以办理", "underTakeId", U2);
        assertEquals(1, dao().count(ProposalUnderTakeFirstOpinion.class, Cnd.where("proposalId", "=", id)));
        NutMap opinion = post(UNDERTAKE + "getUnderTakeFirstOpinion", "proposalId", id, "underTakeId", U2).getAs("data", NutMap.class);
        assertEquals("可以办理", opinion.getString("opinion"));
        assertTrue(opinion.getBoolean("canTake"));
        // The read list shows the other undertaking units of the proposal, here only U1.
        List<NutMap> others = post(UNDERTAKE + "getUnderTakeReadList", "id", id, "prId", row.getString("prId")).getList("data", NutMap.class);
        assertEquals(List.of(U1), others.stream().map(v -> v.getString("underTakeId")).collect(Collectors.toList()));
    }

    @Test
    public void unitCannotSignForAnotherUnit() throws Exception {
        String id = proposal("代签", ProposalState.UNITREPLY, "admin");
        login("hqc", "unit123");
        // hqc signs in the name of U1 instead of U2, and no first-opinion row may be written.
        post(UNDERTAKE + "doAudit", "id", id, "resultCode", true, "opinion", "代签", "underTakeId", U1);
        assertEquals(0, dao().count(ProposalUnderTakeFirstOpinion.class, Cnd.where("proposalId", "=", id)));
    }

    @Test
    public void oneProposalExportsAsWord() throws Exception {
        String id = proposal("导出单个提案", ProposalState.UNITREPLY, "admin");
        // hqc is added as seconder; the export is then expected to show 后勤处负责人 along with the host
        // unit 教务处.
        ProposalSeconded s = new ProposalSeconded();
        s.setProposalId(id);
        s.setSeconderId(userId("hqc"));
        s.setSecondedTime(new Date());
        dao().insert(s);
        loginAdmin();
        String text = docText(UNDERTAKE + "oneProposalExport?proposalId=" + id);
        assertTrue(text.contains("导出单个提案") && text.contains("后勤处负责人") && text.contains("教务处"));
    }

    @Test
    public void finishedQueryListsOnlyFinishedProposals() throws Exception {
        // Only the FINISH proposal may appear in the finished query for MEETING.
        String done = proposal("已办结", ProposalState.FINISH, "admin");
        String open = proposal("未办结", ProposalState.CASE_FINISH_OPINION, "admin");
        loginAdmin();
        List<String> ids = column(post("/platform/proposal/transact/allFinishedQuery/pageData", "meetingId", MEETING), "id");
        assertTrue(ids.contains(done) && !ids.contains(open));
    }
}
