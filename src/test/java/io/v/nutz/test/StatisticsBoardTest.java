/*
 * Checks the proposal statistics endpoints against data that is rebuilt before every test. setUp
 * logs in as admin and creates a new meeting with two delegations and five proposals, plus replies
 * and feedback. Each test then calls one screen or data path and checks the returned rows. The
 * rows helper fails unless the JSON envelope has code 0, and it accepts data either as a bare list
 * or as a map holding "list". codes and row then read values out of those rows. Field m holds the
 * current meeting id; dbt, proposal and role all read it, so meeting() must run first.
 */
package io.v.nutz.test;

import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.jdh.model.zzjg.Jdh_dbt;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.models.ProposalFeedback;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalReplyConfig;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.models.Sys_user_role;
import org.junit.Before;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/**
 * 统计（二）：承办单位、综合查询、数据看板、历史查询、综合图表、代表团统计、办理进度。
 * 每个测试在一个新的教代会上造提案：
 * P1 教学科研/一团 900 立案（重点） 主办教务处（已答复）协办后勤处，反馈 不满意 -> 满意；
 * P2 后勤保障/二团 900 立案（一般） 主办教务处，反馈 不满意；P3 教学科研/一团 700；P4 后勤保障/二团 1500 作为意见；P5 教学科研/一团 草稿
 */
public class StatisticsBoardTest extends WebTestBase {

    /**
     * Shared URL prefix; each test appends a screen name or a data path.
     */
    private static final String S = "/platform/proposal/statistics/";
    /**
     * Proposal type ids; the board chart rows are keyed by these ids in their "id" field.
     */
    private static final String T1 = "95000000000000000000000000000001", T2 = "95000000000000000000000000000002";
    /**
     * Reply unit ids: A replies as undertake type 1 on P1 and P2, and B replies as type 2 on P1
     * only.
     */
    private static final String A = "94000000000000000000000000000001", B = "94000000000000000000000000000002";
    /**
     * Creator of every proposal seeded in setUp; P6 in unionManagerSeesOwnUnionOnly is created by
     * a different user.
     */
    private static final String ADMIN = "b0000000000000000000000000000001";

    /**
     * Reassigned by setUp before each test, and again by meetingWithNoProposals to point at an
     * empty meeting.
     */
    private String m;
    private Jdh_dbt d1, d2;
    private ProposalInfo p1;

    /**
     * Order matters: the meeting comes before the delegations because dbt reads m, and each
     * proposal is inserted before its replies and feedback, which need its id.
     */
    @Before
    public void setUp() throws Exception {
        loginAdmin();
        m = meeting();
        d1 = dbt("01", "一团");
        d2 = dbt("02", "二团");
        p1 = proposal("1", T1, d1, 900, "determine", ADMIN);
        // proposal() takes no determine type, so it is set after the insert and saved with an
        // update; integratedPageData filters on P1's emphasis.
        p1.setDetermineTypeCode("emphasis");
        dao().update(p1);
        // A's type 1 reply is answered and B's type 2 reply is not, so handlingProgress expects
        // unitCount 2 and replyCount 1 for P1.
        reply(p1, A, 1, true, "食堂改造的答复");
        reply(p1, B, 2, false, "协办意见");
        // Two feedback rounds on P1; integratedPageData expects 不满意 for P1, while handlingProgress
        // expects 满意.
        feedback(p1, 1, "NotSatisfied");
        feedback(p1, 2, "satisfied");
        ProposalInfo p2 = proposal("2", T2, d2, 900, "determine", ADMIN);
        p2.setDetermineTypeCode("ordinary");
        dao().update(p2);
        reply(p2, A, 1, false, "另一答复");
        feedback(p2, 1, "NotSatisfied");
        // P3 (700), P4 (1500, opinion) and P5 (100) have no replies; P5 is counted by integrated
        // pageData (5 codes) but not by delegation pageData (4 codes).
        proposal("3", T1, d1, 700, null, ADMIN);
        proposal("4", T2, d2, 1500, "opinion", ADMIN);
        proposal("5", T1, d1, 100, null, ADMIN);
    }

