/*
 * Exercises the basic-settings endpoints under one URL prefix over HTTP, with the admin signed in
 * before each test: proposal types, workflow states, system configuration and undertaking units.
 * Tests seed rows directly through the DAO with the state and undertake helpers, call endpoints
 * with post/get from the base class, and check both the JSON reply (code, msg, data) and the
 * database rows afterwards. Several tests depend on seeded data, such as state 700 and the config
 * record, and tests that change shared rows put them back in finally blocks so later tests see the
 * same data.
 */
package io.v.nutz.test;

import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.models.ProposalState;
import io.v.nutz.proposal.models.ProposalType;
import io.v.nutz.proposal.models.ProposalUndertake;
import io.v.nutz.sys.models.Sys_dict;
import io.v.nutz.sys.models.Sys_menu;
import io.v.nutz.sys.models.Sys_unit;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.models.Sys_user_role;
import org.junit.Before;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

import java.util.List;

import static org.junit.Assert.*;

/**
 * 基础设置：提案类别、流程节点、系统配置、承办单位
 */
public class BasicsTest extends WebTestBase {

    /**
     * Prefix joined to sub-paths such as "type/doAdd" or "undertake/setAdmin" to form every
     * endpoint URL in this class.
     */
    private static final String B = "/platform/proposal/basics/";
    /**
     * Role id written into Sys_user_role rows to attach a user to an undertaking unit; users
     * holding it show up in the unit's "principal" column and block deletion of the unit.
     */
    private static final String PRINCIPAL = "2b17b5d68c754914b4637dddb66ea4ed";

    /**
     * Runs before every test, so each request carries an admin session.
     */
    @Before
    public void signIn() throws Exception {
        loginAdmin();
    }

    /**
     * Endpoints reply either with data as a paged map holding "list" or with data as the array
     * itself; this accepts both by round-tripping through JSON into NutMaps, e.g.
     * {data:{list:[a,b]}} and {data:[a,b]} both yield [a,b].
     */
    private List<NutMap> list(NutMap re) {
        Object data = re.get("data");
        return Json.fromJsonAsList(NutMap.class, Json.toJson(data instanceof java.util.Map ? ((java.util.Map<?, ?>) data).get("list") : data));
    }

    /**
     * Inserts an enabled state straight into the table, bypassing doHandler, so its prevId and
     * nextId stay unset; the returned object carries the generated id.
     */
    private ProposalState state(int code) {
        ProposalState s = new ProposalState();
        s.setStateCode(code);
        s.setStateName("节点" + code);
        s.setIsEnable(true);
        return dao().insert(s);
    }

    /**
     * Inserts an enabled undertaking unit directly, named "单位" plus the code, so pageData can
     * later filter on that name.
     */
    private ProposalUndertake undertake(String code) {
        ProposalUndertake u = new ProposalUndertake();
        u.setUnitCode(code);
        u.setUnitName("单位" + code);
        u.setIsEnable(true);
        return dao().insert(u);
    }

    @Test
    public void screensOpen() throws Exception {
        // The page name is passed as the assertion message so a failure shows which of the four
        // screens did not return 200.
        for (String page : new String[]{"type", "state", "config", "undertake"}) {
            assertEquals(page, 200, get(B + page).statusCode());
        }
    }

    // 提案类别

    @Test
    public void typeAdd() throws Exception {
        // The entity travels as JSON text in the proposalType form field; the reply's data holds
        // the stored record, including its generated id.
        NutMap re = post(B + "type/doAdd", "proposalType", "{typeCode:'t1',typeName:'新类别'}");
        assertEquals(0, re.getInt("code"));
        String id = re.getAs("data", NutMap.class).getString("id");
        assertEquals("新类别", dao().fetch(ProposalType.class, id).getTypeName());
    }

