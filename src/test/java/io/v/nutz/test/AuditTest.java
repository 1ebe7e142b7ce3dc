/*
 * Web tests for the proposal audit chain. Helpers insert proposals through the dao at a chosen
 * stateCode, log in as role users and post to the transact endpoints; the assertions then check
 * stateCode moves, audit and signature rows and list contents. Several cases depend on each other:
 * a unit reply leaves a proposal at 900, a committee pass moves it to 1000 and leader approval to
 * 1100, while branch leader reading moves 750 to 775 and principal reading 775 to 800. Export
 * tests write files under src/main/resources/export and remove them afterwards.
 */
package io.v.nutz.test;

import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalBranchLeaderAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalRelationUndertake;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.services.ProposalReplyService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.todoTask.TodoTask;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.json.Json;
import org.nutz.lang.Files;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.Mvcs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;

/**
 * 审核链：预审、团长审核、专委会审核、领导审批、分管领导批示、校长审阅、领导查看
 */
public class AuditTest extends WebTestBase {

    /**
     * These fixed ids must match existing rows; for example, getUnderTakeName is expected to name
     * UNIT1 教务处, and JWC is the user recorded as creator.
     */
    private static final String MEETING = "90000000000000000000000000000001";
    private static final String DBT = "91000000000000000000000000000001";
    private static final String UNIT1 = "94000000000000000000000000000001";
    private static final String UNIT2 = "94000000000000000000000000000002";
    private static final String JWC = "b0000000000000000000000000000801";
    /**
     * A data URL passed wherever an endpoint needs a signature; the tests only check that a
     * Sys_signature row was stored.
     */
    private static final String SIGN = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * Common URL prefix of every transact endpoint.
     */
    private static final String T = "/platform/proposal/transact/";
    /**
     * A shared counter that keeps proposal codes distinct within a run. proposal() reads the value
     * for the name, then increments it for the code; for example, the name 审核提案202690000 gets the
     * code 202690001.
     */
    private static final AtomicInteger CODE = new AtomicInteger(202690000);

    /**
     * Inserts a proposal directly through the dao at the given stateCode, bypassing every
     * controller check, with a resultCode of "determine".
     */
    private ProposalInfo proposal(int stateCode) {
        ProposalInfo p = new ProposalInfo();
        p.setProposalName("审核提案" + CODE.get());
        p.setProposalCode(String.valueOf(CODE.incrementAndGet()));
        p.setStateCode(stateCode);
        p.setTeacherMeetingId(MEETING);
        p.setDelegationId(DBT);
        p.setCreateUser(JWC);
        p.setCreateTime(new Date());
        p.setResultCode("determine");
        return dao().insert(p);
    }

    /** 经程序交办：教务处主办、后勤处协办（同一分管领导），停在 stateCode 环节 */
    private ProposalInfo assigned(int stateCode) {
        // assignUndertake is called through the IoC service rather than over HTTP, so no login is
        // needed for this step.
        ProposalInfo p = proposal(stateCode);
        Mvcs.ctx().getDefaultIoc().get(ProposalReplyService.class).assignUndertake(p.getId(), UNIT1, List.of(UNIT2));
        return p;
    }

    /** 承办单位负责人（教务处 jwc、后勤处 hqc）提交答复 */
    private void reply(ProposalInfo p, String unit) throws Exception {
        // jwc answers for UNIT1 and hqc for UNIT2, both with password unit123. isSave false
        // submits the reply instead of only saving it.
        ok(login(UNIT1.equals(unit) ? "jwc" : "hqc", "unit123"));
        ok(post(T + "reply/audit", "isSave", false, "data", "{\"proposalId\":\"" + p.getId() + "\",\"replyUnitId\":\"" + unit + "\",\"replyContent\":\"答复\"}"));
    }

    private void committee(ProposalInfo p, String unit, boolean pass) throws Exception {
        as("zwh");
        // With a null unit the audit is not tied to one undertaking unit; passedProposal relies on
        // this to pass both replies at once.
        ok(post(T + "audit/doAudit", "undertakeId", unit, "sign", SIGN, "audit", "{\"proposalId\":\"" + p.getId() + "\",\"flag\":" + pass + ",\"opinion\":\"审核\"}"));
    }

