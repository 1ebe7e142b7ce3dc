/*
 * Manages proposal undertaking units and the users assigned to them as principal or leader. An
 * assignment is a Sys_user_role row keyed by cbdwid (the unit id) and one of two fixed role ids; a
 * true flag selects the leader role and a false one the principal role. pageData lists units with
 * the names of their assigned users, findUserAndAdmin returns the candidate users with the current
 * assignments, and setAdmin replaces the assignments. setUndertake fills an empty unit table from
 * the system units.
 */
package io.v.nutz.proposal.controller.basics;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.models.ProposalUndertake;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_unit;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.sys.services.SysRoleService;
import io.v.nutz.sys.services.SysUnitService;
import io.v.nutz.sys.services.SysUserRoleService;
import io.v.nutz.sys.services.SysUserService;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/proposal/basics/undertake")
@Ok("json:full")
@IocBean
public class ProposalUndertakeController {
    @Inject
    private Dao dao;
    @Inject
    private SysUserService sysUserService;
    @Inject
    private SysRoleService sysRoleService;
    @Inject
    private SysUserRoleService sysUserRoleService;
    @Inject
    private SysUnitService sysUnitService;
    @Inject("ProposalUndertake")
    private ViService<ProposalUndertake> proposalUndertakeService;

    @At("")
    @Ok("beetl:/platform/proposal/basics/undertake.html")
    @RequiresPermissions("proposal.basics.undertake")
    public void index() {

    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object undertakeUnitTree() {
        NutMap nutMap = new NutMap();
        // Builds a tree root with a fixed label whose children are all units, enabled units first
        // and then by unitCode.
        nutMap.setv("unitName", "提案承办单位");
        nutMap.setv("childrens", proposalUndertakeService.query(Cnd.orderBy().desc("isEnable").asc("unitCode")));
        return nutMap;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, String unitName) {
        Cnd cnd = Cnd.NEW();
        // role ids of the unit principal and the unit leader
        Sql sql = Sqls.create("""
	SELECT
	un.*,
	(
	SELECT
        GROUP_CONCAT(su.username,'(',IFNULL(su.mobile,'暂无'),')')
	FROM
		sys_user_role sur
		LEFT JOIN sys_user su ON sur.userId = su.id
	WHERE
		sur.cbdwid = un.id
		AND sur.roleId = @principal
	) principal,
	(
	SELECT
		GROUP_CONCAT(su.username,'(',IFNULL(su.mobile,'暂无'),')')
	FROM
		sys_user_role sur
		LEFT JOIN sys_user su ON sur.userId = su.id
	WHERE
		sur.cbdwid = un.id
		AND sur.roleId = @leader
	) leader
FROM
	proposal_undertake un $condition
""").setParam("principal", "2b17b5d68c754914b4637dddb66ea4ed").setParam("leader", "153cba3fb88b4c88b7c1002f0eb63749");
        if (Strings.isNotBlank(unitName)) {
            cnd.where().andLike("un.unitName", unitName);
        }
        cnd.desc("isEnable").asc("un.unitCode");
        sql.setCondition(cnd);
        // The paged query selects proposal_undertake rows but is run through sysUnitService's
        // listPageMap.
        return sysUnitService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object adminPageData(String id, Boolean flag) {
        return findAdmin(id, flag);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doAdd(@Param("data") ProposalUndertake undertake) {
        // isExist excludes the unit's own id, so only another unit with the same unitCode blocks
        // the save.
        if (isExist(undertake.getId(), undertake.getUnitCode()) > 0) {
            return Result.error("该编码已存在");
        }
        proposalUndertakeService.insert(undertake);
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doEdit(@Param("data") ProposalUndertake undertake) {
        if (isExist(undertake.getId(), undertake.getUnitCode()) > 0) {
            return Result.error("该编码已存在");
        }
        proposalUndertakeService.updateIgnoreNull(undertake);
        return null;
    }

    private Integer isExist(String id, String unitCode) {
        return proposalUndertakeService.count(Cnd.where("unitCode", "=", unitCode).andNot("id", "=", id));
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doDelete(String id) {
        // Delete is refused while any user-role row still points at this unit through cbdwid.
        if (sysUserRoleService.count(Cnd.where("cbdwid", "=", id)) > 0) {
            return Result.error("该单位下还存在管理员，请移除后再删除");
        }
        proposalUndertakeService.delete(id);
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object findUserAndAdmin(String id, String unitCode, Boolean flag) {
        ProposalConfig config = dao.fetch(ProposalConfig.class);
        String schoolLeaderUnitCode = config.getSchoolLeaderUnitCode();
        // When flag is true, candidates come from the school leader unit code in the configuration
        // instead of the given unit code.
        unitCode = flag ? schoolLeaderUnitCode : unitCode;
        // Candidates are users whose system unit has that code and whose userState is one of the
        // two listed values. name is shown as "username（loginname）- unit name".
        Sql userSql = Sqls.create("""
	SELECT
	su.id,
	su.username,
	CONCAT( su.username, '（', su.loginname, '）', '- ', un.`name` ) `name`

FROM
	sys_user su
	LEFT JOIN sys_unit un ON un.id = su.unitid
WHERE
    un.unitcode = @unitId
    and su.userState in ('在职','在岗')

""").setParam("unitId",unitCode);
        // The client gets the candidate users under data and the users already assigned under
        // value.
        return org.nutz.dao.entity.Record.create().set("data",sysUserService.list(userSql)).set("value",findAdmin(id, flag));
    }

    @At
    @ViReturn
    @RequiresAuthentication
    @RequiresPermissions("proposal.basics.undertake")
    public Object setAdmin(String[] adminValue, String unitId, Boolean flag) {
        // Replaces the set for the chosen role: every row of that role for the unit is cleared,
        // then one row is inserted per user id. For example, flag false with [a, b] leaves exactly
        // a and b as principals.
        sysUserRoleService.clear(Cnd.where("cbdwid", "=", unitId).and("roleId", "=", flag ? "153cba3fb88b4c88b7c1002f0eb63749" : "2b17b5d68c754914b4637dddb66ea4ed" ));
        for (String userId : adminValue) {
            Sys_user_role sysUserRole = new Sys_user_role();
            sysUserRole.setUserId(userId);
            sysUserRole.setCbdwid(unitId);
            sysUserRole.setRoleId(flag ? "153cba3fb88b4c88b7c1002f0eb63749" : "2b17b5d68c754914b4637dddb66ea4ed");
            sysUserRoleService.insert(sysUserRole);
        }
        // The user and role caches are cleared so later permission lookups see the new
        // assignments.
        sysUserService.clearCache();
        sysRoleService.clearCache();
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    @RequiresPermissions("proposal.basics.undertake")
    public Object removeAdmin(String unitId, String userId, String roleId) {
        // Removes only the one row that matches the unit, user and role together.
        sysUserRoleService.clear(Cnd.where("cbdwid", "=", unitId).and("userId", "=", userId).and("roleId", "=", roleId));
        sysUserService.clearCache();
        sysRoleService.clearCache();
        return null;
    }

    @At
    @RequiresAuthentication
    public void setUndertake() {
        // Seeding runs only while the table is empty. Each level-2 system unit that has a parent
        // becomes an enabled undertaking unit with the same code and name.
        if (proposalUndertakeService.count() == 0) {
            List<Sys_unit> unitLevel2 = sysUnitService.query(Cnd.where("unitlevel", "=", 2).and("parentId", "IS NOT", null)
                    .asc("unitcode"));
            unitLevel2.forEach(v -> {
                ProposalUndertake undertake = new ProposalUndertake();
                undertake.setIsEnable(true);
                undertake.setUnitCode(v.getUnitcode());
                undertake.setUnitName(v.getName());
                proposalUndertakeService.insert(undertake);
            });
        }
    }

    // flag selects the leader role, otherwise the principal role
    private List<org.nutz.dao.entity.Record> findAdmin(String id, Boolean flag) {
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create("""
	SELECT
	su.id,
	su.username,
	su.loginname,
	su.sex,
	su.mobile,
	sur.roleId
FROM
	sys_user su
	LEFT JOIN sys_user_role sur ON sur.userId = su.id
	LEFT JOIN proposal_undertake pun ON pun.id = sur.cbdwid
 $condition
""");
        // Filters the user-role rows to the given unit and to the role chosen by flag.
        cnd.andExcludeEmpty("sur.cbdwid", "=", id);
        cnd.andExcludeEmpty("sur.roleId", "=", flag ? "153cba3fb88b4c88b7c1002f0eb63749" : "2b17b5d68c754914b4637dddb66ea4ed" );
        sql.setCondition(cnd);
        return sysUserService.list(sql);
    }
}
