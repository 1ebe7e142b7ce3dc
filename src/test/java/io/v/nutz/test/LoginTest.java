/*
 * Signs in through the web layer and checks, by status codes, page text and JSON flags, that the
 * session guards pages and that a screen needs its menu permission; WebTestBase supplies the HTTP
 * calls and the database handle.
 */
package io.v.nutz.test;

import org.junit.Test;
import org.nutz.lang.util.NutMap;

import java.net.http.HttpResponse;

import static org.junit.Assert.*;

public class LoginTest extends WebTestBase {

    @Test
    public void adminSignsInAndSeesHomeLinks() throws Exception {
        loginAdmin();
        HttpResponse<String> home = get("/");
        assertEquals(200, home.statusCode());
        assertTrue(home.body().contains("/platform/proposal/handbook"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        NutMap re = login("admin", "wrong");
        // A nonzero code marks the refused sign-in, and with no session the home page is expected
        // to redirect with 302.
        assertNotEquals(0, re.getInt("code"));
        assertEquals(302, get("/").statusCode());
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        loginAdmin();
        get("/platform/login/logout");
        assertEquals(302, get("/").statusCode());
    }

    @Test
    public void protectedJsonIsRefusedWhenSignedOut() throws Exception {
        NutMap re = post("/platform/proposal/common/getProposalType");
        // The default true makes a reply without an ok key count as allowed, so the test passes
        // only when ok is present and false.
        assertFalse(re.getBoolean("ok", true));
    }

    @Test
    public void screenIsRefusedWithoutItsPermission() throws Exception {
        loginAdmin();
        // Unlinks the handbook menu from every role; the sign-in that follows starts a session
        // after that change.
        dao().execute(org.nutz.dao.Sqls.create("delete from sys_role_menu where menuId = (select id from sys_menu where permission = 'proposal.handbook')"));
        try {
            login("admin", "admin123");
            HttpResponse<String> page = get("/platform/proposal/handbook");
            assertTrue(page.statusCode() == 302 || page.body().contains("没有权限"));
        } finally {
            // Runs in finally, so the menu link for the role id shown is put back even when the
            // assertion fails.
            dao().execute(org.nutz.dao.Sqls.create("insert into sys_role_menu (roleId, menuId) select 'a0000000000000000000000000000001', id from sys_menu where permission = 'proposal.handbook'"));
        }
    }

    @Test
    public void handbookOpensForAdmin() throws Exception {
        loginAdmin();
        HttpResponse<String> page = get("/platform/proposal/handbook");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("用户手册"));
    }
}
