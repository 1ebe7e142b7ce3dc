package io.v.nutz.test;

import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.proposal.models.ProposalConjoin;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalReplyForward;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.models.ProposalState;
import io.v.nutz.proposal.models.ProposalUnderTakeFirstOpinion;
import io.v.nutz.proposal.models.ProposalUndertake;
import io.v.nutz.sys.models.Sys_dict;
import io.v.nutz.sys.models.Sys_user_role;
import org.junit.Before;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/**
 * 公共查询、待办数量与任务判断
 */
public class CommonTest extends WebTestBase {

    private static final String C = "/platform/proposal/common/";
    private static final String T = "/platform/proposal/task/common/";
    private static final String MEETING = "90000000000000000000000000000001";
    private static final String UNIT1 = "94000000000000000000000000000001";
    private static final String UNIT2 = "94000000000000000000000000000002";
    private static final String JWC = "b0000000000000000000000000000801";

    @Before
    public void signIn() throws Exception {
        loginAdmin();
    }

    private List<NutMap> list(NutMap re) {
        return Json.fromJsonAsList(NutMap.class, Json.toJson(re.get("data")));
    }

    private List<String> col(NutMap re, String key) {
        return list(re).stream().map(v -> v.getString(key)).collect(Collectors.toList());
    }

    private ProposalInfo proposal(int stateCode, String meetingId) {
        ProposalInfo p = new ProposalInfo();
        p.setProposalName("提案" + stateCode);
        p.setStateCode(stateCode);
        p.setTeacherMeetingId(meetingId);
        p.setCreateUser(JWC);
        p.setResultCode("determine");
        return dao().insert(p);
    }

    private ProposalReply reply(String proposalId, String unitId, int type) {
        ProposalReply r = new ProposalReply();
        r.setProposalId(proposalId);
        r.setReplyUnitId(unitId);
        r.setUndertakeType(type);
        r.setIsReply(false);
        return dao().insert(r);
    }

    private Jdh_jdhxx meeting(String date, int open) {
        Jdh_jdhxx m = new Jdh_jdhxx();
        m.setJdhallname("会议" + date);
        m.setJdhkqsj(date);
        m.setJdhkqzt(open);
        return dao().insert(m);
    }

    private ProposalState state(int code, boolean enable) {
        ProposalState s = new ProposalState();
        s.setStateCode(code);
        s.setIsEnable(enable);
        return dao().insert(s);
    }

    // 查询

    @Test
    public void dictByCode() throws Exception {
        Sys_dict off = new Sys_dict();
        off.setParentId("d0000000000000000000000000000200");
        off.setCode("offResult");
        off.setLocation(9);
        off.setDisabled(true);
        dao().insert(off);
        assertEquals(List.of("determine", "opinion", "notGive"), col(post(C + "getDictByCode", "code", "proposal_result"), "code"));
        assertTrue(list(post(C + "getDictByCode", "code", "noSuchCode")).isEmpty());
    }

    @Test
    public void typesAndConfig() throws Exception {
        assertEquals(List.of("01", "02"), col(post(C + "getProposalType"), "typeCode").subList(0, 2));
        NutMap config = post(C + "getProposalConfig").getAs("data", NutMap.class);
        assertEquals(false, config.getAs("slaveUnitConfig", NutMap.class).get("isNeedReply"));
    }

    @Test
    public void states() throws Exception {
        state(9101, false);
        assertEquals(List.of("立案审核"), col(post(C + "getProposalState", "stateCode", 700), "stateName"));
        List<String> all = col(post(C + "getProposalState"), "stateCode");
        assertTrue(all.contains("9101") && all.indexOf("100") < all.indexOf("1500"));
        List<String> open = col(post(C + "getOpenProposalState"), "stateCode");
        assertTrue(open.contains("700") && !open.contains("9101"));
    }

    @Test
    public void undertakes() throws Exception {
        ProposalUndertake off = new ProposalUndertake();
        off.setUnitCode("99");
        off.setUnitName("停用单位");
        off.setIsEnable(false);
        dao().insert(off);
        assertFalse(col(post(C + "getProposalUndertake"), "unitName").contains("停用单位"));
        List<String> all = col(post(C + "getAllProposalUndertake"), "unitName");
        assertTrue(all.indexOf("后勤处") < all.indexOf("停用单位"));
    }

