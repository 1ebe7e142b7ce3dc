/*
 * Seeds one 2025 meeting with five proposals, relations, replies, feedback and a seconding, plus
 * an empty 2024 meeting. It then checks the statistics lists, the xls, docx and spreadsheet XML
 * exports, and progress access. The ids live in static fields, and signIn seeds only while m is
 * null, so the data is built once and shared by all tests. A login still happens before each test,
 * because some tests switch users. download builds the query string and demands a non-empty 200
 * body; docxText and sheet turn a download into Word XML or rows of cell text.
 */
package io.v.nutz.test;

import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.jdh.model.zzjg.Jdh_dbt;
import io.v.nutz.proposal.models.ProposalFeedback;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalRelationUndertake;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user_role;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;

/**
 * 统计（一）：提案汇总、年度报告、综合数据、承办汇总、办理类型、承办答复、提案进度。
 * 数据放在自己的 2025 年会议里：P1 立案重点（已办结，教务处主办、后勤处协办，已答复、满意、有附议）、
 * P2 作为意见（承办单位答复中，后勤处主办已答复）、P3 立案审核中、P4 不予立案、P5 未提交
 */
public class StatisticsTest extends WebTestBase {

    private static final String S = "/platform/proposal/statistics/";
    /**
     * Used as creator, reply person and feedback person.
     */
    private static final String JWC = "b0000000000000000000000000000801";
    private static final String ADMIN = "b0000000000000000000000000000001";
    private static final String T1 = "95000000000000000000000000000001", T2 = "95000000000000000000000000000002";
    /**
     * Undertake unit ids: P1 has U1 as main and U2 as co-unit, and P2 has U2 as main.
     */
    private static final String U1 = "94000000000000000000000000000001", U2 = "94000000000000000000000000000002";
    /**
     * Stored as signature data; P1 and its seconding both point at this signature row.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    /**
     * Static because JUnit makes a new instance for each test; keeping them lets the seeded ids
     * survive between tests.
     */
    private static String m, m0, dbt, p1, p2, p5;

    @Before
    public void signIn() throws Exception {
        // Runs before every test, since earlier tests may have logged in as db1 or tuanzhang.
        loginAdmin();
        if (m == null) {
            seed();
        }
    }

    /**
     * Order matters: m must exist before proposal() runs, and the signature before P1 and the
     * seconding refer to it.
     */
    private void seed() {
        m = meeting("2025测试会议", "2025-03-01");
        m0 = meeting("2024无提案会议", "2024-03-01");
        Jdh_dbt d = new Jdh_dbt();
        d.setJdhid(m);
        d.setCode("T1");
        d.setDbtname("统计代表团");
        dbt = dao().insert(d).getId();
        Sys_signature sign = new Sys_signature();
        sign.setData(PNG);
        String signId = dao().insert(sign).getId();
        // States and results: P1 1500 determine/emphasis, P2 900 opinion, P3 700, P4 1500 notGive,
        // P5 100.
        p1 = proposal("202501", "重点提案甲", T1, 1500, "determine", "emphasis");
        p2 = proposal("202502", "意见提案乙", T2, 900, "opinion", "ordinary");
        proposal("202503", "待审提案丙", T1, 700, null, null);
        proposal("202504", "不予立案丁", T2, 1500, "notGive", null);
        p5 = proposal("202505", "未提交戊", T1, 100, null, null);
        // P1 is updated with extra fields proposal() does not set; with caseCheckNeedSecondAudit
        // 0, undertakeSummaryData expects 未审查.
        ProposalInfo info = dao().fetch(ProposalInfo.class, p1);
        info.setDelegationId(dbt);
        info.setSignId(signId);
        info.setExcellent(true);
        info.setCaseCheckNeedSecondAudit(0);
        dao().update(info);
        // Relation rows and reply rows are kept in step: type 1 is main and type 2 is co-unit, and
        // U2's co-reply on P1 stays unanswered.
        relation(p1, U1, 1);
        relation(p1, U2, 2);
        relation(p2, U2, 1);
        reply(p1, U1, 1, true);
        reply(p1, U2, 2, false);
        reply(p2, U2, 1, true);
        // A single satisfied round on P1; its opinion text 很满意 is later looked for in the Word
        // export.
        ProposalFeedback fb = new ProposalFeedback();
        fb.setProposalId(p1);
        fb.setFeedbackNumber(1);
        fb.setFeedbackPerson(JWC);
        fb.setFeedbackCode("satisfied");
        fb.setFeedbackOpinion("<p>很满意</p>");
        fb.setFeedbackTime(new Date());
        dao().insert(fb);
        // One agreeing seconding, so progressPageData expects secondedAgreeNum 1 for P1.
        ProposalSeconded ps = new ProposalSeconded();
        ps.setProposalId(p1);
        ps.setSeconderId(ADMIN);
        ps.setIsAgree(true);
        ps.setSecondedTime(new Date());
        ps.setSeconderSignId(signId);
        dao().insert(ps);
    }

