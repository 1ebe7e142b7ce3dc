/*
 * Drives proposal case handling over HTTP as admin: filing audit, confirming undertaking units,
 * committee check, members' reading opinions and the finishing opinion. The proposal helper
 * inserts a proposal at a chosen state under MEETING, owned by admin, so each test starts at
 * exactly the step it examines; the file helper posts the filing form to whichever audit or edit
 * URL is given. Assertions read back ProposalInfo, ProposalReply and ProposalAudit rows, and
 * states come from the ProposalState constants class. Some tests also download generated Word or
 * Excel files and inspect them with POI.
 */
package io.v.nutz.test;

import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.models.Sys_user_role;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.junit.Before;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/**
 * 立案审核、确认承办单位、委员会审查、委员审阅、完结意见
 */
public class CaseTest extends WebTestBase {

    /**
     * Prefix for the filing endpoints (pageData, audit, edit, revoke, backShow, doExport).
     */
    private static final String CASE = "/platform/proposal/transact/case/case/";
    /**
     * Meeting id set on every proposal made by the helper; the finishing-opinion list and the
     * Excel export are filtered by it.
     */
    private static final String MEETING = "90000000000000000000000000000001";
    private static final String U1 = "94000000000000000000000000000001";
    private static final String U2 = "94000000000000000000000000000002";
    private static final String TYPE = "95000000000000000000000000000001";
    /**
     * Image data URL posted as the signature; fileWithHostAndHelpUnit checks it is stored
     * unchanged in Sys_signature.
     */
    private static final String SIGN = "data:image/png;base64,iVBORw0KGgo=";

    @Before
    public void signIn() throws Exception {
        loginAdmin();
    }

    /**
     * Looks up the admin's id by login name each time; proposals are created as this user, and it
     * is compared with the recorded auditor.
     */
    private String adminId() {
        return dao().fetch(Sys_user.class, Cnd.where("loginname", "=", "admin")).getId();
    }

    /**
     * Inserts a proposal directly at the given state, bypassing submission, and returns its
     * generated id.
     */
    private String proposal(String name, int stateCode) {
        ProposalInfo p = new ProposalInfo();
        p.setProposalName(name);
        p.setStateCode(stateCode);
        p.setCreateUser(adminId());
        p.setTeacherMeetingId(MEETING);
        p.setCreateTime(new Date());
        return dao().insert(p).getId();
    }

    private ProposalInfo info(String id) {
        return dao().fetch(ProposalInfo.class, id);
    }

    /**
     * Sorted by round (replyNumber) and then by undertakeType, so within a round the host row
     * (type 1) comes before help rows (type 2); tests index results by position.
     */
    private List<ProposalReply> replies(String id) {
        return dao().query(ProposalReply.class, Cnd.where("proposalId", "=", id).asc("replyNumber").asc("undertakeType"));
    }

    /** 以立案审核表单提交（结果、主办、协办） */
    private NutMap file(String url, String id, String resultCode, String host, String help) throws Exception {
        // Fixed type "emphasis", TYPE, SIGN, auditType "one" and opinion "同意"; only the URL,
        // result and the host and help units vary between calls.
        return post(url, "proposalIds", id, "resultCode", resultCode, "determineTypeCode", "emphasis", "typeId", TYPE,
                "hostUnit", host, "helpUnit", help, "sign", SIGN, "auditType", "one", "audit", "{\"opinion\":\"同意\"}");
    }

    private List<String> ids(NutMap page) {
        // Pulls the row ids from data.list of a paged reply.
        return page.getAs("data", NutMap.class).getList("list", NutMap.class).stream().map(v -> v.getString("id")).collect(Collectors.toList());
    }

    @Test
    public void screensOpen() throws Exception {
        // Each of the five screens must return 200 and contain both the list table and the closing
        // html tag, i.e. the page rendered fully.
        for (String url : new String[]{"/platform/proposal/transact/case/case", "/platform/proposal/transact/caseCheck",
                "/platform/proposal/transact/caseUnit", "/platform/proposal/transact/caseRead", "/platform/proposal/transact/caseFinishOpinion"}) {
            var page = get(url);
            assertEquals(url, 200, page.statusCode());
            assertTrue(url, page.body().contains("<table id=\"list\">") && page.body().contains("</html>"));
        }
    }

