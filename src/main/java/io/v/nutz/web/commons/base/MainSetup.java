package io.v.nutz.web.commons.base;

import io.v.nutz.sys.models.Sys_user;
import org.nutz.dao.Dao;
import org.nutz.dao.util.Daos;
import org.nutz.integration.shiro.NutShiro;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.mvc.NutConfig;
import org.nutz.lang.Streams;
import org.nutz.lang.Strings;
import org.nutz.mvc.Setup;
import org.nutz.resource.NutResource;
import org.nutz.resource.Scans;

import java.sql.Statement;
import java.util.Comparator;
import java.util.List;

/**
 * 启动：读取配置，按实体建表，库为空时执行 db/ 下的初始化 SQL
 */
public class MainSetup implements Setup {

    public void init(NutConfig nc) {
        Ioc ioc = nc.getIoc();
        // Requesting the conf bean forces its creation before tables are built or the seed runs;
        // the returned value is not needed.
        ioc.get(PropertiesProxy.class, "conf");
        Dao dao = ioc.get(Dao.class);
        // With false, existing tables are kept and only missing ones are created, so existing data
        // survives a restart.
        Daos.createTablesInPackage(dao, "io.v.nutz", false);
        // A count of zero users is the sign of a fresh database; once the seed has added users,
        // later starts skip it.
        if (dao.count(Sys_user.class) == 0) {
            runSeed(dao);
        }
        // These are the pages NutShiro sends to when a request is unauthenticated or lacks
        // permission; they match LoginController's routes.
        NutShiro.DefaultLoginURL = "/platform/login";
        NutShiro.DefaultNoAuthURL = "/platform/login/noauth";
    }

    /**
     * 按文件名顺序执行 db/*.sql，每条语句以行尾的分号结束
     */
    private void runSeed(Dao dao) {
        List<NutResource> files = Scans.me().scan("db/", "^.+[.]sql$");
        // Sorting by resource name fixes the run order; for example, 01.sql runs before 02.sql.
        files.sort(Comparator.comparing(NutResource::getName));
        // Every file runs on a single connection and Statement, and the first failing statement
        // throws out of dao.run.
        dao.run(conn -> {
            try (Statement st = conn.createStatement()) {
                for (NutResource file : files) {
                    // The split is on a semicolon followed by whitespace up to a newline, so a
                    // semicolon in the middle of a line stays inside its statement. Blank pieces,
                    // such as the text after the last semicolon, are skipped.
                    for (String sql : Streams.readAndClose(file.getReader()).split(";\\s*\\n")) {
                        if (!Strings.isBlank(sql)) {
                            st.execute(sql);
                        }
                    }
                }
            }
        });
    }

    public void destroy(NutConfig nc) {
    }
}