    @Test
    public void undertakeByMeeting() throws Exception {
        String m = meeting("2020-01-01", 0).getId();
        ProposalInfo p = proposal(900, m);
        reply(p.getId(), UNIT1, 1);
        reply(p.getId(), UNIT2, 2);
        // 协办单位无需答复，只列主办单位
        assertEquals(List.of("教务处"), col(post(C + "getUndertakeByMeeting", "meetingId", m), "unitName"));
    }

    @Test
    public void delegationsAndCommittees() throws Exception {
        assertEquals(List.of("机关代表团"), col(post(C + "getDelegation", "meetingId", MEETING), "dbtname"));
        assertEquals(List.of("提案工作委员会"), col(post(C + "getCommittee", "meetingId", MEETING), "name"));
        Jdh_db db = new Jdh_db();
        db.setJdhid(MEETING);
        db.setDbid(JWC);
        db.setDbtid("91000000000000000000000000000001");
        dao().insert(db);
        login("jwc", "unit123");
        NutMap own = list(post(C + "getDelegation", "meetingId", MEETING)).get(0);
        assertEquals("91000000000000000000000000000001", own.getString("id"));
        assertEquals("机关代表团", own.getString("dbtname"));
        assertEquals(db.getId(), post(C + "getDelegationId", "meetingId", MEETING).getAs("data", NutMap.class).getString("id"));
        assertNull(post(C + "getDelegationId", "meetingId", "other").get("data"));
    }

    @Test
    public void meetings() throws Exception {
        String closed = meeting("2019-01-01", 0).getId();
        assertTrue(col(post(C + "getJdhByDb"), "id").contains(closed));
        assertTrue(col(post(C + "getAllMeeting"), "id").contains(closed));
        List<String> open = col(post(C + "getOpenMeeting"), "id");
        assertTrue(open.contains(MEETING) && !open.contains(closed));
        // 其他用户只看 sys_user_role.jdhid 关联的会
        Sys_user_role role = new Sys_user_role();
        role.setUserId(JWC);
        role.setRoleId("2b17b5d68c754914b4637dddb66ea4ed");
        role.setJdhid(closed);
        dao().insert(role);
        login("jwc", "unit123");
        assertEquals(List.of(closed), col(post(C + "getJdhByDb"), "id"));
        assertTrue(list(post(C + "getOpenMeeting")).isEmpty());
    }

    @Test
    public void proposalLookups() throws Exception {
        ProposalInfo p = proposal(900, MEETING);
        reply(p.getId(), UNIT2, 2);
        reply(p.getId(), UNIT1, 1);
        assertEquals(List.of("教务处", "后勤处"), col(post(C + "findOrganizer", "proposalId", p.getId()), "unitName"));
        NutMap info = post(C + "getProposalInfo", "id", p.getId()).getAs("data", NutMap.class);
        assertEquals("提案900", info.getString("proposalName"));
        assertEquals("承办单位答复", info.getString("stateName"));
        assertEquals(2, info.getList("undertake", NutMap.class).size());
        assertEquals("determine", post(C + "getProposalResultCode", "proposal_id", p.getId()).getString("data"));
        assertEquals(900, post(C + "getProposalStateCode", "proposal_id", p.getId()).getInt("data"));
    }

    @Test
    public void underTakeFirstOpinion() throws Exception {
        ProposalUnderTakeFirstOpinion o = new ProposalUnderTakeFirstOpinion();
        o.setProposalId("p-first");
        o.setUnderTakeId(UNIT1);
        o.setOpinion("可以承办");
        o.setCanTake(true);
        dao().insert(o);
        NutMap row = list(post(C + "getUnderTakeFirstOpinion", "proposalId", "p-first")).get(0);
        assertEquals("教务处", row.getString("underTakeName"));
        assertEquals("可以承办", row.getString("opinion"));
    }

    @Test
    public void proposalInfoBlankId() throws Exception {
        NutMap re = post(C + "getProposalInfo", "id", " ");
        assertNotEquals(0, re.getInt("code"));
        assertEquals("参数错误", re.getString("msg"));
    }

