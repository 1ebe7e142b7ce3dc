/*
 * Boots the webapp in embedded Jetty at most once per JVM, after recreating its MariaDB database,
 * and lets subclass tests call it over HTTP. Every instance's field initializer calls newClient,
 * so the first test instance to be built does the startup and later ones reuse the running server.
 * Each client has its own cookie store: login swaps in a new client, and the request helpers then
 * carry that session's cookies.
 */
package io.v.nutz.test;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.nutz.dao.Dao;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.Mvcs;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.StringJoiner;

import static org.junit.Assert.assertEquals;

/**
 * 以嵌入的 Jetty 启动整个 webapp，连接测试库（-Dtest.db，缺省 proposal_test，每次运行先删后建），
 * 测试以 HTTP 登录后像页面一样调用接口。
 */
public abstract class WebTestBase {

    /**
     * The database name is also part of the JDBC URL published at 46.
     */
    private static final String DB = System.getProperty("test.db", "proposal_test");
    private static Server server;
    private static String base;
    private static WebAppContext context;

    protected HttpClient client = newClient();

    /**
     * Being synchronized, together with the null check, means only the first caller creates the
     * database and starts Jetty, even when tests are constructed concurrently.
     */
    private static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            conn.createStatement().execute("DROP DATABASE IF EXISTS " + DB);
            conn.createStatement().execute("CREATE DATABASE " + DB + " DEFAULT CHARACTER SET utf8mb4");
        }
        // This is set before the webapp starts, so anything reading db.url during startup sees the
        // test database.
        System.setProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/" + DB + "?useUnicode=true&characterEncoding=utf8");
        server = new Server(0);
        context = new WebAppContext("src/main/webapp", "/");
        context.setParentLoaderPriority(true);
        // A webapp startup failure then surfaces from server.start instead of leaving an
        // unavailable context running.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private static HttpClient newClient() {
        try {
            start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /** 以新的会话登录，返回登录接口的 JSON */
    protected NutMap login(String loginname, String password) throws Exception {
        // The new client has an empty CookieManager, so any previous session cookie is dropped
        // before logging in.
        client = newClient();
        return post("/platform/login/doLogin", "username", loginname, "password", password);
    }

    protected NutMap loginAdmin() throws Exception {
        NutMap re = login("admin", "admin123");
        assertEquals(0, re.getInt("code"));
        return re;
    }

    /** 以表单参数 POST（名、值交替），返回解析后的 JSON */
    protected NutMap post(String url, Object... params) throws Exception {
        return Json.fromJson(NutMap.class, postRaw(url, params).body());
    }

    protected HttpResponse<String> postRaw(String url, Object... params) throws Exception {
        StringJoiner form = new StringJoiner("&");
        // Params alternate name and value, so an even count is required; for example, ("a", 1,
        // "b", null) encodes to a=1&b=.
        for (int i = 0; i < params.length; i += 2) {
            form.add(URLEncoder.encode(params[i].toString(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1].toString(), StandardCharsets.UTF_8));
        }
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + url))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .header("X-Requested-With", "XMLHttpRequest")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
        return client.send(req, HttpResponse.BodyHandlers.ofString());
    }

    protected HttpResponse<String> get(String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + url)).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    protected HttpResponse<byte[]> getBytes(String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + url)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** webapp 的 Dao，用于准备数据和检查结果 */
    protected Dao dao() {
        // The Dao is looked up by name "dao" in the running webapp's default Ioc, reached through
        // Mvcs.
        return Mvcs.ctx().getDefaultIoc().get(Dao.class, "dao");
    }
}
