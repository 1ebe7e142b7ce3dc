/*
 * Exercises the proposal export screens over HTTP against one seeded meeting of four proposals.
 * Each test logs in as administrator, and the first one also fills the shared data once. Helpers
 * post to the pageData endpoints and turn the returned data into NutMaps, or download a file and
 * read it with POI into rows of strings, header row first. Assertions compare sorted proposal
 * names, sheet sizes that include the header row, and zip entry names. A few tests change the
 * database and undo the change in finally blocks.
 */
package io.v.nutz.test;

import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalFeedback;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.models.ProposalState;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.models.Sys_user_role;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;

/**
 * 导出：已立案提案、提案信息、分管领导审核、提案汇总、整体导出。
 * 数据在自己的会议里：E1 确定立案重点（办结，教务处主办已答复、后勤处协办，有附议、反馈、校长审批），
 * E2 作为意见（答复中，后勤处主办，管理员提的），E3 不予立案（带立案意见），E4 团长审核中（未立案）
 */
public class ExportTest extends WebTestBase {

    /**
     * Every screen path is this prefix plus a page name, and its data and export endpoints hang
     * below it, e.g. E + "case/pageData".
     */
    private static final String E = "/platform/proposal/export/";
    private static final String JWC = "b0000000000000000000000000000801", ADMIN = "b0000000000000000000000000000001";
    private static final String FGLD = "b0000000000000000000000000000604";
    /**
     * U1 and U2 are stored as reply unit ids and T1 and T2 as proposal type ids; the undertakeId
     * filters in the tests pass U1 and U2 directly.
     */
    private static final String U1 = "94000000000000000000000000000001", U2 = "94000000000000000000000000000002";
    private static final String T1 = "95000000000000000000000000000001", T2 = "95000000000000000000000000000002";
    /**
     * Static because JUnit builds a new instance for each test method: with instance fields, seed
     * would run before every test and the duplicate proposals would break every row count.
     */
    private static String m, e1, e2;

    @Before
    public void signIn() throws Exception {
        // Logging in again each time matters because some tests switch the session to another
        // user.
        loginAdmin();
        if (m == null) {
            seed();
        }
    }

    private void seed() {
        Jdh_jdhxx j = new Jdh_jdhxx();
        j.setJdhallname("导出测试会议");
        j.setJdhkqsj("2025-04-01");
        m = dao().insert(j).getId();
        // Only e1 and e2 are kept, because tests find those rows by id; the fourth proposal has
        // state 300 and no result, so it shows up only in lists that cover every state.
        e1 = proposal("2025901", "导出甲", T1, 1500, "determine", "emphasis", JWC);
        e2 = proposal("2025902", "导出乙", T2, 900, "opinion", null, ADMIN);
        String e3 = proposal("2025903", "导出丙", T1, 1500, "notGive", null, JWC);
        proposal("2025904", "导出丁", T2, 300, null, null, JWC);
        ProposalInfo i1 = dao().fetch(ProposalInfo.class, e1);
        // secretaryOpinions holds a JSON array with one audit id; the leader list reads "校长" from
        // that audit as secretaryUserName.
        i1.setSecretaryOpinions(Json.toJson(List.of(audit(e1, "校长", "同意"))));
        dao().update(i1);
        ProposalInfo i3 = dao().fetch(ProposalInfo.class, e3);
        // This audit's opinion is what the case export puts in the 备注 column for 导出丙.
        i3.setCaseAuditId(audit(e3, "提案工作人员", "不符合立案条件"));
        dao().update(i3);
        // Unit U1 replies only to e1 and U2 to both e1 and e2, so an undertakeId filter of U2
        // yields 导出乙 and 导出甲, while U1 yields only 导出甲.
        reply(e1, U1, 1, true);
        reply(e1, U2, 2, false);
        reply(e2, U2, 1, false);
        ProposalFeedback fb = new ProposalFeedback();
        fb.setProposalId(e1);
        fb.setFeedbackNumber(1);
        fb.setFeedbackPerson(JWC);
        // The code "satisfied" is expected back as 满意 in the summary data and in the Word export.
        fb.setFeedbackCode("satisfied");
        fb.setFeedbackTime(new Date());
        dao().insert(fb);
        ProposalSeconded ps = new ProposalSeconded();
        ps.setProposalId(e1);
        // Seconded by ADMIN, which is why the Word file for 导出甲 must contain 系统管理员.
        ps.setSeconderId(ADMIN);
        ps.setIsAgree(true);
        ps.setSecondedTime(new Date());
        dao().insert(ps);
    }