    @Test
    public void stateCodeLists() throws Exception {
        assertEquals(700, post(C + "getProposalAllStateCode").getAs("data", NutMap.class).getInt("CASE"));
        List<?> enabled = post(C + "getProposalEnableStateCode").getList("data", Object.class);
        List<?> signed = post(C + "getProposalNeedSignStateCode").getList("data", Object.class);
        assertTrue(enabled.contains(1500) && signed.contains(700) && !signed.contains(1500));
    }

    @Test
    public void nodes() throws Exception {
        // 9201 -> 9202（停用）-> 9203
        ProposalState a = state(9201, true), b = state(9202, false), c = state(9203, true);
        dao().update(ProposalState.class, Chain.make("nextId", b.getId()), Cnd.where("id", "=", a.getId()));
        dao().update(ProposalState.class, Chain.make("prevId", a.getId()).add("nextId", c.getId()), Cnd.where("id", "=", b.getId()));
        dao().update(ProposalState.class, Chain.make("prevId", b.getId()), Cnd.where("id", "=", c.getId()));
        assertTrue(post(C + "getProposalIsNodeState", "stateCode", 9201).getBoolean("data"));
        assertFalse(post(C + "getProposalIsNodeState", "stateCode", 9202).getBoolean("data"));
        assertEquals(9203, post(C + "getProposalNextNode", "stateCode", 9201).getInt("data"));
        assertEquals(9201, post(C + "getProposalPrevNode", "stateCode", 9203).getInt("data"));
        assertEquals(725, post(C + "getProposalNextNode", "stateCode", 700).getInt("data"));
    }

    @Test
    public void conjoin() throws Exception {
        ProposalInfo a = proposal(1000, MEETING), b = proposal(1000, MEETING), alone = proposal(1000, MEETING);
        ProposalConjoin cj = new ProposalConjoin();
        cj.setProposalIds(Json.toJson(List.of(a.getId(), b.getId())));
        dao().insert(cj);
        NutMap re = Json.fromJson(NutMap.class, get(C + "findConjoinProposal?proposalId=" + b.getId()).body());
        assertEquals(2, list(re).size());
        re = Json.fromJson(NutMap.class, get(C + "findConjoinProposal?proposalId=" + alone.getId()).body());
        assertEquals(List.of(alone.getId()), col(re, "id"));
    }

    @Test
    public void leaderAuditJoinList() throws Exception {
        ProposalInfo a = proposal(1000, MEETING), b = proposal(1000, MEETING);
        ProposalConjoin cj = new ProposalConjoin();
        cj.setProposalIds(Json.toJson(List.of(a.getId(), b.getId())));
        dao().insert(cj);
        reply(a.getId(), UNIT1, 1);
        reply(b.getId(), UNIT2, 1);
        // 一位分管领导同时分管两个单位
        for (String unit : new String[]{UNIT1, UNIT2}) {
            Sys_user_role r = new Sys_user_role();
            r.setUserId("leader-x");
            r.setRoleId("153cba3fb88b4c88b7c1002f0eb63749");
            r.setCbdwid(unit);
            dao().insert(r);
        }
        List<NutMap> rows = list(post(C + "getLeaderAuditJoinList", "replyUnitId", UNIT1, "proposalId", a.getId()));
        assertEquals(2, rows.size());
        // 没有分管领导的单位只列它自己
        ProposalInfo c = proposal(1000, MEETING);
        reply(c.getId(), "no-leader-unit", 1);
        assertEquals(1, list(post(C + "getLeaderAuditJoinList", "replyUnitId", "no-leader-unit", "proposalId", c.getId())).size());
    }

    // 待办

    private String lastMeeting() {
        Sql sql = Sqls.fetchString("SELECT id FROM jdh_jdhxx ORDER BY jdhkqsj DESC LIMIT 1");
        dao().execute(sql);
        return sql.getString();
    }

    private NutMap agenda() throws Exception {
        NutMap counts = new NutMap();
        list(post("/platform/proposal/agent/getAgenda")).forEach(v -> counts.setv(v.getString("label"), v.getInt("number")));
        return counts;
    }