    @Test
    public void filingListsWaitingThenFiled() throws Exception {
        String id = proposal("待立案", ProposalState.CASE);
        // isAudit false lists proposals still waiting; after filing the same id must move to the
        // isAudit true list. pageSize 100 keeps the new row on the first page.
        assertTrue(ids(post(CASE + "pageData", "isAudit", "false", "pageSize", 100)).contains(id));
        file(CASE + "audit", id, "determine", U1, "");
        assertFalse(ids(post(CASE + "pageData", "isAudit", "false", "pageSize", 100)).contains(id));
        assertTrue(ids(post(CASE + "pageData", "isAudit", "true", "pageSize", 100)).contains(id));
    }

    @Test
    public void fileWithHostAndHelpUnit() throws Exception {
        String id = proposal("立案提案", ProposalState.CASE);
        // Filing as "determine" moves the proposal to EXECUTORREAD, makes the host its
        // implementing unit, stores an audit with opinion and signature, and creates one reply per
        // unit: host with type 1, help with type 2.
        assertEquals(0, file(CASE + "audit", id, "determine", U1, U2).getInt("code"));
        ProposalInfo p = info(id);
        assertEquals(ProposalState.EXECUTORREAD, p.getStateCode());
        assertEquals("determine", p.getResultCode());
        assertEquals("emphasis", p.getDetermineTypeCode());
        assertEquals(TYPE, p.getTypeId());
        assertEquals(U1, p.getImplementUnitId());
        ProposalAudit audit = dao().fetch(ProposalAudit.class, p.getCaseAuditId());
        assertEquals("同意", audit.getOpinion());
        assertEquals(SIGN, dao().fetch(Sys_signature.class, audit.getSignId()).getData());
        List<ProposalReply> rs = replies(id);
        assertEquals(2, rs.size());
        assertEquals(U1, rs.get(0).getReplyUnitId());
        assertEquals(1, (int) rs.get(0).getUndertakeType());
        assertEquals(U2, rs.get(1).getReplyUnitId());
        assertEquals(2, (int) rs.get(1).getUndertakeType());
    }

    @Test
    public void fileWithoutHelpUnit() throws Exception {
        String id = proposal("无协办单位", ProposalState.CASE);
        // helpUnit and sign are left out entirely; only the host reply is created.
        assertEquals(0, post(CASE + "audit", "proposalIds", id, "resultCode", "determine", "determineTypeCode", "emphasis", "typeId", TYPE,
                "hostUnit", U1, "auditType", "one", "audit", "{}").getInt("code"));
        assertEquals(List.of(U1), replies(id).stream().map(ProposalReply::getReplyUnitId).collect(Collectors.toList()));
    }

    @Test
    public void opinionKeepsItsTypeAndCountsInTheYearReport() throws Exception {
        // A dedicated meeting is used and the proposal moved onto it, so the year report counts
        // only this proposal.
        Jdh_jdhxx meeting = new Jdh_jdhxx();
        meeting.setJdhallname("2023测试会议");
        meeting.setJdhkqsj("2023-03-01");
        String meetingId = dao().insert(meeting).getId();
        String id = proposal("作为意见的提案", ProposalState.CASE);
        dao().update(ProposalInfo.class, Chain.make("teacherMeetingId", meetingId), Cnd.where("id", "=", id));
        post(CASE + "audit", "proposalIds", id, "resultCode", "opinion", "determineTypeCode", "ordinary", "typeId", TYPE,
                "hostUnit", U1, "helpUnit", "", "audit", "{\"opinion\":\"作为意见\"}");
        // An "opinion" result keeps the posted determineTypeCode "ordinary".
        assertEquals("ordinary", info(id).getDetermineTypeCode());
        String data = "{\"meetingId\":\"" + meetingId + "\",\"proposalIds\":[\"" + id + "\"]}";
        // The report parameters are JSON, URL-encoded into the query string.
        byte[] docx = getBytes("/platform/proposal/statistics/yearReport/doExport?data=" + URLEncoder.encode(data, StandardCharsets.UTF_8)).body();
        // 类别表：序号、类别代码、类别、提案数、立案、重点、意见……
        XWPFTableRow row = new XWPFDocument(new ByteArrayInputStream(docx)).getTables().get(0).getRow(1);
        // Row 1 of the first table is the first category; cell 6 is the opinion column per the
        // column order above, and it must count this one proposal.
        assertEquals("1", row.getCell(6).getText());
    }