    /**
     * Sets only the name, inserts the meeting and returns its generated id for the caller to store
     * in m.
     */
    private String meeting() {
        Jdh_jdhxx j = new Jdh_jdhxx();
        j.setJdhallname("统计测试会议");
        return dao().insert(j).getId();
    }

    /**
     * The delegation is tied to the current m, so it must be created after meeting().
     */
    private Jdh_dbt dbt(String code, String name) {
        Jdh_dbt d = new Jdh_dbt();
        d.setJdhid(m);
        d.setCode(code);
        d.setDbtname(name);
        return dao().insert(d);
    }

    /**
     * Returns the inserted entity so callers can read its id; result is null for proposals with no
     * decision.
     */
    private ProposalInfo proposal(String code, String type, Jdh_dbt dbt, int state, String result, String user) {
        ProposalInfo p = new ProposalInfo();
        p.setProposalCode(code);
        p.setProposalName("提案" + code);
        p.setTypeId(type);
        p.setTeacherMeetingId(m);
        p.setDelegationId(dbt.getId());
        p.setStateCode(state);
        p.setResultCode(result);
        p.setCreateUser(user);
        return dao().insert(p);
    }

    /**
     * Undertake type 1 feeds the master counts and pruMaster, and type 2 feeds pruSlave, as the
     * assertions below expect.
     */
    private void reply(ProposalInfo p, String unit, int type, boolean replied, String content) {
        ProposalReply r = new ProposalReply();
        r.setProposalId(p.getId());
        r.setReplyUnitId(unit);
        r.setUndertakeType(type);
        r.setIsReply(replied);
        r.setReplyContent(content);
        dao().insert(r);
    }

    /**
     * number orders the feedback rounds of one proposal, starting at 1.
     */
    private void feedback(ProposalInfo p, int number, String code) {
        ProposalFeedback f = new ProposalFeedback();
        f.setProposalId(p.getId());
        f.setFeedbackNumber(number);
        f.setFeedbackCode(code);
        dao().insert(f);
    }

    /** 与 jwc 同密码（unit123）的新账号，带一个角色 */
    private Sys_user user(String loginname, String unionid, String roleId, String dbtid) {
        // The new user gets the stored password hash and salt of the jwc account, so that account
        // must exist; Dao fetch returns null otherwise, and the next lines throw.
        Sys_user jwc = dao().fetch(Sys_user.class, Cnd.where("loginname", "=", "jwc"));
        Sys_user u = new Sys_user();
        u.setLoginname(loginname);
        u.setUsername(loginname);
        u.setPassword(jwc.getPassword());
        u.setSalt(jwc.getSalt());
        // Pass null when the user needs no union, as the delegation-leader test does.
        u.setUnionid(unionid);
        dao().insert(u);
        // The role is added only after the insert, because it needs the generated user id.
        role(u, roleId, dbtid);
        return u;
    }

    /**
     * Each call inserts another role row scoped to meeting m, so a second call adds a role and
     * does not replace the first.
     */
    private void role(Sys_user u, String roleId, String dbtid) {
        Sys_user_role r = new Sys_user_role();
        r.setUserId(u.getId());
        r.setRoleId(roleId);
        r.setDbtid(dbtid);
        r.setJdhid(m);
        dao().insert(r);
    }

    private List<NutMap> rows(NutMap re) {
        assertEquals(0, re.getInt("code"));
        Object data = re.get("data");
        // The data goes through a JSON round trip so that either shape comes back as a list of
        // NutMap.
        return Json.fromJsonAsList(NutMap.class, Json.toJson(data instanceof java.util.Map ? ((java.util.Map<?, ?>) data).get("list") : data));
    }

    private List<String> codes(List<NutMap> rows) {
        // Sorting makes the comparisons independent of server order; undertakeDrillDown checks
        // order directly instead.
        return rows.stream().map(r -> r.getString("proposalCode")).sorted().collect(Collectors.toList());
    }

    /**
     * Returns the first match or null; value must not be null, since equals is called on it.
     */
    private NutMap row(List<NutMap> rows, String key, String value) {
        return rows.stream().filter(r -> value.equals(r.getString(key))).findFirst().orElse(null);
    }

