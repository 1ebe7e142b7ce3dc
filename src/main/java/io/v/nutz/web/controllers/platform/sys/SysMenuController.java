/*
 * Switches a menu's disabled flag by id. The realm's menu query leaves out disabled menus, so the
 * change reaches a user at their next login.
 */
package io.v.nutz.web.controllers.platform.sys;

import io.v.nutz.base.result.Result;
import io.v.nutz.sys.models.Sys_menu;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

import javax.servlet.http.HttpServletRequest;

/**
 * 菜单的启用与停用（流程节点开关时调用）
 */
@IocBean
public class SysMenuController {
    @Inject
    private Dao dao;

    public Result enable(String menuId, HttpServletRequest req) {
        return setDisabled(menuId, false);
    }

    public Result disable(String menuId, HttpServletRequest req) {
        return setDisabled(menuId, true);
    }

    private Result setDisabled(String menuId, boolean disabled) {
        // update returns the number of affected rows, so 0 means no menu has that id; the Result
        // code is 0 on success and 1 otherwise.
        int n = dao.update(Sys_menu.class, Chain.make("disabled", disabled), Cnd.where("id", "=", menuId));
        return n > 0 ? new Result(0, "操作成功", null) : new Result(1, "菜单不存在", null);
    }
}