    @Test
    public void typePageData() throws Exception {
        post(B + "type/doAdd", "proposalType", "{typeCode:'t2',typeName:'查询类别甲'}");
        post(B + "type/doAdd", "proposalType", "{typeCode:'t3',typeName:'查询类别乙'}");
        // searchName chooses the column and searchKeyword is matched as a substring, so both names
        // containing "查询类别" match; row 0 being t2 means the list puts t2 ahead of t3.
        List<NutMap> rows = list(post(B + "type/pageData", "searchName", "typeName", "searchKeyword", "查询类别", "pageNumber", 1, "pageSize", 10));
        assertEquals(2, rows.size());
        assertEquals("t2", rows.get(0).getString("typeCode"));
    }

    @Test
    public void typeEdit() throws Exception {
        String id = post(B + "type/doAdd", "proposalType", "{typeCode:'t4',typeName:'旧名'}").getAs("data", NutMap.class).getString("id");
        // Only id and typeName are sent; data is the affected-row count, and the following check
        // on typeCode shows omitted fields are left as they were.
        assertEquals(1, post(B + "type/doEdit", "proposalType", "{id:'" + id + "',typeName:'新名'}").getInt("data"));
        ProposalType t = dao().fetch(ProposalType.class, id);
        assertEquals("新名", t.getTypeName());
        assertEquals("t4", t.getTypeCode());
    }

    @Test
    public void typeDelete() throws Exception {
        String id = post(B + "type/doAdd", "proposalType", "{typeCode:'t5',typeName:'待删'}").getAs("data", NutMap.class).getString("id");
        // data of 1 is the number of rows removed; the fetch afterwards confirms the row is gone.
        assertEquals(1, post(B + "type/doDelete", "id", id).getInt("data"));
        assertNull(dao().fetch(ProposalType.class, id));
    }

    // 流程节点

    @Test
    public void statePageDataCarriesMenuAndRoles() throws Exception {
        // The column is given with its table alias, and keyword 700 picks the seeded state; the
        // row comes back joined with its menu name and a text of role names.
        NutMap s = list(post(B + "state/pageData", "searchName", "ps.stateCode", "searchKeyword", "700")).get(0);
        assertEquals("立案审核", s.getString("stateName"));
        assertEquals("立案审核", s.getString("menuName"));
        assertTrue(s.getString("roleNames").contains("系统管理员"));
    }

    @Test
    public void stateHandlerInsertsBetweenNeighboursAndSwitchesMenu() throws Exception {
        // 5001 and 5003 start unlinked; doHandler inserting 5002 between them must point a.nextId
        // and b.prevId at the new row, and isEnable false must also disable the linked menu.
        ProposalState a = state(5001), b = state(5003);
        String menuId = "6e9f18f0c270c54d3d96285b8784867b";
        NutMap re = post(B + "state/doHandler", "stateCode", 5002, "stateName", "中间", "prevId", a.getId(), "nextId", b.getId(),
                "menuId", menuId, "isEnable", false);
        assertEquals(0, re.getInt("code"));
        ProposalState c = dao().fetch(ProposalState.class, Cnd.where("stateCode", "=", 5002));
        assertEquals(c.getId(), dao().fetch(ProposalState.class, a.getId()).getNextId());
        assertEquals(c.getId(), dao().fetch(ProposalState.class, b.getId()).getPrevId());
        assertTrue(dao().fetch(Sys_menu.class, menuId).getDisabled());
        // Passing the new row's id makes this an update; switching isEnable back to true
        // re-enables the same menu.
        post(B + "state/doHandler", "id", c.getId(), "stateCode", 5002, "menuId", menuId, "isEnable", true);
        assertFalse(dao().fetch(Sys_menu.class, menuId).getDisabled());
    }

    @Test
    public void stateHandlerRefusesUsedCode() throws Exception {
        // Code 700 already exists in the seed data, so the request is refused and the count of 700
        // stays at one.
        NutMap re = post(B + "state/doHandler", "stateCode", 700, "stateName", "重复");
        assertEquals("该编码已存在", re.getString("msg"));
        assertEquals(1, dao().count(ProposalState.class, Cnd.where("stateCode", "=", 700)));
    }