    /**
     * Matches on two keys, such as a type id together with a status label in the board chart.
     */
    private NutMap row(List<NutMap> rows, String key, String value, String key2, String value2) {
        return rows.stream().filter(r -> value.equals(r.getString(key)) && value2.equals(r.getString(key2))).findFirst().orElse(null);
    }

    @Test
    public void screensOpen() throws Exception {
        // The page name is the assertion message, so a failure names the screen.
        for (String page : new String[]{"undertake", "integrated", "integrated/two", "board", "history", "mySearch", "chart", "delegation", "handlingProgress"}) {
            assertEquals(page, 200, get(S + page).statusCode());
        }
    }

    @Test
    public void undertakeCountsMainUnitsOnly() throws Exception {
        // Only A appears, because B only ever replies as type 2. A's totalCount of 2 is P1 plus
        // P2, both as master, with one satisfied and one not.
        List<NutMap> rows = rows(post(S + "undertake/pageData", "meetingId", m));
        assertEquals(1, rows.size());
        NutMap a = rows.get(0);
        assertEquals(A, a.getString("id"));
        assertEquals(2, a.getInt("totalCount"));
        assertEquals(2, a.getInt("masterCount"));
        assertEquals(0, a.getInt("slaveCount"));
        assertEquals(1, a.getInt("satisfiedCount"));
        assertEquals(1, a.getInt("notSatisfiedCount"));
        assertEquals(0, a.getInt("basicallySatisfiedCount"));
    }

    @Test
    public void undertakeCountsCoUnitsWhenTheyMustReply() throws Exception {
        // Dao fetch with no condition takes a single config row; its slave-unit reply config is
        // switched to need replies.
        ProposalConfig config = dao().fetchLinks(dao().fetch(ProposalConfig.class), null);
        dao().update(ProposalReplyConfig.class, Chain.make("isNeedReply", true), Cnd.where("id", "=", config.getSlaveUnitConfigId()));
        try {
            // With co-unit replies required, filtering on B gives one row: P1, counted as slave.
            List<NutMap> rows = rows(post(S + "undertake/pageData", "meetingId", m, "undertakeId", B));
            assertEquals(1, rows.size());
            assertEquals(1, rows.get(0).getInt("totalCount"));
            assertEquals(1, rows.get(0).getInt("slaveCount"));
        } finally {
            // Runs in finally so that later tests see the default false even if an assertion
            // fails.
            dao().update(ProposalReplyConfig.class, Chain.make("isNeedReply", false), Cnd.where("id", "=", config.getSlaveUnitConfigId()));
        }
    }

    @Test
    public void undertakeDrillDown() throws Exception {
        // Drill-down for A; the list is compared unsorted, so P1 must come before P2.
        List<NutMap> rows = rows(Json.fromJson(NutMap.class, get(S + "undertake/selectProposalByUnit?meetingId=" + m + "&underTakeId=" + A).body()));
        assertEquals(List.of("1", "2"), rows.stream().map(r -> r.getString("proposalCode")).collect(Collectors.toList()));
        assertEquals("确定立案", rows.get(0).getString("resultName"));
        // 协办无需答复时，协办单位不列提案
        assertTrue(rows(Json.fromJson(NutMap.class, get(S + "undertake/selectProposalByUnit?meetingId=" + m + "&underTakeId=" + B).body())).isEmpty());
    }

    @Test
    public void integratedPageData() throws Exception {
        // The unfiltered integrated query also returns P3 (700) and the draft P5.
        assertEquals(List.of("1", "2", "3", "4", "5"), codes(rows(post(S + "integrated/pageData", "meetingId", m))));
        // The result, determine type and co-unit filters together match only P1.
        List<NutMap> rows = rows(post(S + "integrated/pageData", "meetingId", m, "proposalResult", "determine",
                "determineTypeOptions", "emphasis", "undertakeId", B));
        assertEquals(1, rows.size());
        NutMap r = rows.get(0);
        assertEquals("教务处", r.getString("pruMaster"));
        assertEquals("后勤处", r.getString("pruSlave"));
        assertEquals("重点提案", r.getString("laLevelName"));
        assertEquals("不满意", r.getString("feedBackResultName"));
    }