    @Test
    public void refusedProposalFinishesAndItsNoticeDownloads() throws Exception {
        String id = proposal("不予立案的提案", ProposalState.CASE);
        // A "notGive" result ends the proposal at FINISH without an implementing unit or replies,
        // even though host and help units were sent.
        file(CASE + "audit", id, "notGive", U1, U2);
        assertEquals(ProposalState.FINISH, info(id).getStateCode());
        assertNull(info(id).getImplementUnitId());
        assertTrue(replies(id).isEmpty());
        // The notice downloads as a Word file whose text must hold the proposal name, "某某大学" and
        // the opinion.
        byte[] docx = getBytes(CASE + "doExport?proposalId=" + id).body();
        String text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(docx))).getText();
        assertTrue(text.contains("不予立案的提案"));
        assertTrue(text.contains("某某大学"));
        assertTrue(text.contains("同意"));
    }

    @Test
    public void auditWithoutProposalsIsRefused() throws Exception {
        // Leaving out proposalIds is refused with "参数错误" on both the filing and the
        // unit-confirming audit endpoints.
        assertEquals("参数错误", post(CASE + "audit", "resultCode", "determine", "helpUnit", "").getString("msg"));
        assertEquals("参数错误", post("/platform/proposal/transact/caseUnit/audit", "resultCode", "determine", "helpUnit", "").getString("msg"));
    }

    @Test
    public void editReplacesUnits() throws Exception {
        String id = proposal("改承办单位", ProposalState.CASE);
        file(CASE + "audit", id, "determine", U1, U2);
        // Editing with result "opinion", host U2 and no help unit replaces both earlier replies
        // with a single U2 reply.
        file(CASE + "edit", id, "opinion", U2, "");
        List<ProposalReply> rs = replies(id);
        assertEquals(1, rs.size());
        assertEquals(U2, rs.get(0).getReplyUnitId());
        assertEquals("opinion", info(id).getResultCode());
    }

    @Test
    public void revokeUndoesFiling() throws Exception {
        String id = proposal("撤回立案", ProposalState.CASE);
        file(CASE + "audit", id, "determine", U1, U2);
        // The audit id is read before revoke, because revoke clears it on the proposal and deletes
        // the audit row.
        String auditId = info(id).getCaseAuditId();
        assertEquals(0, post(CASE + "revoke", "proposalId", id).getInt("code"));
        ProposalInfo p = info(id);
        assertEquals(ProposalState.CASE, p.getStateCode());
        assertNull(p.getCaseAuditId());
        assertNull(p.getResultCode());
        assertTrue(replies(id).isEmpty());
        assertNull(dao().fetch(ProposalAudit.class, auditId));
    }

    @Test
    public void backShowReturnsLastFiling() throws Exception {
        String id = proposal("回显", ProposalState.CASE);
        file(CASE + "audit", id, "determine", U1, U2);
        // backShow is a GET, so the body is parsed here; helpUnit comes back as a list, [U2] for
        // this filing.
        NutMap data = org.nutz.json.Json.fromJson(NutMap.class, get(CASE + "backShow?proposalId=" + id).body()).getAs("data", NutMap.class);
        assertEquals(U1, data.getString("hostUnit"));
        assertEquals(List.of(U2), data.getList("helpUnit", String.class));
        assertEquals("emphasis", data.getString("determineTypeCode"));
        assertEquals("同意", data.getAs("audit", NutMap.class).getString("opinion"));
    }

    @Test
    public void unitsCarryTheirLeaders() throws Exception {
        // Links admin to U1 through a role row, so getUnderTakeAndLeader must list admin's
        // username in U1's leader text; the row is deleted at the end.
        Sys_user_role r = new Sys_user_role();
        r.setUserId(adminId());
        r.setRoleId("153cba3fb88b4c88b7c1002f0eb63749");
        r.setCbdwid(U1);
        dao().insert(r);
        List<NutMap> units = post(CASE + "getUnderTakeAndLeader").getList("data", NutMap.class);
        NutMap u1 = units.stream().filter(v -> U1.equals(v.getString("id"))).findFirst().orElseThrow();
        assertTrue(u1.getString("leader").contains(dao().fetch(Sys_user.class, adminId()).getUsername()));
        dao().delete(r);
    }

    @Test
    public void confirmUnitsReplacesTheFiledOnes() throws Exception {
        String id = proposal("确认承办单位", ProposalState.CASEUNIT);
        assertTrue(ids(post("/platform/proposal/transact/caseUnit/pageData", "isAudit", "false", "pageSize", 100)).contains(id));
        // Seeds U1 as round-1 host so the confirmation below has a filed host to replace.
        dao().insert(replyRow(id, U1, 1, 1));
        // Confirming with host U2 and help U1 moves the proposal to UNITREPLY and records a
        // caseUnit audit.
        file("/platform/proposal/transact/caseUnit/audit", id, "determine", U2, U1);
        ProposalInfo p = info(id);
        assertEquals(ProposalState.UNITREPLY, p.getStateCode());
        assertEquals("同意", dao().fetch(ProposalAudit.class, p.getCaseUnitAuditId()).getOpinion());
        List<NutMap> units = post("/platform/proposal/transact/caseUnit/queryUnderTakeByProposalId", "proposalId", id).getList("data", NutMap.class);
        assertEquals(2, units.size());
        // The host entry must be exactly {replyUnitId U2, undertakeType 1}, so the filed U1 host
        // was replaced rather than kept.
        assertEquals(NutMap.NEW().addv("replyUnitId", U2).addv("undertakeType", 1),
                units.stream().filter(v -> v.getInt("undertakeType") == 1).findFirst().orElseThrow());
    }

    /**
     * Builds an unsaved reply row; callers insert it.
     */
    private ProposalReply replyRow(String id, String unit, int type, int number) {
        ProposalReply r = new ProposalReply();
        r.setProposalId(id);
        r.setReplyUnitId(unit);
        r.setUndertakeType(type);
        r.setReplyNumber(number);
        return r;
    }

    @Test
    public void hostUnitNeedsTwoUndertakers() throws Exception {
        String unit = "94000000000000000000000000000099";
        // Role rows accumulate across iterations: after the first only one role exists and the
        // check gives false; after the second both exist and it gives true, which
        // startsWith("15e") selects.
        for (String role : new String[]{"2b17b5d68c754914b4637dddb66ea4ed", "15e6c978ddd492df1ab53dade256c8fa"}) {
            Sys_user_role r = new Sys_user_role();
            r.setRoleId(role);
            r.setCbdwid(unit);
            dao().insert(r);
            assertEquals(role.startsWith("15e"), post("/platform/proposal/transact/caseUnit/checkUnderTakeUser", "hostUnit", unit).getBoolean("data"));
        }
    }

    @Test
    public void caseCheckAsksUnitsToReplyAgain() throws Exception {
        // Seeds round-1 host and help replies; a failing check with second reply and second audit
        // requested must send it back to UNITREPLY.
        String id = proposal("审查", ProposalState.CASE_CHECK);
        dao().insert(replyRow(id, U1, 1, 1));
        dao().insert(replyRow(id, U2, 2, 1));
        assertTrue(ids(post("/platform/proposal/transact/caseCheck/pageData", "isAudit", "false", "pageSize", 100)).contains(id));
        post("/platform/proposal/transact/caseCheck/audit", "audit", "{\"proposalId\":\"" + id + "\",\"flag\":false,\"opinion\":\"答复不充分\"}",
                "caseCheckNeedSecondReply", true, "caseCheckNeedSecondAudit", true, "sign", "");
        ProposalInfo p = info(id);
        assertEquals(ProposalState.UNITREPLY, p.getStateCode());
        assertEquals(0, (int) p.getCaseCheckResult());
        assertEquals(1, (int) p.getCaseCheckNeedSecondAudit());
        // The check audit id is stored as JSON array text, hence the leading ["".
        assertTrue(p.getCaseCheckAuditId().startsWith("[\""));
        List<ProposalReply> rs = replies(id);
        // A second round is added for both units, giving four replies with the last at replyNumber
        // 2.
        assertEquals(4, rs.size());
        assertEquals(2, (int) rs.get(3).getReplyNumber());
    }

    @Test
    public void markExcellentAndPublicity() throws Exception {
        String a = proposal("优秀", ProposalState.FINISH);
        String b = proposal("公示", ProposalState.FINISH);
        // flag true marks the proposal excellent and false marks it for publicity; each call sets
        // only its own field, so a's publicity stays null.
        post("/platform/proposal/transact/caseCheck/doAudit", "ids", a, "flag", true);
        post("/platform/proposal/transact/caseCheck/doAudit", "ids", b, "flag", false);
        assertTrue(info(a).getExcellent());
        assertNull(info(a).getPublicity());
        assertTrue(info(b).getPublicity());
    }

    @Test
    public void memberOpinionIsCountedThenRecalled() throws Exception {
        String id = proposal("委员审阅", ProposalState.CASE);
        // Records a member opinion for filing as "emphasis"; the read list must then count one
        // filing vote, one emphasis vote and flag that an opinion exists.
        post("/platform/proposal/transact/caseRead/putSuggestion", "proposalId", id, "sign", SIGN,
                "audit", "{\"proposalId\":\"" + id + "\",\"other\":\"determine\",\"determineTypeCode\":\"emphasis\"}");
        NutMap row = post("/platform/proposal/transact/caseRead/pageData", "isAudit", "true", "pageSize", 100)
                .getAs("data", NutMap.class).getList("list", NutMap.class).stream().filter(v -> id.equals(v.getString("id"))).findFirst().orElseThrow();
        assertEquals(1, row.getInt("caseNum"));
        assertEquals(1, row.getInt("emphasisNum"));
        assertTrue(row.getBoolean("isOpinion"));
        // The opinion's audit id is kept in membersOpinions; doRecall must empty that list and
        // delete the audit row.
        String auditId = info(id).getMembersOpinions().get(0);
        post("/platform/proposal/transact/caseRead/doRecall", "id", id);
        assertTrue(info(id).getMembersOpinions().isEmpty());
        assertNull(dao().fetch(ProposalAudit.class, auditId));
    }

    @Test
    public void memberOpinionsExportToExcel() throws Exception {
        proposal("导出意见", ProposalState.CASE);
        // The column spec travels in the URL path; URLEncoder turns spaces into "+", so they are
        // rewritten as %20.
        String cols = URLEncoder.encode("[{\"label\":\"提案\",\"prop\":\"proposalName\"},{\"label\":\"立案\",\"prop\":\"caseNum\"}]", StandardCharsets.UTF_8).replace("+", "%20");
        byte[] xlsx = getBytes("/platform/proposal/transact/caseRead/doExport/" + MEETING + "/" + cols).body();
        XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx));
        // Row 0 is a title row; data rows are then scanned for the proposal name in column 0.
        assertTrue(book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue().contains("委员会成员意见"));
        boolean found = false;
        for (var r : book.getSheetAt(0)) {
            // The null check is needed because some rows have no cell in column 0.
            found |= r.getCell(0) != null && "导出意见".equals(r.getCell(0).toString());
        }
        assertTrue(found);
    }

    @Test
    public void finishOpinionClosesTheProposal() throws Exception {
        String url = "/platform/proposal/transact/caseFinishOpinion/";
        String id = proposal("办结意见", ProposalState.CASE_FINISH_OPINION);
        // With meetingId the proposal is listed; without it the list is empty, so this list needs
        // a meeting.
        assertTrue(ids(post(url + "pageData", "meetingId", MEETING, "isAudit", "false", "pageSize", 100)).contains(id));
        assertTrue(ids(post(url + "pageData", "isAudit", "false", "pageSize", 100)).isEmpty());
        // doAudit closes the proposal at FINISH and stores the finishing opinion as an audit.
        post(url + "doAudit", "data", "{\"proposalId\":\"" + id + "\",\"opinion\":\"办结\"}", "sign", SIGN);
        ProposalInfo p = info(id);
        assertEquals(ProposalState.FINISH, p.getStateCode());
        assertEquals("办结", dao().fetch(ProposalAudit.class, p.getCaseFinishOpinionAuditId()).getOpinion());
    }

    @Test
    public void finishOpinionRecordsTheSignedInAuditor() throws Exception {
        String id = proposal("办结人", ProposalState.CASE_FINISH_OPINION);
        // Sent without a signature; the stored audit's userId must be the signed-in admin.
        post("/platform/proposal/transact/caseFinishOpinion/doAudit", "data", "{\"proposalId\":\"" + id + "\",\"opinion\":\"办结\"}");
        assertEquals(adminId(), dao().fetch(ProposalAudit.class, info(id).getCaseFinishOpinionAuditId()).getUserId());
    }

    @Test
    public void editWithoutHelpUnitOrProposals() throws Exception {
        String id = proposal("无协办", ProposalState.CASE);
        file(CASE + "audit", id, "determine", U1, U2);
        // Editing with only a host unit leaves a single U2 reply; the later call without
        // proposalIds is refused with "参数错误".
        assertEquals(0, post(CASE + "edit", "proposalIds", id, "resultCode", "determine", "determineTypeCode", "emphasis", "typeId", TYPE, "hostUnit", U2).getInt("code"));
        assertEquals(List.of(U2), replies(id).stream().map(ProposalReply::getReplyUnitId).collect(Collectors.toList()));
        assertEquals("参数错误", post(CASE + "edit", "resultCode", "determine", "determineTypeCode", "emphasis", "typeId", TYPE, "hostUnit", U2).getString("msg"));
    }

    @Test
    public void confirmUnitsWithoutHelpUnit() throws Exception {
        String id = proposal("确认无协办", ProposalState.CASEUNIT);
        // Confirming units with only a host and no help unit still succeeds and moves the proposal
        // to UNITREPLY.
        assertEquals(0, post("/platform/proposal/transact/caseUnit/audit", "proposalIds", id, "resultCode", "determine",
                "determineTypeCode", "emphasis", "typeId", TYPE, "hostUnit", U1).getInt("code"));
        assertEquals(ProposalState.UNITREPLY, info(id).getStateCode());
    }
}