    @Test
    public void stateEdit() throws Exception {
        ProposalState a = state(6001), b = state(6002), c = state(6005);
        // doEdit takes one JSON "data" field; b moves from 6002 to 6003 between a (6001) and c
        // (6005), so a.nextId and c.prevId must both end up at b.
        NutMap re = post(B + "state/doEdit", "data", Json.toJson(NutMap.NEW().setv("id", b.getId()).setv("stateCode", 6003)
                .setv("prevId", a.getId()).setv("nextId", c.getId())));
        assertEquals(0, re.getInt("code"));
        assertEquals(6003, (int) dao().fetch(ProposalState.class, b.getId()).getStateCode());
        assertEquals(b.getId(), dao().fetch(ProposalState.class, a.getId()).getNextId());
        assertEquals(b.getId(), dao().fetch(ProposalState.class, c.getId()).getPrevId());
    }

    @Test
    public void stateEditChecksOrderAndCode() throws Exception {
        ProposalState a = state(7001), b = state(7002), c = state(7005);
        String url = B + "state/doEdit";
        // Each rejected case in order: a code above the next node's 7005, a code below the
        // previous node's 7001, a code already used by c, and a request with no id.
        assertEquals("后置节点设置不规范", post(url, "data", "{id:'" + b.getId() + "',stateCode:7009,nextId:'" + c.getId() + "'}").getString("msg"));
        assertEquals("前置节点设置不规范", post(url, "data", "{id:'" + b.getId() + "',stateCode:7000,prevId:'" + a.getId() + "'}").getString("msg"));
        assertEquals("该编码已存在", post(url, "data", "{id:'" + b.getId() + "',stateCode:7005}").getString("msg"));
        assertEquals("节点编号不能为空", post(url, "data", "{stateCode:7003,prevId:'" + a.getId() + "'}").getString("msg"));
        // None of the refused edits may change b, so its code is still 7002.
        assertEquals(7002, (int) dao().fetch(ProposalState.class, b.getId()).getStateCode());
    }

    @Test
    public void stateDelete() throws Exception {
        ProposalState s = state(8001);
        assertEquals(0, post(B + "state/doDelete", "id", s.getId()).getInt("code"));
        assertNull(dao().fetch(ProposalState.class, s.getId()));
    }

    @Test
    public void stateListAll() throws Exception {
        List<NutMap> rows = list(post(B + "state/listAll"));
        // listAll returns every state (its size equals the table count) with state 100 as the
        // first row.
        assertEquals(100, rows.get(0).getInt("stateCode"));
        assertEquals(dao().count(ProposalState.class), rows.size());
    }

    @Test
    public void stateMenuInProposal() throws Exception {
        List<NutMap> rows = list(post(B + "state/menuInProposal"));
        // The expected size is the number of enabled menus under the two parent ids; the first row
        // is the menu named "系统配置".
        assertEquals(dao().count(Sys_menu.class, Cnd.where("parentId", "in", new String[]{"fc145e23cd0348d1a0d3265b1c01dbd2", "6483cd92c0804424993909f89ab3af12"})
                .and("disabled", "=", false)), rows.size());
        assertEquals("系统配置", rows.get(0).getString("name"));
    }

    @Test
    public void pageDataSearchesOnlyOfferedColumns() throws Exception {
        // menuName is not an offered search column, so the keyword has no effect and every state
        // comes back; for types, the unknown column "name" still gives code 0 instead of an error.
        assertEquals(dao().count(ProposalState.class), list(post(B + "state/pageData", "searchName", "menuName", "searchKeyword", "立案")).size());
        assertEquals(0, post(B + "type/pageData", "searchName", "name", "searchKeyword", "类别", "pageNumber", 1, "pageSize", 10).getInt("code"));
    }

    // 系统配置

    @Test
    public void configFindOne() throws Exception {
        // Reads the single seeded config; its nested slaveUnitConfig starts with isNeedReply
        // false.
        NutMap cfg = post(B + "config/findOne").getAs("data", NutMap.class);
        assertEquals("f0000000000000000000000000000001", cfg.getString("id"));
        assertFalse(cfg.getAs("slaveUnitConfig", NutMap.class).getBoolean("isNeedReply"));
    }