    @Test
    public void unionManagerSeesOwnUnionOnly() throws Exception {
        String union = "93000000000000000000000000000009";
        // The role id is used as given; the manager gets its own union id, and P6 is created by
        // jwc.
        Sys_user h04 = user("stat_h04", union, "a0000000000000000000000000000005", null);
        Sys_user jwc = dao().fetch(Sys_user.class, Cnd.where("loginname", "=", "jwc"));
        proposal("6", T1, d1, 900, null, jwc.getId());
        login("stat_h04", "unit123");
        assertEquals(200, get(S + "integrated").statusCode());
        // Only P6 comes back, not the five proposals created by ADMIN.
        assertEquals(List.of("6"), codes(rows(post(S + "integrated/pageData", "meetingId", m))));
        assertEquals(List.of("6"), codes(rows(post(S + "history/pageData", "meetingIds", m))));
        // H01 在历史查询中不受分工会限制，在综合查询中仍受限
        role(h04, "a0000000000000000000000000000004", null);
        login("stat_h04", "unit123");
        // History now returns all six proposals, while integrated still returns only P6.
        assertEquals(6, rows(post(S + "history/pageData", "meetingIds", m)).size());
        assertEquals(1, rows(post(S + "integrated/pageData", "meetingId", m)).size());
    }

    @Test
    public void boardNumbersListAndChart() throws Exception {
        NutMap num = post(S + "board/numData", "meetingId", m).getAs("data", NutMap.class);
        // total 4 is P1–P4 without the draft P5; caseCount 1 is P3 at 700, determine 2 is P1 and
        // P2, and opinion 1 is P4.
        assertEquals(4, num.getInt("total"));
        assertEquals(1, num.getInt("caseCount"));
        assertEquals(2, num.getInt("determine"));
        assertEquals(1, num.getInt("opinion"));
        assertEquals(0, num.getInt("notGive"));
        // The "case" list holds only P3.
        assertEquals(List.of("3"), codes(rows(post(S + "board/pageData", "meetingId", m, "type", "case"))));
        List<NutMap> chart = rows(post(S + "board/getChatData", "meetingId", m));
        assertEquals(2, row(chart, "id", T1, "type", "待立案审核").getInt("num"));
        assertEquals(1, row(chart, "id", T1, "type", "确定立案").getInt("num"));
        assertEquals(1, row(chart, "id", T2, "type", "作为意见").getInt("num"));
        // The last chart row is expected to carry i = 4.
        assertEquals(4, chart.get(chart.size() - 1).getInt("i"));
    }

    @Test
    public void historyKeywordOverChosenColumns() throws Exception {
        // The keyword is searched only in the chosen column; 食堂 matches A's reply on P1.
        assertEquals(List.of("1"), codes(rows(post(S + "history/pageData", "meetingIds", m, "searchNames", "zbpr.replyContent", "searchKeyword", "食堂"))));
        // 协办答复也在答复内容里查；关键字以空格分开，任一命中即可
        assertEquals(List.of("1", "2"), codes(rows(post(S + "history/pageData", "meetingIds", m, "searchNames", "zbpr.replyContent", "searchKeyword", "协办 另一"))));
        // mySearch filtered on B returns P1, the only proposal where B replied.
        assertEquals(List.of("1"), codes(rows(post(S + "mySearch/pageData", "meetingIds", m, "underTakeId", B))));
        // An unknown column name leaves the keyword unapplied, so all five proposals return.
        assertEquals(5, rows(post(S + "history/pageData", "meetingIds", m, "searchNames", "nosuch", "searchKeyword", "x")).size());
    }