    /**
     * The start date is what complexMeetingByYear filters on, so m (2025) matches and m0 (2024)
     * does not.
     */
    private String meeting(String name, String date) {
        Jdh_jdhxx j = new Jdh_jdhxx();
        j.setJdhallname(name);
        j.setJdhkqsj(date);
        return dao().insert(j).getId();
    }

    /**
     * Always writes into the static m with a fixed 2025 create time; the year filters in the
     * complex tests depend on that time.
     */
    private String proposal(String code, String name, String type, int state, String result, String determineType) {
        ProposalInfo p = new ProposalInfo();
        p.setProposalCode(code);
        p.setProposalName(name);
        p.setBrief("<p>" + name + "的案由</p>");
        p.setMeasures("<p>" + name + "的建议</p>");
        p.setTypeId(type);
        p.setStateCode(state);
        p.setResultCode(result);
        p.setDetermineTypeCode(determineType);
        p.setCreateUser(JWC);
        p.setTeacherMeetingId(m);
        p.setCreateTime(java.sql.Timestamp.valueOf("2025-03-05 10:00:00"));
        return dao().insert(p).getId();
    }

    /**
     * delFlag is set to false explicitly on each relation.
     */
    private void relation(String proposalId, String unit, int type) {
        ProposalRelationUndertake r = new ProposalRelationUndertake();
        r.setProposalId(proposalId);
        r.setUndertakeId(unit);
        r.setUndertakeType(type);
        r.setDelFlag(false);
        dao().insert(r);
    }

    /**
     * replyNumber is always 1; the person, time, content, implement state, result and leader audit
     * are filled only when replied is true, and left unset otherwise.
     */
    private void reply(String proposalId, String unit, int type, boolean replied) {
        ProposalReply r = new ProposalReply();
        r.setProposalId(proposalId);
        r.setReplyUnitId(unit);
        r.setUndertakeType(type);
        r.setReplyNumber(1);
        r.setIsReply(replied);
        if (replied) {
            r.setReplyPersonId(JWC);
            r.setReplyTime(new Date());
            r.setReplyContent("<p>已按建议办理</p>");
            r.setImplementState("已经落实");
            r.setReplyResult("可以办理");
            r.setIsLeaderAudit(true);
        }
        dao().insert(r);
    }

    private List<NutMap> rows(NutMap re) {
        assertEquals(0, re.getInt("code"));
        Object data = re.get("data");
        // The data goes through a JSON round trip so that a paged map or a bare list both come
        // back as a list of NutMap.
        return Json.fromJsonAsList(NutMap.class, Json.toJson(data instanceof java.util.Map ? ((java.util.Map<?, ?>) data).get("list") : data));
    }

    private NutMap row(List<NutMap> rows, String key, Object value) {
        // value goes through String.valueOf, so ids and numbers compare alike; no match throws
        // NoSuchElementException and fails the test.
        return rows.stream().filter(r -> String.valueOf(value).equals(r.getString(key))).findFirst().orElseThrow();
    }

    private List<NutMap> getRows(String url) throws Exception {
        // GET variant of rows for the drill-down endpoints.
        return rows(Json.fromJson(NutMap.class, get(url).body()));
    }