    @Test
    public void configAdd() throws Exception {
        // The new config is found again by seconderNum 7, and fetchLinks loads its linked
        // slaveUnitConfig; deleting it in finally keeps the seeded config the only one for
        // configFindOne.
        assertEquals(0, post(B + "config/doAdd", "data", "{seconderNum:7,slaveUnitConfig:{isNeedReply:true}}").getInt("code"));
        ProposalConfig cfg = dao().fetch(ProposalConfig.class, Cnd.where("seconderNum", "=", 7));
        try {
            assertTrue(dao().fetchLinks(cfg, "slaveUnitConfig").getSlaveUnitConfig().getIsNeedReply());
        } finally {
            dao().delete(cfg);
        }
    }

    @Test
    public void configEditSavesConfigAndManners() throws Exception {
        // mannerList is a repeatable field; sending only DIRECT must set submitMode to 1, disable
        // the SECONDED dict entry and keep DIRECT enabled.
        NutMap re = post(B + "config/doEdit", "data", "{id:'f0000000000000000000000000000001',seconderNum:3,"
                + "slaveUnitConfig:{id:'f0000000000000000000000000000002',isNeedReply:true}}", "mannerList", "DIRECT");
        assertEquals(0, re.getInt("code"));
        try {
            ProposalConfig cfg = dao().fetchLinks(dao().fetch(ProposalConfig.class, "f0000000000000000000000000000001"), null);
            assertEquals(3, (int) cfg.getSeconderNum());
            assertEquals(1, (int) cfg.getSubmitMode());
            assertTrue(cfg.getSlaveUnitConfig().getIsNeedReply());
            assertTrue(dao().fetch(Sys_dict.class, Cnd.where("code", "=", "SECONDED")).getDisabled());
            assertFalse(dao().fetch(Sys_dict.class, Cnd.where("code", "=", "DIRECT")).getDisabled());
            // 配置页的字典列表含停用项
            assertEquals(2, list(post(B + "config/getDictByCode", "code", "proposal_manner")).size());
        } finally {
            // Restores seconderNum 1, isNeedReply false and both manners, matching what
            // configFindOne and configGetDictByCode expect from the seed.
            post(B + "config/doEdit", "data", "{id:'f0000000000000000000000000000001',seconderNum:1,"
                    + "slaveUnitConfig:{id:'f0000000000000000000000000000002',isNeedReply:false}}", "mannerList", "SECONDED", "mannerList", "DIRECT");
        }
    }

    @Test
    public void configGetDictByCode() throws Exception {
        // proposal_result has three entries with "determine" first; an unknown code yields an
        // empty list rather than an error.
        List<NutMap> rows = list(post(B + "config/getDictByCode", "code", "proposal_result"));
        assertEquals("determine", rows.get(0).getString("code"));
        assertEquals(3, rows.size());
        assertTrue(list(post(B + "config/getDictByCode", "code", "nope")).isEmpty());
    }

    // 承办单位

    @Test
    public void undertakeTree() throws Exception {
        // The root node carries the heading name, and its "childrens" list holds one node per
        // undertaking unit row.
        NutMap tree = post(B + "undertake/undertakeUnitTree").getAs("data", NutMap.class);
        assertEquals("提案承办单位", tree.getString("unitName"));
        assertEquals(dao().count(ProposalUndertake.class), tree.getList("childrens", NutMap.class).size());
    }