    /** 两个单位都已答复、专委会都已通过：提案在领导审批答复环节 */
    private ProposalInfo passedProposal() throws Exception {
        // This follows the path 900 → both replies → committee pass → 1000; the assertion stops
        // dependent tests early if the chain breaks.
        ProposalInfo p = assigned(900);
        reply(p, UNIT1);
        reply(p, UNIT2);
        committee(p, null, true);
        assertEquals(1000, (int) info(p.getId()).getStateCode());
        return p;
    }

    private ProposalInfo info(String id) {
        return dao().fetch(ProposalInfo.class, id);
    }

    private NutMap ok(NutMap re) {
        // The whole response is the assertion message, so a failed call shows its error text.
        assertEquals(re.toString(), 0, re.getInt("code"));
        return re;
    }

    private List<NutMap> rows(NutMap re) {
        // data is either a plain list or a page map holding "list"; a JSON round trip turns either
        // kind of row into a NutMap.
        Object data = ok(re).get("data");
        Object list = data instanceof List ? data : ((java.util.Map<?, ?>) data).get("list");
        return Json.fromJsonAsList(NutMap.class, Json.toJson(list));
    }

    private List<String> ids(NutMap re, String key) {
        // Takes one field from each row, for example the "id" values used to check list
        // membership.
        return rows(re).stream().map(v -> v.getString(key)).collect(Collectors.toList());
    }

    private void as(String loginname) throws Exception {
        // Every audit-role test user shares the password audit123.
        ok(login(loginname, "audit123"));
    }

    @Test
    public void screensOpenForAdmin() throws Exception {
        loginAdmin();
        // Each screen must load for the admin with status 200 and a title ending in " - 提案管理系统".
        for (String screen : List.of("preAudit", "committee", "leader/leaderAudit", "delegation", "branchLeaderRead", "see", "principalRead", "writeproposal")) {
            HttpResponse<String> page = get(T + screen);
            assertEquals(screen, 200, page.statusCode());
            assertTrue(screen, page.body().contains(" - 提案管理系统</title>"));
        }
    }

    @Test
    public void screenNeedsItsPermission() throws Exception {
        as("yushen");
        // yushen can open preAudit but not delegation. A 302 redirect and a page saying 没有权限 both
        // count as refusal.
        assertEquals(200, get(T + "preAudit").statusCode());
        HttpResponse<String> page = get(T + "delegation");
        assertTrue(page.statusCode() == 302 || page.body().contains("没有权限"));
    }

    @Test
    public void preAuditPassKeepsProposalForCaseFiling() throws Exception {
        // At 700 the proposal shows in the unaudited preAudit list.
        ProposalInfo p = proposal(700);
        as("yushen");
        assertTrue(ids(post(T + "preAudit/pageData", "isAudit", "false", "pageSize", 100), "id").contains(p.getId()));
        ok(post(T + "preAudit/audit", "proposalId", p.getId(), "isPass", true, "sign", SIGN, "audit", "{\"opinion\":\"同意\"}"));
        ProposalInfo after = info(p.getId());
        // A pass leaves stateCode at 700 but links the audit through preAuditId, with flag true,
        // the auditor's user id and a stored signature.
        assertEquals(700, (int) after.getStateCode());
        ProposalAudit audit = dao().fetch(ProposalAudit.class, after.getPreAuditId());
        assertTrue(audit.getFlag());
        assertEquals("b0000000000000000000000000000602", audit.getUserId());
        assertNotNull(dao().fetch(Sys_signature.class, audit.getSignId()));
        // After auditing, the proposal moves from the unaudited list to the audited one.
        assertTrue(ids(post(T + "preAudit/pageData", "isAudit", "true", "pageSize", 100), "id").contains(p.getId()));
        assertFalse(ids(post(T + "preAudit/pageData", "isAudit", "false", "pageSize", 100), "id").contains(p.getId()));
    }