    @Test
    public void agendaCounts() throws Exception {
        NutMap before = agenda();
        String m = lastMeeting();
        proposal(700, m);
        proposal(800, m);
        ProposalInfo invite = proposal(200, m);
        ProposalSeconded s = new ProposalSeconded();
        s.setProposalId(invite.getId());
        s.setSeconderId(JWC);
        dao().insert(s);
        ProposalInfo replying = proposal(900, m);
        reply(replying.getId(), UNIT1, 1);
        reply(replying.getId(), UNIT2, 2);
        proposal(700, "old-meeting");
        NutMap after = agenda();
        // 10 个固定阶段 + 3 个流程节点（已启用）
        assertEquals(13, after.size());
        for (String label : new String[]{"待立案审核", "待确认承办单位", "待附议提案", "待承办单位答复"}) {
            assertEquals(label, before.getInt(label) + 1, after.getInt(label));
        }
        assertEquals(before.getInt("待校工会主席审核"), after.getInt("待校工会主席审核"));
    }

    @Test
    public void agendaForUnitPrincipal() throws Exception {
        String m = lastMeeting();
        reply(proposal(900, m).getId(), UNIT1, 1);
        reply(proposal(900, m).getId(), UNIT2, 1);
        login("jwc", "unit123");
        NutMap before = agenda();
        // 只保留本人菜单下的待办：答复、落实情况
        assertEquals(List.of("待承办单位答复", "待承办单位填写落实情况"), List.copyOf(before.keySet()));
        reply(proposal(900, m).getId(), UNIT1, 1);
        reply(proposal(900, m).getId(), UNIT2, 1);
        assertEquals(before.getInt("待承办单位答复") + 1, agenda().getInt("待承办单位答复"));
    }

    @Test
    public void agendaForUnitPrincipalAndProxy() throws Exception {
        // hqc 负责后勤处，又是经办人：教务处转给他的答复也算待办
        Sys_user_role proxy = new Sys_user_role();
        proxy.setUserId("b0000000000000000000000000000802");
        proxy.setRoleId("15e6c978ddd492df1ab53dade256c8fa");
        dao().insert(proxy);
        login("hqc", "unit123");
        NutMap before = agenda();
        String m = lastMeeting();
        for (int state : new int[]{900, 1300}) {
            ProposalReply r = reply(proposal(state, m).getId(), UNIT1, 1);
            dao().update(ProposalReply.class, Chain.make("isImplementState", false), Cnd.where("id", "=", r.getId()));
            ProposalReplyForward f = new ProposalReplyForward();
            f.setReplyId(r.getId());
            f.setUserId(proxy.getUserId());
            dao().insert(f);
        }
        NutMap after = agenda();
        dao().delete(proxy);
        assertEquals(before.getInt("待承办单位答复") + 1, after.getInt("待承办单位答复"));
        assertEquals(before.getInt("待承办单位填写落实情况") + 1, after.getInt("待承办单位填写落实情况"));
    }

    @Test
    public void taskChecks() throws Exception {
        ProposalInfo p = proposal(300, MEETING);
        ProposalSeconded s = new ProposalSeconded();
        s.setProposalId(p.getId());
        s.setSeconderId(JWC);
        dao().insert(s);
        assertEquals(1, post(T + "isSeconded", "proposal_id", p.getId(), "id", s.getId()).getInt("data"));
        dao().update(ProposalSeconded.class, Chain.make("isAgree", true), Cnd.where("id", "=", s.getId()));
        assertEquals(0, post(T + "isSeconded", "proposal_id", p.getId(), "id", s.getId()).getInt("data"));
        assertEquals(1, post(T + "isDelegationAudit", "proposal_id", p.getId()).getInt("data"));
        dao().update(ProposalInfo.class, Chain.make("delegationAuditId", "a1"), Cnd.where("id", "=", p.getId()));
        assertEquals(0, post(T + "isDelegationAudit", "proposal_id", p.getId()).getInt("data"));
        // 已交办但未立案审核的提案仍可立案
        assertEquals(1, post(T + "isSecretaryAudit", "proposal_id", p.getId()).getInt("data"));
        dao().update(ProposalInfo.class, Chain.make("caseAuditId", "c1"), Cnd.where("id", "=", p.getId()));
        assertEquals(0, post(T + "isSecretaryAudit", "proposal_id", p.getId()).getInt("data"));
        NutMap re = post(T + "isReplyOnUnderTake", "proposal_id", p.getId(), "undertake_id", UNIT1);
        assertEquals(0, re.getInt("code"));
        assertNull(re.get("data"));
    }
}