    @Test
    public void undertakePageDataShowsAdmins() throws Exception {
        // The user is attached to the unit through a role row whose cbdwid is the unit id;
        // pageData filtered by unitName shows that user as principal followed by "(暂无)", and
        // leader stays null because no leader role row exists.
        ProposalUndertake u = undertake("u10");
        Sys_user user = new Sys_user();
        user.setUsername("张三");
        dao().insert(user);
        Sys_user_role r = new Sys_user_role();
        r.setUserId(user.getId());
        r.setRoleId(PRINCIPAL);
        r.setCbdwid(u.getId());
        dao().insert(r);
        List<NutMap> rows = list(post(B + "undertake/pageData", "unitName", "单位u10", "pageNumber", 1, "pageSize", 10));
        assertEquals(1, rows.size());
        assertEquals("张三(暂无)", rows.get(0).getString("principal"));
        assertNull(rows.get(0).get("leader"));
    }

    @Test
    public void undertakeAddRefusesUsedCode() throws Exception {
        // The first add succeeds; the second with the same code is refused and leaves the count at
        // one.
        assertEquals(0, post(B + "undertake/doAdd", "data", "{unitCode:'u20',unitName:'新单位',isEnable:true}").getInt("code"));
        assertEquals(1, dao().count(ProposalUndertake.class, Cnd.where("unitCode", "=", "u20")));
        assertEquals("该编码已存在", post(B + "undertake/doAdd", "data", "{unitCode:'u20',unitName:'重复'}").getString("msg"));
        assertEquals(1, dao().count(ProposalUndertake.class, Cnd.where("unitCode", "=", "u20")));
    }

    @Test
    public void undertakeEdit() throws Exception {
        ProposalUndertake u = undertake("u30");
        undertake("u31");
        // Changing u30 to the code u31 already holds is refused; the following edit omits
        // unitCode, so the code stays u30 while name and isEnable change.
        assertEquals("该编码已存在", post(B + "undertake/doEdit", "data", "{id:'" + u.getId() + "',unitCode:'u31'}").getString("msg"));
        assertEquals(0, post(B + "undertake/doEdit", "data", "{id:'" + u.getId() + "',unitName:'改名',isEnable:false}").getInt("code"));
        ProposalUndertake db = dao().fetch(ProposalUndertake.class, u.getId());
        assertEquals("改名", db.getUnitName());
        assertEquals("u30", db.getUnitCode());
        assertFalse(db.getIsEnable());
    }

    @Test
    public void undertakeDeleteRefusedWhileAdminsRemain() throws Exception {
        // A role row pointing at the unit blocks deletion; removeAdmin with the same unit, user
        // and role clears it, after which the delete succeeds.
        ProposalUndertake u = undertake("u40");
        Sys_user_role r = new Sys_user_role();
        r.setUserId("x");
        r.setRoleId(PRINCIPAL);
        r.setCbdwid(u.getId());
        dao().insert(r);
        assertEquals("该单位下还存在管理员，请移除后再删除", post(B + "undertake/doDelete", "id", u.getId()).getString("msg"));
        assertNotNull(dao().fetch(ProposalUndertake.class, u.getId()));
        post(B + "undertake/removeAdmin", "unitId", u.getId(), "userId", "x", "roleId", PRINCIPAL);
        assertEquals(0, post(B + "undertake/doDelete", "id", u.getId()).getInt("code"));
        assertNull(dao().fetch(ProposalUndertake.class, u.getId()));
    }