    /**
     * Brief and measures are wrapped in <p> tags so tests can check that exports strip markup
     * while page data keeps it; a null result leaves the proposal unfiled.
     */
    private String proposal(String code, String name, String type, int state, String result, String determineType, String user) {
        ProposalInfo p = new ProposalInfo();
        p.setProposalCode(code);
        p.setProposalName(name);
        p.setBrief("<p>" + name + "的案由</p>");
        p.setMeasures("<p>" + name + "的建议</p>");
        p.setTypeId(type);
        p.setStateCode(state);
        p.setResultCode(result);
        p.setDetermineTypeCode(determineType);
        p.setCreateUser(user);
        p.setTeacherMeetingId(m);
        p.setCreateTime(new Date());
        return dao().insert(p).getId();
    }

    /**
     * Returns the generated id so the caller can store it as a reference on the proposal.
     */
    private String audit(String proposalId, String username, String opinion) {
        ProposalAudit a = new ProposalAudit();
        a.setProposalId(proposalId);
        a.setUsername(username);
        a.setOpinion(opinion);
        a.setAuditTime(new Date());
        return dao().insert(a).getId();
    }

    /**
     * replyNumber is always 1 and isLeaderAudit mirrors replied, so only a replied reply counts as
     * leader-approved; person, time, content and results are set only in that case.
     */
    private void reply(String proposalId, String unit, int type, boolean replied) {
        ProposalReply r = new ProposalReply();
        r.setProposalId(proposalId);
        r.setReplyUnitId(unit);
        r.setUndertakeType(type);
        r.setReplyNumber(1);
        r.setIsReply(replied);
        r.setIsLeaderAudit(replied);
        if (replied) {
            r.setReplyPersonId(JWC);
            r.setReplyTime(new Date());
            r.setReplyContent("<p>已按建议办理</p>");
            r.setImplementState("已经落实");
            r.setReplyResult("可以办理");
        }
        dao().insert(r);
    }

    private List<NutMap> rows(String url, Object... params) throws Exception {
        NutMap re = post(url, params);
        // Passing the whole response as the message shows the server's error text when code is not
        // 0.
        assertEquals(re.toString(), 0, re.getInt("code"));
        Object data = re.get("data");
        // Paged endpoints wrap rows in a map under "list", while others return the array itself; a
        // round trip through JSON turns either form into typed NutMaps.
        return Json.fromJsonAsList(NutMap.class, Json.toJson(data instanceof Map ? ((Map<?, ?>) data).get("list") : data));
    }

    private List<String> names(List<NutMap> rows) {
        // Sorting removes any dependence on server order; expected lists are written in String
        // order, e.g. 导出丁, 导出丙, 导出乙, 导出甲.
        return rows.stream().map(r -> r.getString("proposalName")).sorted().collect(Collectors.toList());
    }