    @Test
    public void preAuditRefusalSendsProposalBack() throws Exception {
        ProposalInfo p = proposal(700);
        as("yushen");
        ok(post(T + "preAudit/audit", "proposalId", p.getId(), "isPass", false, "audit", "{\"opinion\":\"请补充措施\"}"));
        // A refusal sends the proposal back to 300 and clears preAuditId, but the audit row stays
        // with its opinion and flag false.
        assertEquals(300, (int) info(p.getId()).getStateCode());
        assertNull(info(p.getId()).getPreAuditId());
        ProposalAudit audit = dao().fetch(ProposalAudit.class, Cnd.where("proposalId", "=", p.getId()));
        assertEquals("请补充措施", audit.getOpinion());
        assertFalse(audit.getFlag());
    }

    @Test
    public void delegationHeadListsOwnDelegation() throws Exception {
        ProposalInfo mine = proposal(300);
        ProposalInfo other = proposal(300);
        // The second proposal is moved to another delegation so that the delegation head must not
        // see it.
        dao().update(ProposalInfo.class, org.nutz.dao.Chain.make("delegationId", "other"), Cnd.where("id", "=", other.getId()));
        as("tuanzhang");
        List<String> listed = ids(post(T + "delegation/pageData", "isAudit", "false", "pageSize", 100), "id");
        assertTrue(listed.contains(mine.getId()));
        assertFalse(listed.contains(other.getId()));
        // A keyword search by proposal code returns exactly the matching proposal from the head's
        // own delegation.
        assertEquals(List.of(mine.getId()), ids(post(T + "delegation/pageData", "searchKeyWord", mine.getProposalCode()), "id"));
    }

    @Test
    public void delegationHeadPassReportsProposal() throws Exception {
        ProposalInfo p = proposal(300);
        as("tuanzhang");
        // The delegation head's pass moves the proposal from 300 to 700 and stores an audit with
        // its opinion and signature.
        ok(post(T + "audit/doAudit", "sign", SIGN, "audit", "{\"proposalId\":\"" + p.getId() + "\",\"flag\":true,\"opinion\":\"同意上报\"}"));
        ProposalInfo after = info(p.getId());
        assertEquals(700, (int) after.getStateCode());
        ProposalAudit audit = dao().fetch(ProposalAudit.class, after.getDelegationAuditId());
        assertEquals("同意上报", audit.getOpinion());
        assertNotNull(audit.getSignId());
        assertTrue(ids(post(T + "delegation/pageData", "isAudit", "true", "pageSize", 100), "id").contains(p.getId()));
    }

    @Test
    public void delegationHeadRefusalReturnsToSeconding() throws Exception {
        ProposalInfo p = proposal(300);
        as("tuanzhang");
        ok(post(T + "audit/doAudit", "audit", "{\"proposalId\":\"" + p.getId() + "\",\"flag\":false,\"opinion\":\"不同意\"}"));
        // The delegation head's refusal goes back to 200 and leaves no delegationAuditId.
        assertEquals(200, (int) info(p.getId()).getStateCode());
        assertNull(info(p.getId()).getDelegationAuditId());
    }

