/*
 * IoC bean of lookup helpers for controllers. The instance methods query through the injected Dao
 * and the current Shiro user. The static getUnionId reads the Shiro principal, and getImg decodes
 * a signature; neither touches the database.
 */
package io.v.nutz.base.utils;

import com.deepoove.poi.data.PictureRenderData;
import io.v.nutz.sys.models.Sys_menu;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ShiroUtil;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

import java.io.IOException;
import java.util.Base64;

/**
 * 控制器共用的查询：菜单图标、当前教代会、当前用户所属/所管理的工会、签名图片
 */
@IocBean(name = "vi")
public class Vi {

    @Inject
    private Dao dao;

    /**
     * href 为该地址的菜单的图标
     */
    public String getIconByPath(String url) {
        Sys_menu menu = dao.fetch(Sys_menu.class, Cnd.where("href", "=", url));
        return menu == null ? null : menu.getIcon();
    }

    /**
     * 最近一届（jdhkqsj 最晚）教代会的 id；没有教代会时返回空串，使 jdh.id = '' 匹配不到任何提案
     */
    public String getLastTeacherMeetingId() {
        // Takes the single row with the latest jdhkqsj. Because jdhkqsj is a yyyy-MM-dd string,
        // text order matches date order.
        Sql sql = Sqls.fetchString("SELECT id FROM jdh_jdhxx ORDER BY jdhkqsj DESC LIMIT 1");
        dao.execute(sql);
        String id = sql.getString();
        return id == null ? "" : id;
    }

    /**
     * 当前用户所管理的工会（分工会管理员 H04 管理其本人所在的工会），
     * 作为 SQL 列表放在 IN (...) 里，如 'u1'；没有时为 ''，从不为空串
     */
    public String getMangeUnionStr() {
        Sys_user user = dao.fetch(Sys_user.class, ShiroUtil.getUserId());
        String unionId = user == null || user.getUnionid() == null ? "" : user.getUnionid();
        // Doubles single quotes so the id forms a valid SQL string literal; for example, unionid
        // a'b yields 'a''b'.
        return "'" + unionId.replace("'", "''") + "'";
    }

    /**
     * 当前用户的 sys_user.unionid
     */
    public static String getUnionId() {
        return (String) ShiroUtil.getPrincipalProperty("unionid");
    }

    /**
     * 签名（data:image/png;base64,...）转为 poi-tl 图片
     */
    public static PictureRenderData getImg(String signatureDataUrl) throws IOException {
        // Decodes the part after the first comma of the data URL as Base64; input without a comma
        // throws ArrayIndexOutOfBoundsException. The picture is 100 by 50.
        byte[] bytes = Base64.getDecoder().decode(signatureDataUrl.split(",")[1]);
        return new PictureRenderData(100, 50, ".png", bytes);
    }
}