    /**
     * Params alternate name and value, and only values are URL-encoded; ("meetingId", m, "props",
     * "{}") becomes "?meetingId=<m>&props=%7B%7D". An odd count throws at params[i + 1].
     */
    private byte[] download(String url, Object... params) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            q.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), StandardCharsets.UTF_8));
        }
        HttpResponse<byte[]> res = getBytes(url + q);
        // A non-200 status or an empty body fails the test before any parsing starts.
        assertEquals(200, res.statusCode());
        assertTrue(res.body().length > 0);
        return res.body();
    }

    /** 第一张工作表的全部行（第一行为表头） */
    private List<List<String>> sheet(byte[] file) throws Exception {
        // DataFormatter returns each cell's text as displayed, and WorkbookFactory accepts both
        // .xls and .xlsx.
        DataFormatter f = new DataFormatter();
        List<List<String>> out = new ArrayList<>();
        for (Row row : WorkbookFactory.create(new ByteArrayInputStream(file)).getSheetAt(0)) {
            List<String> cells = new ArrayList<>();
            // Row.forEach visits only cells that exist, so a missing middle cell shifts later
            // values left in this list.
            row.forEach(c -> cells.add(f.formatCellValue(c)));
            out.add(cells);
        }
        return out;
    }

    /** 以表头取一行的值 */
    private Map<String, String> line(List<List<String>> sheet, String header, String value) {
        // Takes the first row whose cell under header equals value; the header must be present in
        // row 0, and no match throws NoSuchElementException.
        List<String> head = sheet.get(0);
        List<String> row = sheet.stream().filter(r -> r.size() > head.indexOf(header) && value.equals(r.get(head.indexOf(header))))
                .findFirst().orElseThrow();
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < head.size(); i++) {
            // Cells missing at the end of a short row map to an empty string.
            map.put(head.get(i), i < row.size() ? row.get(i) : "");
        }
        return map;
    }

    @Test
    public void screensRender() throws Exception {
        for (String page : new String[]{"case", "single", "leaderHandle", "summary", "whole"}) {
            HttpResponse<String> res = get(E + page);
            assertEquals(page, 200, res.statusCode());
            // Each page's HTML must reference its own pageData endpoint.
            assertTrue(res.body().contains(E + page + "/pageData"));
        }
        assertTrue(get(E + "single").body().contains("/platform/proposal/statistics/summary/oneProposalExport"));
    }

    @Test
    public void caseListsFiledProposalsWithFilters() throws Exception {
        assertEquals(List.of("导出丙", "导出乙", "导出甲"), names(rows(E + "case/pageData", "meetingId", m)));
        assertEquals(List.of("导出乙", "导出甲"), names(rows(E + "case/pageData", "meetingId", m, "undertakeId", U2)));
        // Result "determine" plus type "emphasis" leaves only 导出甲, while "ordinary" leaves
        // nothing.
        NutMap e = rows(E + "case/pageData", "meetingId", m, "proposalResult", "determine", "determineTypeOptions", "emphasis").get(0);
        assertEquals("导出甲", e.getString("proposalName"));
        assertEquals("教务处", e.getString("pruMaster"));
        assertEquals("后勤处", e.getString("pruSlave"));
        assertTrue(rows(E + "case/pageData", "meetingId", m, "proposalResult", "determine", "determineTypeOptions", "ordinary").isEmpty());
    }

    /** 分工会管理员（H04），与教务处负责人同一分工会 */
    private void asUnionAdmin() throws Exception {
        // The user outlives the test, so it is created only when the login name is missing.
        if (dao().fetch(Sys_user.class, Cnd.where("loginname", "=", "h04export")) == null) {
            Sys_user jwc = dao().fetch(Sys_user.class, JWC);
            Sys_user u = new Sys_user();
            u.setLoginname("h04export");
            u.setUsername("分工会管理员甲");
            // Copying the stored password and salt means the new account logs in with the same
            // password as JWC; sharing unionid puts it in JWC's union.
            u.setPassword(jwc.getPassword());
            u.setSalt(jwc.getSalt());
            u.setUnionid(jwc.getUnionid());
            dao().insert(u);
            Sys_user_role r = new Sys_user_role();
            r.setUserId(u.getId());
            r.setRoleId("a0000000000000000000000000000005");
            dao().insert(r);
        }
        assertEquals(0, login("h04export", "unit123").getInt("code"));
    }

    @Test
    public void caseListOfUnionAdminShowsOnlyItsUnion() throws Exception {
        asUnionAdmin();
        // Only filed proposals appear, and 导出乙, created by ADMIN, is dropped.
        assertEquals(List.of("导出丙", "导出甲"), names(rows(E + "case/pageData", "meetingId", m)));
    }

    @Test
    public void unionAdminExportsOnlyItsUnion() throws Exception {
        asUnionAdmin();
        // 4 rows are the header plus 导出甲, 导出丙 and 导出丁, which JWC created; the zip likewise holds
        // three files and not 导出乙's.
        assertEquals(4, sheet(download(E + "summary/exportByCnd", "cnd", "{\"meetingId\":\"" + m + "\"}",
                "tableColumns", "[{\"label\":\"提案名称\",\"prop\":\"proposalName\"}]")).size());
        List<String> docs = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download(E + "whole/exportAllProposal", "meetingId", m)))) {
            for (ZipEntry en; (en = zip.getNextEntry()) != null; ) {
                docs.add(en.getName());
            }
        }
        assertEquals(3, docs.size());
        assertFalse(docs.contains("导出乙-系统管理员.docx"));
    }

    @Test
    public void exportDataNeedsThePagePermission() throws Exception {
        assertEquals(0, login("db1", "db123").getInt("code"));
        for (String url : new String[]{"single/pageData", "leaderHandle/pageData", "leaderHandle/getLeaderList", "case/pageData", "summary/pageData", "whole/pageData"}) {
            // The default true makes a response without "ok" fail the check, so each endpoint must
            // answer ok=false explicitly.
            assertFalse(url, post(E + url, "meetingId", m).getBoolean("ok", true));
        }
        assertNotEquals(200, getBytes(E + "leaderHandle/exportAllProposal?meetingId=" + m).statusCode());
    }

    @Test
    public void exportsNameTheUndertakeTableInOneCase() throws Exception {
        // Dropping the view makes any endpoint that still reads proposal_underTake fail. The
        // finally block restores the view over proposal_undertake for the tests that follow.
        dao().execute(Sqls.create("DROP VIEW proposal_underTake"));
        try {
            for (String page : new String[]{"case", "single", "summary", "whole"}) {
                assertEquals(page, "后勤处", rows(E + page + "/pageData", "meetingId", m, "proposalResult", "determine").get(0).getString("pruSlave"));
            }
            assertEquals("后勤处", line(sheet(download(E + "leaderHandle/exportAllProposal", "meetingId", m)), "提案名称", "导出甲").get("协办单位"));
            // 3 rows are the header plus 导出甲 and 导出乙.
            assertEquals(3, sheet(download(E + "summary/exportByCnd", "cnd", "{\"meetingId\":\"" + m + "\",\"proposalResult\":[\"determine\",\"opinion\"]}",
                    "tableColumns", "[{\"label\":\"协办单位\",\"prop\":\"pruSlave\"}]")).size());
        } finally {
            dao().execute(Sqls.create("CREATE OR REPLACE VIEW proposal_underTake AS SELECT * FROM proposal_undertake"));
        }
    }

    @Test
    public void caseExportsXlsxWithChosenColumnsAndNotGiveRemark() throws Exception {
        // props maps field to header; the export adds 序号 before the chosen columns and 备注 after
        // them, and its 4 rows are the header plus the three filed proposals.
        List<List<String>> sheet = sheet(download(E + "case/exportAllProposal", "meetingId", m,
                "props", "{\"proposalName\":\"提案名称\",\"resultName\":\"立案结果\"}"));
        assertEquals(List.of("序号", "提案名称", "立案结果", "备注"), sheet.get(0));
        assertEquals(4, sheet.size());
        assertEquals("不符合立案条件", line(sheet, "提案名称", "导出丙").get("备注"));
        assertEquals("确定立案", line(sheet, "提案名称", "导出甲").get("立案结果"));
    }

    @Test
    public void caseExportKeepsUnitAndDetermineTypeFilters() throws Exception {
        String props = "{\"proposalName\":\"提案名称\"}";
        // U1 gives the header plus 导出甲 (2 rows); "ordinary" gives the header alone (1 row).
        assertEquals(2, sheet(download(E + "case/exportAllProposal", "meetingId", m, "props", props, "undertakeId", U1)).size());
        assertEquals(1, sheet(download(E + "case/exportAllProposal", "meetingId", m, "props", props, "proposalResult", "determine", "determineTypeOptions", "ordinary")).size());
    }

    @Test
    public void caseExportFailureIsAnError() throws Exception {
        // Moved to meeting id "long", this proposal stays out of the shared meeting's counts, and
        // the finally block deletes it.
        String id = proposal("2025905", "导出戊", T1, 1500, "notGive", null, JWC);
        try {
            ProposalInfo p = dao().fetch(ProposalInfo.class, id);
            p.setTeacherMeetingId("long");
            // 40000 characters is more than the 32767 POI allows in one cell, so writing the
            // remark fails and the endpoint is expected to answer 500.
            p.setCaseAuditId(audit(id, "提案工作人员", "x".repeat(40000)));
            dao().update(p);
            assertEquals(500, getBytes(E + "case/exportAllProposal?meetingId=long&props=%7B%7D").statusCode());
        } finally {
            dao().delete(ProposalInfo.class, id);
        }
    }

    @Test
    public void singleListsProposalsOfEveryState() throws Exception {
        assertEquals(List.of("导出丁", "导出丙", "导出乙", "导出甲"), names(rows(E + "single/pageData", "meetingId", m)));
        // Only 导出丁 was seeded with state 300.
        assertEquals(List.of("导出丁"), names(rows(E + "single/pageData", "meetingId", m, "stateCode", 300)));
    }

    @Test
    public void leaderListsHostRepliesWithHelpUnitsAndSecretary() throws Exception {
        List<String> leaders = rows(E + "leaderHandle/getLeaderList", "meetingId", m).stream().map(r -> r.getString("id")).collect(Collectors.toList());
        assertEquals(List.of(FGLD), leaders);
        List<NutMap> list = rows(E + "leaderHandle/pageData", "meetingId", m);
        assertEquals(List.of("导出乙", "导出甲"), names(list));
        NutMap a = list.stream().filter(r -> e1.equals(r.getString("proposalId"))).findFirst().orElseThrow();
        // e1 has the second reply unit as its child row.
        assertTrue(a.getBoolean("hasChild"));
        assertEquals("后勤处", a.getAsList("children", NutMap.class).get(0).getString("unitName"));
        assertEquals("校长", a.getString("secretaryUserName"));
        assertEquals("分管校领导", a.getString("leaderUserName"));
        NutMap b = list.stream().filter(r -> e2.equals(r.getString("proposalId"))).findFirst().orElseThrow();
        assertFalse(b.getBoolean("hasChild"));
        // e2 has no secretaryOpinions, so it has no secretary audit info.
        assertFalse(b.getBoolean("secretaryAuditInfo"));
        // 只有分管校领导角色的用户能筛出行
        assertEquals(2, rows(E + "leaderHandle/pageData", "meetingId", m, "leaderId", FGLD).size());
        // Filtering by a user id that lacks the leader role, such as JWC, returns no rows.
        assertTrue(rows(E + "leaderHandle/pageData", "meetingId", m, "leaderId", JWC).isEmpty());
    }

    @Test
    public void leaderExportsXlsWithColumnsOfEnabledSteps() throws Exception {
        byte[] xls = download(E + "leaderHandle/exportAllProposal", "meetingId", m);
        // This export is a legacy OLE2 .xls, not .xlsx; its 3 rows are the header plus 导出甲 and
        // 导出乙.
        assertEquals(FileMagic.OLE2, FileMagic.valueOf(xls));
        List<List<String>> sheet = sheet(xls);
        assertEquals(3, sheet.size());
        Map<String, String> a = line(sheet, "提案名称", "导出甲");
        assertEquals("教务处", a.get("主办单位"));
        assertEquals("后勤处", a.get("协办单位"));
        assertEquals("教务处负责人", a.get("主办单位人员"));
        assertEquals("分管校领导", a.get("主办单位分管校领导"));
        assertEquals("已审批答复", a.get("主办单位分管校领导审批答复"));
        // Whether state 775 is enabled decides whether the 校长、书记 columns appear, so the test reads
        // that setting instead of assuming it.
        boolean principal = dao().count(ProposalState.class, Cnd.where("stateCode", "=", 775).and("isEnable", "=", true)) > 0;
        assertEquals(principal, sheet.get(0).contains("校长、书记"));
        if (principal) {
            assertEquals("已审批立案", a.get("校长、书记审批立案"));
        }
    }

    @Test
    public void summaryListsReplyAndFeedback() throws Exception {
        List<NutMap> list = rows(E + "summary/pageData", "meetingId", m);
        assertEquals(4, list.size());
        // Summary rows carry the proposal id under "id", not "proposalId".
        NutMap a = list.stream().filter(r -> e1.equals(r.getString("id"))).findFirst().orElseThrow();
        assertEquals("满意", a.getString("feedbackResult"));
        assertEquals("后勤处", a.getString("pruSlave"));
        // Page data keeps the reply HTML as stored.
        assertEquals("<p>已按建议办理</p>", a.getString("replyContent"));
    }

    @Test
    public void summaryExportsChosenColumnsAsPlainText() throws Exception {
        List<List<String>> sheet = sheet(download(E + "summary/exportByCnd",
                "cnd", Json.toJson(NutMap.NEW().addv("meetingId", m).addv("proposalResult", List.of("determine", "opinion"))),
                "tableColumns", "[{\"label\":\"提案编号\",\"prop\":\"proposalCode\"},{\"label\":\"案由\",\"prop\":\"brief\"},{\"label\":\"答复内容\",\"prop\":\"replyContent\"}]"));
        assertEquals(List.of("提案编号", "案由", "答复内容"), sheet.get(0));
        // Markup is stripped in the file, and the test expects 导出甲 before 导出乙.
        assertEquals(List.of("2025901", "导出甲的案由", "已按建议办理"), sheet.get(1));
        assertEquals("2025902", sheet.get(2).get(0));
        assertEquals(3, sheet.size());
    }

    @Test
    public void wholeListsProposalsOfEveryState() throws Exception {
        assertEquals(List.of("导出丁", "导出丙", "导出乙", "导出甲"), names(rows(E + "whole/pageData", "meetingId", m)));
        // searchName2 names the column to match and searchKeyword2 the value.
        assertEquals(List.of("导出甲"), names(rows(E + "whole/pageData", "meetingId", m, "searchName2", "info.proposalCode", "searchKeyword2", "2025901")));
    }

    @Test
    public void wholeExportsZipWithOneWordFilePerProposal() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download(E + "whole/exportAllProposal", "meetingId", m)))) {
            for (ZipEntry en; (en = zip.getNextEntry()) != null; ) {
                // readAllBytes stops at the end of the current entry, so each file is read before
                // moving on.
                files.put(en.getName(), zip.readAllBytes());
            }
        }
        // Entries are named proposal name, hyphen, creator's user name, .docx.
        assertEquals(java.util.Set.of("导出甲-教务处负责人.docx", "导出乙-系统管理员.docx", "导出丙-教务处负责人.docx", "导出丁-教务处负责人.docx"), files.keySet());
        String text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(files.get("导出甲-教务处负责人.docx")))).getText();
        assertTrue(text, text.contains("导出甲的案由") && text.contains("教务处") && text.contains("已按建议办理")
                && text.contains("系统管理员") && text.contains("满意"));
    }

    @Test
    public void wholeExportWithNoMatchGivesEmptyZip() throws Exception {
        // No proposal matches meeting "none", yet download still passes: an empty zip is a
        // non-empty body of 22 bytes.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download(E + "whole/exportAllProposal", "meetingId", "none")))) {
            assertNull(zip.getNextEntry());
        }
    }
}