    @Test
    public void undertakeAdmins() throws Exception {
        // The Sys_unit gets the same code u50 as the undertaking unit so findUserAndAdmin can find
        // its users as candidates.
        ProposalUndertake u = undertake("u50");
        Sys_unit unit = new Sys_unit();
        unit.setName("测试部门");
        unit.setUnitcode("u50");
        dao().insert(unit);
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            Sys_user user = new Sys_user();
            user.setUsername("教务" + i);
            user.setLoginname("jw" + i);
            user.setUnitid(unit.getId());
            // The third user is marked departed, so only two of the three appear as candidates
            // below.
            user.setUserState(i == 2 ? "离职" : "在职");
            ids[i] = dao().insert(user).getId();
        }
        // 设负责人，读回候选人员与当前管理员
        assertEquals(0, post(B + "undertake/setAdmin", "adminValue", ids[0], "adminValue", ids[1], "unitId", u.getId(), "flag", false).getInt("code"));
        NutMap both = post(B + "undertake/findUserAndAdmin", "id", u.getId(), "unitCode", "u50", "flag", false).getAs("data", NutMap.class);
        List<NutMap> users = both.getList("data", NutMap.class);
        assertEquals(2, users.size());
        assertTrue(users.stream().anyMatch(m -> "教务0（jw0）- 测试部门".equals(m.getString("name"))));
        assertEquals(2, both.getList("value", NutMap.class).size());
        // 再设一次只留一人，然后移除
        post(B + "undertake/setAdmin", "adminValue", ids[1], "unitId", u.getId(), "flag", false);
        List<NutMap> admins = list(post(B + "undertake/adminPageData", "id", u.getId(), "flag", false));
        assertEquals(1, admins.size());
        assertEquals(ids[1], admins.get(0).getString("id"));
        // Removing the last admin leaves no role rows for the unit.
        post(B + "undertake/removeAdmin", "unitId", u.getId(), "userId", ids[1], "roleId", PRINCIPAL);
        assertEquals(0, dao().count(Sys_user_role.class, Cnd.where("cbdwid", "=", u.getId())));
    }

    @Test
    public void undertakeAdminsNeedThePagePermission() throws Exception {
        ProposalUndertake u = undertake("u60");
        // Switches the session from admin to user db1; under that session setAdmin stores nothing
        // and removeAdmin leaves the inserted row, so the count stays at one.
        login("db1", "db123");
        post(B + "undertake/setAdmin", "adminValue", "b0000000000000000000000000000501", "unitId", u.getId(), "flag", true);
        assertEquals(0, dao().count(Sys_user_role.class, Cnd.where("cbdwid", "=", u.getId())));
        Sys_user_role r = new Sys_user_role();
        r.setUserId("x");
        r.setRoleId(PRINCIPAL);
        r.setCbdwid(u.getId());
        dao().insert(r);
        post(B + "undertake/removeAdmin", "unitId", u.getId(), "userId", "x", "roleId", PRINCIPAL);
        assertEquals(1, dao().count(Sys_user_role.class, Cnd.where("cbdwid", "=", u.getId())));
    }

    @Test
    public void undertakeLeaderCandidatesComeFromSchoolLeaderUnit() throws Exception {
        // The user is placed in the unit id set here with state "在岗"; flag true asks for leader
        // candidates, with no undertake id and unitCode "01", and the user must be among them.
        Sys_user user = new Sys_user();
        user.setUsername("校领导");
        user.setLoginname("xld");
        user.setUnitid("93000000000000000000000000000001");
        user.setUserState("在岗");
        dao().insert(user);
        NutMap both = post(B + "undertake/findUserAndAdmin", "id", "", "unitCode", "01", "flag", true).getAs("data", NutMap.class);
        assertTrue(both.getList("data", NutMap.class).stream().anyMatch(m -> "校领导".equals(m.getString("username"))));
    }

    @Test
    public void undertakeSeedFromOrgTree() throws Exception {
        // Saves every undertaking unit, empties the table and rebuilds it from the org tree; the
        // rebuilt count must equal the level-2 units that have a parent, sorted by code with "教务处"
        // first and enabled.
        List<ProposalUndertake> old = dao().query(ProposalUndertake.class, null);
        dao().clear(ProposalUndertake.class);
        try {
            assertEquals(200, postRaw(B + "undertake/setUndertake").statusCode());
            List<ProposalUndertake> made = dao().query(ProposalUndertake.class, Cnd.orderBy().asc("unitCode"));
            assertEquals(dao().count(Sys_unit.class, Cnd.where("unitlevel", "=", 2).and("parentId", "IS NOT", null)), made.size());
            assertEquals("教务处", made.get(0).getUnitName());
            assertTrue(made.get(0).getIsEnable());
        } finally {
            // Puts the saved units back so later tests still find the seeded rows.
            dao().clear(ProposalUndertake.class);
            dao().fastInsert(old);
        }
    }
}