    @Test
    public void chartData() throws Exception {
        List<NutMap> satisfied = rows(post(S + "chart/satisfiedData", "meetingId", m));
        assertEquals(1, row(satisfied, "name", "满意").getInt("num"));
        assertEquals(1, row(satisfied, "name", "不满意").getInt("num"));
        List<NutMap> result = rows(post(S + "chart/resultData", "meetingId", m));
        // num is a string here; 2 determined out of 5 proposals gives 2/5 = 40.00%, so the draft
        // P5 counts in the denominator.
        assertEquals("2", row(result, "name", "确定立案", "type", "数量").getString("num"));
        assertEquals("40.00%", row(result, "name", "确定立案", "type", "百分比").getString("num"));
        List<NutMap> type = rows(post(S + "chart/typeData", "meetingId", m));
        // 教学科研 (T1) has 3 proposals: P1, P3 and P5.
        assertEquals(3, row(type, "typeName", "教学科研").getInt("num"));
        List<NutMap> state = rows(post(S + "chart/stateData", "meetingId", m));
        // P1 and P2 at 900 make 2, and the draft P5 alone is 未提交.
        assertEquals(2, row(state, "stateName", "承办单位答复").getInt("num"));
        assertEquals(1, row(state, "stateName", "未提交").getInt("num"));
    }

    @Test
    public void delegationTotals() throws Exception {
        assertEquals(List.of("1", "2", "3", "4"), codes(rows(post(S + "delegation/pageData", "meetingId", m))));
        List<NutMap> corps = rows(post(S + "delegation/corpsPageData", "meetingId", m));
        // Delegations come back in code order: 01 then 02.
        assertEquals(List.of("一团", "二团"), corps.stream().map(r -> r.getString("dbtname")).collect(Collectors.toList()));
        // 合计为已提交（含待立案审核的 P3，不含草稿 P5）
        assertEquals(2, corps.get(0).getInt("total"));
        assertEquals(1, corps.get(0).getInt("determine"));
        assertEquals(2, corps.get(1).getInt("total"));
        assertEquals(1, corps.get(1).getInt("opinion"));
    }

    @Test
    public void delegationLeaderSeesOwnDelegationOnly() throws Exception {
        // This role is scoped to d2 through dbtid, and the user has no union.
        user("stat_dbt", null, "c1765c03459840c2b621d140f575c869", d2.getId());
        login("stat_dbt", "unit123");
        assertEquals(200, get(S + "delegation").statusCode());
        List<NutMap> corps = rows(post(S + "delegation/corpsPageData", "meetingId", m));
        // Only d2's row is returned, compared by id.
        assertEquals(List.of(d2.getId()), corps.stream().map(r -> r.getString("id")).collect(Collectors.toList()));
    }

    @Test
    public void handlingProgress() throws Exception {
        // stateCnd 900 selects P1 and P2.
        List<NutMap> rows = rows(post(S + "handlingProgress/pageData", "meetingId", m, "stateCnd", 900));
        assertEquals(List.of("1", "2"), codes(rows));
        NutMap r = row(rows, "proposalCode", "1");
        assertEquals("教务处", r.getString("pruMaster"));
        assertEquals("后勤处", r.getString("pruSlave"));
        assertEquals(2, r.getInt("unitCount"));
        assertEquals(1, r.getInt("replyCount"));
        assertEquals("满意", r.getString("feedBackResultName"));
        // 作为意见的 P4 不在办理中
        assertEquals(0, rows(post(S + "handlingProgress/pageData", "meetingId", m, "stateCnd", 1500)).size());
    }

    @Test
    public void meetingWithNoProposals() throws Exception {
        // Switches to a new meeting with nothing in it; setUp's data stays under the earlier
        // meeting.
        m = meeting();
        NutMap num = post(S + "board/numData", "meetingId", m).getAs("data", NutMap.class);
        assertEquals(0, num.getInt("total"));
        // With zero proposals the percentage row still exists, but its num is null.
        assertNull(row(rows(post(S + "chart/resultData", "meetingId", m)), "type", "百分比").get("num"));
        assertTrue(rows(post(S + "undertake/pageData", "meetingId", m)).isEmpty());
        assertTrue(rows(post(S + "delegation/corpsPageData", "meetingId", m)).isEmpty());
        // Chart rows are still returned, each with num 0.
        assertTrue(rows(post(S + "board/getChatData", "meetingId", m)).stream().allMatch(r -> r.getInt("num") == 0));
    }
}