    /** 下载并返回文件内容（非空） */
    private byte[] download(String url, Object... params) throws Exception {
        StringBuilder q = new StringBuilder();
        // params alternate name and value; only values are URL-encoded. For example ("meetingId",
        // m, "stateCode", 1500) becomes ?meetingId=…&stateCode=1500, and an odd count throws an
        // index error.
        for (int i = 0; i < params.length; i += 2) {
            q.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), StandardCharsets.UTF_8));
        }
        // Reads the body as bytes so binary xls and docx files stay intact.
        HttpResponse<byte[]> res = getBytes(url + q);
        assertEquals(200, res.statusCode());
        assertTrue(res.body().length > 0);
        return res.body();
    }

    /** .docx 的 word/document.xml */
    private String docxText(byte[] docx) throws Exception {
        // A docx is a zip archive, so the entries are scanned for the body XML and that XML is
        // returned as raw text with its tags.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(docx))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("word/document.xml")) {
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // Reached only when the archive has no body entry, which fails the test.
        throw new AssertionError("no word/document.xml");
    }

    /** .xls 工作簿第一页各行的单元格文字 */
    private List<List<String>> sheet(byte[] b) throws Exception {
        // HSSFWorkbook reads only the binary .xls format, and DataFormatter gives each cell's
        // displayed text.
        try (Workbook wb = new HSSFWorkbook(new ByteArrayInputStream(b))) {
            DataFormatter f = new DataFormatter();
            List<List<String>> rows = new java.util.ArrayList<>();
            // Iteration visits only the rows and cells that exist in the file, so blank cells add
            // no entry and later cells shift left.
            wb.getSheetAt(0).forEach(r -> {
                List<String> cells = new java.util.ArrayList<>();
                r.forEach(c -> cells.add(f.formatCellValue(c)));
                rows.add(cells);
            });
            return rows;
        }
    }

    @Test
    public void screensOpen() throws Exception {
        for (String page : new String[]{"summary", "yearReport", "complex", "undertake/summary", "handletype", "undertake/reply", "progress"}) {
            HttpResponse<String> res = get(S + page);
            assertEquals(page, 200, res.statusCode());
            // Each screen must also return a complete HTML page, not just status 200.
            assertTrue(page, res.body().contains("</html>"));
        }
    }

    // 提案汇总

    @Test
    public void summaryPageData() throws Exception {
        // All five proposals fit in one page of 10.
        assertEquals(5, rows(post(S + "summary/pageData", "meetingId", m, "pageNumber", 1, "pageSize", 10)).size());
        // State 1500 with T1 leaves only P1, because P4 is T2.
        List<NutMap> done = rows(post(S + "summary/pageData", "meetingId", m, "stateCode", 1500, "typeId", T1));
        assertEquals(1, done.size());
        assertEquals("重点提案甲", done.get(0).getString("proposalName"));
        assertEquals("确定立案", done.get(0).getString("resultName"));
    }

    @Test
    public void summarySessionExport() throws Exception {
        // props maps field names to column headers; even though stateId is given "x", the header
        // is expected to read 提案状态, with exactly 3 columns.
        List<List<String>> rows = sheet(download(S + "summary/sessionExport", "meetingId", m, "stateCode", 1500,
                "props", "{\"proposalName\":\"提案名称\",\"undertakeName\":\"承办单位\",\"stateId\":\"x\"}"));
        assertEquals(3, rows.get(0).size());
        assertTrue(rows.get(0).containsAll(List.of("提案名称", "承办单位", "提案状态")));
        // P1's row is joined into one string, and both units must appear with their main or co
        // marks.
        String units = rows.stream().filter(r -> r.contains("重点提案甲")).findFirst().orElseThrow().toString();
        assertTrue(units.contains("教务处（主办）") && units.contains("后勤处（协办）"));
    }

    @Test
    public void summaryUndertakeExport() throws Exception {
        // Filtering on U2, which is linked to P1 and P2, yields 3 sheet rows.
        List<List<String>> rows = sheet(download(S + "summary/undertakeExport", "meetingId", m, "undertakeId", U2));
        assertEquals(3, rows.size());
        // 没有承办关系的提案各占一行
        assertEquals(6, sheet(download(S + "summary/undertakeExport", "meetingId", m)).size());
    }

    @Test
    public void summaryProposalExport() throws Exception {
        // The single-proposal sheet for P1 must list U2 as co-unit.
        List<List<String>> rows = sheet(download(S + "summary/proposalExport", "proposalId", p1));
        assertTrue(rows.stream().anyMatch(r -> r.contains("后勤处（协办）")));
    }

    @Test
    public void summaryOneProposalWord() throws Exception {
        // The Word export is expected to hold the brief text, the seconder's display name, the
        // checked implement state and the feedback opinion.
        String xml = docxText(download(S + "summary/oneProposalExport", "proposalId", p1));
        assertTrue(xml.contains("某某大学"));
        assertTrue(xml.contains("重点提案甲的案由"));
        assertTrue(xml.contains("系统管理员"));
        assertTrue(xml.contains("1.已经落实（√）"));
        assertTrue(xml.contains("很满意"));
    }

    // 年度报告

    @Test
    public void yearReportPageData() throws Exception {
        // Only P1 has result determine, since P2 is opinion.
        List<NutMap> list = rows(post(S + "yearReport/pageData", "meetingId", m, "proposalResult", "determine"));
        assertEquals(1, list.size());
        assertEquals("重点提案甲", list.get(0).getString("proposalName"));
        assertEquals("重点提案", list.get(0).getString("laLevelName"));
        // T1 covers P1, P3 and P5.
        assertEquals(3, rows(post(S + "yearReport/pageData", "meetingId", m, "proposalTypes", T1)).size());
    }

    @Test
    public void yearReportExport() throws Exception {
        // The export takes a single JSON "data" parameter holding the meeting and the chosen
        // proposal ids.
        String data = Json.toJson(NutMap.NEW().setv("meetingId", m).setv("proposalIds", List.of(p1, p2)));
        String xml = docxText(download(S + "yearReport/doExport", "data", data));
        assertTrue(xml.contains("2025测试会议"));
        assertTrue(xml.contains("重点提案甲的建议"));
        assertTrue(xml.contains("“重点提案甲”"));
        assertTrue(xml.contains("50%"));
    }

    @Test
    public void yearReportLatestMeeting() throws Exception {
        // proposal() always writes into m with a 2025 time, so both new rows are moved to mm and
        // given a 2999 create time in one bulk update.
        String mm = meeting("2999测试会议", "2999-03-01");
        String k = proposal("299901", "重点提案己", T1, 1500, "determine", "emphasis"), o = proposal("299902", "意见提案庚", T2, 1500, "opinion", null);
        dao().update(ProposalInfo.class, Chain.make("teacherMeetingId", mm).add("createTime", "2999-03-05 10:00:00"), Cnd.where("id", "in", List.of(k, o)));
        // k gets a main unit with an answered reply and two satisfied feedback rounds.
        relation(k, U1, 1);
        reply(k, U1, 1, true);
        for (int i = 1; i <= 2; i++) {
            ProposalFeedback fb = new ProposalFeedback();
            fb.setProposalId(k);
            fb.setFeedbackNumber(i);
            fb.setFeedbackCode("satisfied");
            dao().insert(fb);
        }
        String data = Json.toJson(NutMap.NEW().setv("meetingId", mm).setv("proposalIds", List.of(k)));
        // Stripping the tags joins the text of adjacent table cells, so the totals row reads as
        // one run of digits.
        String text = docxText(download(S + "yearReport/doExport", "data", data)).replaceAll("<[^>]+>", "");
        // The meeting row is deleted before the assertions, so a failing assertion does not leave
        // it behind; its two proposals are not removed.
        dao().delete(Jdh_jdhxx.class, mm);
        // 重点提案只列一次；合计：提案数 立案 重点 意见 不予立案 满意 比较满意 不满意
        assertEquals(2, text.split("重点提案己的案由").length);
        assertTrue(text.contains("合计21110100"));
    }

    // 综合数据

    @Test
    public void complexData() throws Exception {
        // Each switchType groups the yearly counts differently; rows are found by their id or name
        // together with their "i" value.
        List<NutMap> type = rows(post(S + "complex/getData", "switchType", "type", "startYear", 2025, "endYear", 2025));
        assertEquals(1, type.stream().filter(r -> r.getString("id").equals(T1) && r.getInt("i") == 2).findFirst().orElseThrow().getInt("num"));
        List<NutMap> union = rows(post(S + "complex/getData", "switchType", "union", "startYear", 2025, "endYear", 2025));
        assertEquals(2, union.stream().filter(r -> r.getString("name").equals("机关分工会") && r.getInt("i") == 1).findFirst().orElseThrow().getInt("num"));
        // The delegation view also takes a meetingId, and every row must belong to the seeded
        // delegation.
        List<NutMap> del = rows(post(S + "complex/getData", "switchType", "delegation", "meetingId", m, "startYear", 2025, "endYear", 2025));
        assertEquals(1, del.stream().filter(r -> r.getString("id").equals(dbt) && r.getInt("i") == 2).findFirst().orElseThrow().getInt("num"));
        assertTrue(del.stream().allMatch(r -> r.getString("id").equals(dbt)));
        // An unrecognised switchType yields an empty list.
        assertTrue(rows(post(S + "complex/getData", "switchType", "other", "startYear", 2025, "endYear", 2025)).isEmpty());
    }

    @Test
    public void complexMeetingByYear() throws Exception {
        List<NutMap> list = rows(post(S + "complex/getMeetingByYear", "startYear", 2025, "endYear", 2025));
        // Only m is returned; m0 starts in 2024.
        assertEquals(List.of(m), list.stream().map(r -> r.getString("id")).toList());
    }

    // 承办汇总

    @Test
    public void undertakeSummaryData() throws Exception {
        List<NutMap> list = rows(post(S + "undertake/summary/data", "meetingId", m));
        // Only P1 and P2, the two proposals with undertake relations, are listed.
        assertEquals(2, list.size());
        NutMap r1 = row(list, "id", p1);
        assertEquals("教务处", r1.getString("pruMaster"));
        assertEquals("已审批", r1.getString("pruMasterLeaderIsAudit"));
        assertEquals("未审查", r1.getString("caseCheckAudit"));
        // Filtering on U1 leaves P1 alone.
        assertEquals(1, rows(post(S + "undertake/summary/data", "meetingId", m, "unitId", U1)).size());
    }

    @Test
    public void undertakeSummaryExport() throws Exception {
        // The export is spreadsheet XML text, read here as a UTF-8 string.
        String xls = new String(download(S + "undertake/summary/export", "meetingId", m, "unitId", U1), StandardCharsets.UTF_8);
        assertTrue(xls.contains("urn:schemas-microsoft-com:office:spreadsheet"));
        assertTrue(xls.contains("(承办单位代表)教务处负责人"));
        assertTrue(xls.contains("重点提案甲"));
    }

    @Test
    public void undertakeSummaryExportWithoutMeeting() throws Exception {
        // Without a meeting id the export still includes P1.
        assertTrue(new String(download(S + "undertake/summary/export"), StandardCharsets.UTF_8).contains("重点提案甲"));
    }

    @Test
    public void undertakeSummaryTwoLeaders() throws Exception {
        // Adds a role for ADMIN tied to U1; the finally block deletes it so the other tests keep
        // the seeded leader set.
        Sys_user_role r = new Sys_user_role();
        r.setUserId(ADMIN);
        r.setRoleId("153cba3fb88b4c88b7c1002f0eb63749");
        r.setCbdwid(U1);
        dao().insert(r);
        try {
            assertTrue(row(rows(post(S + "undertake/summary/data", "meetingId", m)), "id", p1).getString("pruMasterLeader").contains("系统管理员"));
        } finally {
            dao().delete(r);
        }
    }

    @Test
    public void undertakeSummaryUnitLeader() throws Exception {
        // unitIds is repeated, and the HTML list numbers the units in that order.
        NutMap re = Json.fromJson(NutMap.class, get(S + "undertake/summary/getUnitLeader?unitIds=" + U1 + "&unitIds=" + U2).body());
        assertTrue(re.getString("data").startsWith("<div class=\"mb5\">1.教务处"));
        assertTrue(re.getString("data").contains("2.后勤处"));
    }

    // 办理类型

    @Test
    public void handleTypeData() throws Exception {
        List<NutMap> list = rows(post(S + "handletype/getData", "teacherMeetingId", m));
        NutMap t1 = row(list, "typeId", T1), t2 = row(list, "typeId", T2);
        // T1 has one emphasis proposal and one satisfied feedback, both on P1.
        assertEquals(1, t1.getInt("zdCount"));
        assertEquals(1, t1.getInt("myCount"));
        assertEquals(0, t1.getInt("jbmyCount"));
        // T2 holds P2 and P4; the proportion is expected as text with two decimals.
        assertEquals(2, t2.getInt("totalCount"));
        assertEquals("66.67%", t2.getString("proportion"));
    }

    @Test
    public void handleTypeProposals() throws Exception {
        List<NutMap> list = getRows(S + "handletype/selectProposalByType?meetingId=" + m + "&typeId=" + T2);
        // Compared unsorted, so P2 must come before P4.
        assertEquals(List.of("202502", "202504"), list.stream().map(r -> r.getString("proposalCode")).toList());
    }

    // 承办答复

    @Test
    public void undertakeReplyData() throws Exception {
        // Only U2's row is expected: it answered as main on P2, and P2, at state 900, is not
        // counted as finished.
        List<NutMap> list = rows(post(S + "undertake/reply/pageData", "meetingId", m));
        assertEquals(1, list.size());
        NutMap u2 = list.get(0);
        assertEquals(U2, u2.getString("id"));
        assertEquals(1, u2.getInt("masterHasReplyCount"));
        assertEquals(0, u2.getInt("masterFinishCount"));
    }

    @Test
    public void undertakeReplyNoProposals() throws Exception {
        // The empty 2024 meeting gives an empty list, not an error.
        assertTrue(rows(post(S + "undertake/reply/pageData", "meetingId", m0)).isEmpty());
    }

    @Test
    public void undertakeReplyProposals() throws Exception {
        List<NutMap> list = getRows(S + "undertake/reply/selectProposalByUnit?meetingId=" + m + "&underTakeId=" + U2);
        // U2 is listed against P2 only, not against P1 where it is co-unit.
        assertEquals(List.of(p2), list.stream().map(r -> r.getString("id")).toList());
    }

    // 提案进度

    @Test
    public void progressPageData() throws Exception {
        List<NutMap> all = rows(post(S + "progress/pageData", "meetingId", m));
        assertEquals(5, all.size());
        assertEquals(1, row(all, "id", p1).getInt("secondedAgreeNum"));
        // levyStates 0 selects only the draft P5.
        List<NutMap> unsubmitted = rows(post(S + "progress/pageData", "meetingId", m, "levyStates", 0));
        assertEquals(List.of(p5), unsubmitted.stream().map(r -> r.getString("id")).toList());
    }

    @Test
    public void progressSeveralLevyStates() throws Exception {
        // levyStates is repeated, and 0 together with 4 covers all five proposals.
        assertEquals(5, rows(post(S + "progress/pageData", "meetingId", m, "levyStates", 0, "levyStates", 4)).size());
    }

    @Test
    public void progressFieldsKeepToThePage() throws Exception {
        // Unknown search, search2 and order field names are expected to be ignored, so each call
        // still returns all five rows.
        assertEquals(5, rows(post(S + "progress/pageData", "meetingId", m, "searchName", "nosuch", "searchKeyword", "x")).size());
        assertEquals(5, rows(post(S + "progress/pageData", "meetingId", m, "searchName2", "nosuch", "searchKeyword2", "x")).size());
        assertEquals(5, rows(post(S + "progress/pageData", "meetingId", m, "pageOrderName", "nosuch", "pageOrderBy", "ascending")).size());
    }

    @Test
    public void progressNeedsPermission() throws Exception {
        login("db1", "db123");
        // The default true makes the check pass only when the response carries ok set to false.
        assertFalse(post(S + "progress/pageData", "meetingId", m).getBoolean("ok", true));
    }

    @Test
    public void progressHeadOutsideDelegation() throws Exception {
        login("tuanzhang", "audit123");
        // This delegation head is expected to see no proposals in this meeting.
        assertTrue(rows(post(S + "progress/pageData", "meetingId", m)).isEmpty());
    }

    @Test
    public void progressRemind() throws Exception {
        // Reminding creators in the seeded meeting must return code 0.
        assertEquals(0, post(S + "progress/remindProposalCreator", "teacherMeetingId", m).getInt("code"));
    }
}