    @Test
    public void delegationExportZipsWordFiles() throws Exception {
        ProposalInfo p = proposal(300);
        // The signature ids are set after insert, so the proposal is updated before export.
        p.setSignId(dao().insert(new Sys_signature(SIGN)).getId());
        p.setBrief("<p>案由<b>正文</b></p>");
        dao().update(p);
        ProposalSeconded s = new ProposalSeconded();
        s.setProposalId(p.getId());
        s.setSeconderId("b0000000000000000000000000000802");
        s.setIsAgree(true);
        s.setSeconderSignId(dao().insert(new Sys_signature(SIGN)).getId());
        s.setSecondedTime(new Date());
        dao().insert(s);
        as("tuanzhang");
        try {
            HttpResponse<byte[]> res = getBytes(T + "delegation/batchExport?meetingId=" + MEETING);
            assertEquals(200, res.statusCode());
            String doc = null;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(res.body()))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    if (e.getName().contains(p.getProposalCode())) {
                        // Only the entry whose name holds this proposal's code is opened, and its
                        // text is taken from word/document.xml.
                        doc = documentXml(zip.readAllBytes());
                    }
                }
            }
            assertNotNull(doc);
            assertTrue(doc.contains(p.getProposalName()));
            // The brief's HTML tags must be stripped in the document, so <p>案由<b>正文</b></p> reads
            // 案由正文.
            assertTrue(doc.contains("案由正文"));
            assertTrue(doc.contains("后勤处负责人"));
        } finally {
            // Export writes files into the resource folder, so the folder is deleted even when an
            // assertion fails.
            Files.deleteDir(new File("src/main/resources/export"));
        }
    }

    @Test
    public void delegationExportHoldsSeconderSignatures() throws Exception {
        ProposalInfo p = proposal(300);
        ProposalSeconded s = new ProposalSeconded();
        s.setProposalId(p.getId());
        s.setSeconderId(JWC);
        s.setIsAgree(true);
        s.setSeconderSignId(dao().insert(new Sys_signature(SIGN)).getId());
        dao().insert(s);
        as("tuanzhang");
        boolean signed = false;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(getBytes(T + "delegation/batchExport?meetingId=" + MEETING).body()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Reading the docx bytes as ISO-8859-1 maps each byte to one char, so the ASCII
                // entry path word/media/ can be found; an embedded image shows the signature was
                // drawn in.
                signed |= e.getName().contains(p.getProposalCode()) && new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1).contains("word/media/");
            }
        } finally {
            Files.deleteDir(new File("src/main/resources/export"));
        }
        assertTrue(signed);
    }

    @Test
    public void delegationHeadQueriesFinishedWithoutMeeting() throws Exception {
        as("tuanzhang");
        // Without a meetingId the finished-proposal query must still answer code 0.
        ok(post(T + "allFinishedQuery/pageData"));
    }

    @Test
    public void delegationExportLeavesOutProposalsNoLongerWaiting() throws Exception {
        ProposalInfo p = proposal(300);
        as("tuanzhang");
        try {
            // The first export runs while the proposal is waiting at 300; the proposal then moves
            // to 700 before the second export.
            getBytes(T + "delegation/batchExport?meetingId=" + MEETING);
            dao().update(ProposalInfo.class, org.nutz.dao.Chain.make("stateCode", 700), Cnd.where("id", "=", p.getId()));
            byte[] zip = getBytes(T + "delegation/batchExport?meetingId=" + MEETING).body();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    // The second zip must hold no file ending in "-<code>.docx" for the proposal
                    // that left 300.
                    assertFalse(e.getName(), e.getName().endsWith("-" + p.getProposalCode() + ".docx"));
                }
            }
        } finally {
            Files.deleteDir(new File("src/main/resources/export"));
        }
    }

    private static String documentXml(byte[] docx) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(docx))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("word/document.xml")) {
                    // Removing every tag joins text that Word splits across runs, so a check such
                    // as 案由正文 can match. The method returns null when no document.xml exists.
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]+>", "");
                }
            }
        }
        return null;
    }

    private NutMap committeeRow(String id) throws Exception {
        // orElseThrow fails the test when the proposal is missing from the committee list.
        return rows(post(T + "committee/pageData", "pageSize", 100)).stream().filter(v -> id.equals(v.getString("id"))).findFirst().orElseThrow();
    }

    @Test
    public void committeePassOfTheNeededReplyMovesOn() throws Exception {
        // Only UNIT1 replies. The proposal stays at 900 with isAllPass 0; passing that reply moves
        // it to 1000 with isAllPass 1.
        ProposalInfo p = assigned(900);
        reply(p, UNIT1);
        assertEquals(900, (int) info(p.getId()).getStateCode());
        as("zwh");
        assertEquals(0, committeeRow(p.getId()).getInt("isAllPass"));
        // 协办单位无需答复（配置）：主办单位的答复通过即进入领导审批
        committee(p, UNIT1, true);
        assertEquals(1000, (int) info(p.getId()).getStateCode());
        assertEquals(1, committeeRow(p.getId()).getInt("isAllPass"));
    }

    @Test
    public void committeeRefusalAsksUnitToReplyAgain() throws Exception {
        ProposalInfo p = assigned(900);
        reply(p, UNIT1);
        reply(p, UNIT2);
        assertEquals(900, (int) info(p.getId()).getStateCode());
        // UNIT2 passes first and UNIT1 is refused, so the refusal must not move the proposal on.
        committee(p, UNIT2, true);
        committee(p, UNIT1, false);
        Cnd unit1 = Cnd.where("proposalId", "=", p.getId()).and("replyUnitId", "=", UNIT1);
        ProposalReply refused = dao().fetch(ProposalReply.class, unit1);
        // The refused reply is reopened: isReply becomes false, its leader-audit to-do is
        // COMPLETE, and the undertaking unit's isReply is false too.
        assertFalse(refused.getIsReply());
        assertEquals("COMPLETE", dao().fetch(TodoTask.class, refused.getLeaderAuditReplyTaskId()).getStatus());
        assertFalse(dao().fetch(ProposalRelationUndertake.class, Cnd.where("proposalId", "=", p.getId()).and("undertakeId", "=", UNIT1)).getIsReply());
        assertEquals(900, (int) info(p.getId()).getStateCode());
        reply(p, UNIT1);
        // The reply is fetched again because answering anew links an ACTIVE to-do; only then can a
        // pass move the proposal to 1000.
        assertEquals("ACTIVE", dao().fetch(TodoTask.class, dao().fetch(ProposalReply.class, unit1).getLeaderAuditReplyTaskId()).getStatus());
        committee(p, UNIT1, true);
        assertEquals(1000, (int) info(p.getId()).getStateCode());
    }

    @Test
    public void replyAtLeaderAuditIsApprovedWithSign() throws Exception {
        ProposalInfo p = passedProposal();
        as("fgld");
        // Only UNIT1 is named in the request, yet the loop expects every reply of the proposal to
        // be approved with the opinion and the leader's signature.
        ok(post(T + "audit/doReply", "leaderSign", SIGN, "reply", "{\"proposalId\":\"" + p.getId() + "\",\"replyUnitId\":\"" + UNIT1 + "\",\"leaderCheckOpinion\":\"同意\"}"));
        for (ProposalReply r : dao().query(ProposalReply.class, Cnd.where("proposalId", "=", p.getId()))) {
            assertTrue(r.getIsLeaderAudit());
            assertEquals("同意", r.getLeaderCheckOpinion());
            assertNotNull(dao().fetch(Sys_signature.class, r.getLeaderSignId()));
        }
        assertEquals(1100, (int) info(p.getId()).getStateCode());
    }

    @Test
    public void leaderListsAndApprovesReplies() throws Exception {
        ProposalInfo p = passedProposal();
        as("fgld");
        // One row per replying unit, so the proposal id appears twice among the unaudited rows.
        assertEquals(2, ids(post(T + "leader/leaderAudit/pageData", "isAudit", "false", "pageSize", 100), "proposalId").stream().filter(p.getId()::equals).count());
        // Approving through UNIT2 moves the proposal to 1100 and into the audited list.
        ok(post(T + "leader/leaderAudit/doAudit", "reply", "{\"proposalId\":\"" + p.getId() + "\",\"replyUnitId\":\"" + UNIT2 + "\"}"));
        assertEquals(1100, (int) info(p.getId()).getStateCode());
        assertTrue(ids(post(T + "leader/leaderAudit/pageData", "isAudit", "true", "pageSize", 100), "proposalId").contains(p.getId()));
    }

    @Test
    public void leaderSendsReplyBack() throws Exception {
        ProposalInfo p = passedProposal();
        as("fgld");
        ok(post(T + "leader/leaderAudit/doRollBack", "proposalId", p.getId(), "replyUnitId", UNIT1, "leaderCheckOpinion", "内容不全"));
        // Sending back returns the proposal to 900 and reopens every reply, each carrying the
        // leader's opinion.
        assertEquals(900, (int) info(p.getId()).getStateCode());
        for (ProposalReply r : dao().query(ProposalReply.class, Cnd.where("proposalId", "=", p.getId()))) {
            assertFalse(r.getIsReply());
            assertEquals("内容不全", r.getLeaderCheckOpinion());
        }
    }

    @Test
    public void leaderSendsBackReplyOfUnitWithoutPrincipal() throws Exception {
        // A reply for a unit that has no principal, with a to-do id of "none", must still be sent
        // back and keep the opinion.
        ProposalReply r = new ProposalReply();
        r.setProposalId(proposal(1000).getId());
        r.setReplyUnitId("94000000000000000000000000000009");
        r.setLeaderAuditReplyTaskId("none");
        dao().insert(r);
        as("fgld");
        ok(post(T + "leader/leaderAudit/doRollBack", "proposalId", r.getProposalId(), "replyUnitId", r.getReplyUnitId(), "leaderCheckOpinion", "退回"));
        assertEquals("退回", dao().fetch(ProposalReply.class, r.getId()).getLeaderCheckOpinion());
    }

    @Test
    public void leaderWithdrawsApproval() throws Exception {
        ProposalInfo p = passedProposal();
        as("fgld");
        // The approval covers both replies; withdrawing for UNIT1 returns the proposal to 1000 and
        // clears only UNIT1's isLeaderAudit.
        ok(post(T + "leader/leaderAudit/doAudit", "reply", "{\"proposalId\":\"" + p.getId() + "\",\"replyUnitId\":\"" + UNIT1 + "\"}"));
        NutMap re = ok(post(T + "leader/leaderAudit/rollback", "proposalId", p.getId(), "leaderCheckNumber", 1, "replyUnitId", UNIT1));
        assertEquals("撤回成功!", re.getString("msg"));
        assertEquals(1000, (int) info(p.getId()).getStateCode());
        assertFalse(dao().fetch(ProposalReply.class, Cnd.where("proposalId", "=", p.getId()).and("replyUnitId", "=", UNIT1)).getIsLeaderAudit());
        assertTrue(dao().fetch(ProposalReply.class, Cnd.where("proposalId", "=", p.getId()).and("replyUnitId", "=", UNIT2)).getIsLeaderAudit());
    }

    @Test
    public void notifyEndpointsAnswerWithoutSending() throws Exception {
        // Proposals at 1000 and 750 give each notify endpoint something to act on; only code 0 is
        // checked.
        proposal(1000);
        proposal(750);
        loginAdmin();
        for (String url : List.of("leader/leaderAudit/doSend", "branchLeaderRead/doSend", "principalRead/doSend")) {
            ok(post(T + url, "meetingId", MEETING));
        }
    }

    @Test
    public void branchLeaderListsUnitsAndReplies() throws Exception {
        ProposalInfo p = assigned(750);
        as("fgld");
        // The branch leader list has one row per undertaking unit, so this proposal yields UNIT1
        // and UNIT2 in sorted order.
        assertEquals(List.of(UNIT1, UNIT2), rows(post(T + "branchLeaderRead/pageData", "isAudit", "false", "pageSize", 100)).stream()
                .filter(v -> p.getId().equals(v.getString("id"))).map(v -> v.getString("underTakeId")).sorted().collect(Collectors.toList()));
        assertEquals(2, rows(post(T + "branchLeaderRead/getBranchLeaderAuditList", "replyUnitId", UNIT1, "proposalId", p.getId())).size());
        assertEquals("教务处", ok(post(T + "branchLeaderRead/getUnderTakeName", "proposalId", p.getId(), "underTakeId", UNIT1)).getString("data"));
        // An unknown unit without a proposal gives an empty name instead of an error.
        assertEquals("", ok(post(T + "branchLeaderRead/getUnderTakeName", "underTakeId", "none")).getString("data"));
    }

    @Test
    public void branchLeaderSuggestionMovesOnAndCanBeWithdrawn() throws Exception {
        ProposalInfo p = assigned(750);
        as("fgld");
        ok(post(T + "branchLeaderRead/putSuggestion", "sign", SIGN, "underTakeId", UNIT1,
                "audit", "{\"proposalId\":\"" + p.getId() + "\",\"flag\":true,\"opinion\":\"请抓紧办理\"}"));
        // One suggestion moves the proposal from 750 to 775 and marks every branch leader row
        // audited; all rows share the audit read through the first row.
        assertEquals(775, (int) info(p.getId()).getStateCode());
        List<ProposalBranchLeaderAudit> rows = dao().query(ProposalBranchLeaderAudit.class, Cnd.where("proposalId", "=", p.getId()));
        rows.forEach(b -> assertEquals(1, (int) b.getIsAudit()));
        assertEquals("请抓紧办理", dao().fetch(ProposalAudit.class, rows.get(0).getAuditId()).getOpinion());

        // Withdrawing through UNIT2 undoes the suggestion made for UNIT1: the proposal is back at
        // 750 and every row has isAudit 0 and no auditId.
        NutMap re = ok(post(T + "branchLeaderRead/rollback", "proposalId", p.getId(), "underTakeId", UNIT2));
        assertEquals("撤回成功!", re.getString("msg"));
        assertEquals(750, (int) info(p.getId()).getStateCode());
        dao().query(ProposalBranchLeaderAudit.class, Cnd.where("proposalId", "=", p.getId())).forEach(b -> {
            assertEquals(0, (int) b.getIsAudit());
            assertNull(b.getAuditId());
        });
    }

    @Test
    public void onlyTheUnitsBranchLeaderWithdraws() throws Exception {
        ProposalInfo p = assigned(750);
        as("fgld");
        ok(post(T + "branchLeaderRead/putSuggestion", "sign", SIGN, "underTakeId", UNIT1, "audit", "{\"proposalId\":\"" + p.getId() + "\",\"flag\":true}"));
        ok(login("hqc", "unit123"));
        // hqc is not the branch leader who made the suggestion, so the withdrawal must fail and
        // 775 must stay.
        assertNotEquals(0, post(T + "branchLeaderRead/rollback", "proposalId", p.getId(), "underTakeId", UNIT1).getInt("code"));
        assertEquals(775, (int) info(p.getId()).getStateCode());
    }

    @Test
    public void principalSignsOffSeveralAndWithdrawsOne() throws Exception {
        ProposalInfo p1 = proposal(775);
        ProposalInfo p2 = proposal(775);
        as("xz");
        assertTrue(ids(post(T + "principalRead/pageData", "isAudit", "false", "pageSize", 100), "id").containsAll(List.of(p1.getId(), p2.getId())));
        // Repeating proposalIds signs both proposals in one request with one opinion and
        // signature.
        ok(post(T + "principalRead/audit", "sign", SIGN, "audit", "{\"opinion\":\"已阅\"}", "proposalIds", p1.getId(), "proposalIds", p2.getId()));
        for (ProposalInfo p : List.of(p1, p2)) {
            ProposalInfo after = info(p.getId());
            assertEquals(800, (int) after.getStateCode());
            // secretaryOpinions holds a JSON list of audit ids, and its first entry must be the
            // principal's audit.
            String auditId = Json.fromJsonAsList(String.class, after.getSecretaryOpinions()).get(0);
            assertEquals("b0000000000000000000000000000605", dao().fetch(ProposalAudit.class, auditId).getUserId());
        }
        assertTrue(ids(post(T + "principalRead/pageData", "isAudit", "true", "pageSize", 100), "id").contains(p1.getId()));

        // Withdrawing p1 alone returns it to 775 and clears its opinions.
        assertEquals("撤回成功!", ok(post(T + "principalRead/rollback", "id", p1.getId())).getString("msg"));
        assertEquals(775, (int) info(p1.getId()).getStateCode());
        assertNull(info(p1.getId()).getSecretaryOpinions());
    }

    @Test
    public void leaderSeesAllProposals() throws Exception {
        ProposalInfo p = proposal(100);
        as("fgld");
        // Even a proposal at 100 appears in the leader's list; a page size of 1000 keeps it from
        // paging out.
        assertTrue(ids(post(T + "see/pageData", "pageSize", 1000), "id").contains(p.getId()));
    }

    @Test
    public void writerChecksOwnOrgans() throws Exception {
        as("zwh");
        // zwh holds one organ seat in MEETING, named 提案工作委员会.
        assertEquals(1, ok(post(T + "writeproposal/getJdhJgcy", "jdhid", MEETING)).getInt("data"));
        assertEquals(List.of("提案工作委员会"), ids(post(T + "writeproposal/getJgNameByuser"), "name"));
        assertEquals(0, ok(post(T + "writeproposal/getCbdwFzr")).getInt("data"));
        // A new sys_user_role row for user 603 changes getCbdwFzr from 0 to 1.
        dao().execute(org.nutz.dao.Sqls.create("INSERT INTO sys_user_role (id, userId, roleId) VALUES ('c06test', 'b0000000000000000000000000000603', 'dd35baa967f84bcca823ec7e72be2ec8')"));
        assertEquals(1, ok(post(T + "writeproposal/getCbdwFzr")).getInt("data"));
    }

    @Test
    public void writeAndSubmitDirectlyGoesToDelegationHead() throws Exception {
        as("zwh");
        String data = "{\"proposalName\":\"直接提交的提案\",\"teacherMeetingId\":\"" + MEETING + "\",\"delegationId\":\"" + DBT + "\",\"mannerCode\":\"DIRECT\"}";
        // The DIRECT manner skips seconding and lands at 300, with the logged-in user as creator
        // and a code and signature assigned.
        ok(post(T + "writeproposal/doSubmit", "data", data, "sign", SIGN));
        ProposalInfo p = dao().fetch(ProposalInfo.class, Cnd.where("proposalName", "=", "直接提交的提案"));
        assertEquals(300, (int) p.getStateCode());
        assertEquals("b0000000000000000000000000000603", p.getCreateUser());
        assertNotNull(p.getProposalCode());
        assertNotNull(dao().fetch(Sys_signature.class, p.getSignId()));
    }

    @Test
    public void writeAndSubmitForSecondingNeedsSeconders() throws Exception {
        as("zwh");
        String data = "{\"proposalName\":\"待附议的提案\",\"teacherMeetingId\":\"" + MEETING + "\",\"mannerCode\":\"SECONDED\"}";
        // The SECONDED manner without invited seconders is refused with this exact message.
        NutMap re = post(T + "writeproposal/doSubmit", "data", data, "sign", SIGN);
        assertNotEquals(0, re.getInt("code"));
        assertEquals("请先邀请附议人！", re.getString("msg"));
    }

    @Test
    public void proposalsWrittenAtOnceGetDistinctCodes() throws Exception {
        as("zwh");
        // A meeting id that no other test uses, so only the proposals made here are counted.
        String meeting = "90000000000000000000000000000059";
        String data = "{\"proposalName\":\"同时撰写\",\"teacherMeetingId\":\"" + meeting + "\",\"mannerCode\":\"SECONDED\"}";
        List<Callable<NutMap>> calls = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            String url = T + (i % 2 == 0 ? "writeproposal/doSubmit" : "compose/doAdd");
            // Eight posts alternate between two endpoints so that both share the code sequence
            // while running concurrently.
            calls.add(() -> post(url, "data", data, "sign", SIGN));
        }
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (Future<NutMap> f : pool.invokeAll(calls)) {
            // get rethrows any exception from a call, so a failed request fails the test.
            f.get();
        }
        pool.shutdown();
        List<ProposalInfo> ps = dao().query(ProposalInfo.class, Cnd.where("teacherMeetingId", "=", meeting));
        // Every proposal stored for the meeting must have its own code, and eight different codes
        // are expected.
        assertEquals(8, ps.stream().map(ProposalInfo::getProposalCode).distinct().count());
    }
}
