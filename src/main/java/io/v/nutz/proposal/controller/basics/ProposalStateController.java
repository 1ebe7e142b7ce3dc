/*
 * Maintains proposal workflow states, which are ordered by a numeric stateCode and chained to
 * their neighbours through prevId and nextId. pageData lists every state joined with its menu name
 * and the names of roles that hold that menu. doHandler (insert or update) and doEdit (update with
 * order checks) both keep stateCode unique through isExist and point the neighbours back at the
 * saved state. Both then enable or disable the state's linked menu to match isEnable, by calling
 * SysMenuController reflectively.
 */
package io.v.nutz.proposal.controller.basics;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalState;
import io.v.nutz.service.ViService;
import io.v.nutz.web.controllers.platform.sys.SysMenuController;

import java.lang.reflect.Method;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.Mvcs;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@At("/platform/proposal/basics/state")
@Ok("json:full")
@IocBean
public class ProposalStateController {
    private static final Logger log = LoggerFactory.getLogger(ProposalStateController.class);
    @Inject("ProposalState")
    private ViService<ProposalState> proposalStateService;

    @At("")
    @Ok("beetl:/platform/proposal/basics/state.html")
    @RequiresPermissions("proposal.basics.state")
    public void index() {

    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page) {
        Cnd cnd = Cnd.NEW();
        // The search name is used directly as a column in the condition, so only the two listed
        // columns are accepted, and a blank keyword adds no filter.
        if (Strings.isin(new String[]{"ps.stateName", "ps.stateCode"}, page.getSearchName()) && Strings.isNotBlank(page.getSearchKeyword())) {
            cnd.where().andLike(page.getSearchName(), page.getSearchKeyword());
        }
        // $condition is replaced by cnd, which carries the where, order and group by. GROUP_CONCAT
        // merges the role names of every role linked to the state's menu into one column.
        Sql sql = Sqls.create("""
	SELECT
		ps.*,
		sm.`name` AS menuName,
		GROUP_CONCAT(sr.`name`) AS roleNames
	FROM
		proposal_state ps
		LEFT JOIN sys_menu sm ON sm.id = ps.menuId
		LEFT JOIN sys_role_menu srm ON srm.menuId = sm.id
		LEFT JOIN sys_role sr ON sr.id = srm.roleId
		$condition
""");
        cnd.asc("ps.stateCode");
        // Grouping by state id makes each state one row even when its menu belongs to several
        // roles.
        cnd.groupBy("ps.id");
        sql.setCondition(cnd);
        List<NutMap> stateRows = proposalStateService.listMap(sql);
        // Maps the rows onto ProposalState so that fetchLinks can fill each state's linked fields.
        List<ProposalState> proposalStateList = Lang.collection2list(stateRows, ProposalState.class);
        List<ProposalState> linkedStates = proposalStateService.dao().fetchLinks(proposalStateList, null);
        // Only the list is set on the Pagination, so every matching state is returned in one
        // response whatever page number or size was sent.
        Pagination pagination = new Pagination();
        pagination.setList(linkedStates);
        return pagination;
    }

    @At
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresAuthentication
    public Object doHandler(ProposalState proposalState, HttpServletRequest request) {
        // Counts other rows with the same stateCode. Because the state's own id is excluded, an
        // edit that keeps its code is not rejected.
        if (isExist(proposalState.getId(), proposalState.getStateCode()) > 0) {
            return Result.error("该编码已存在");
        }

        boolean nextIsNotNull = StrUtil.isNotBlank(proposalState.getNextId());
        boolean prevIsNotNull = StrUtil.isNotBlank(proposalState.getPrevId());

        //更新
        if (StrUtil.isNotBlank(proposalState.getId())) {
            // Only non-null fields are written, so fields missing from the form keep their stored
            // values.
            proposalStateService.updateIgnoreNull(proposalState);
        }
        //新增
        else {
            // The neighbour updates below use proposalState.getId(), so they depend on the insert
            // filling in the new id.
            proposalStateService.insert(proposalState);
        }

        // Links both ways: the next state gets this id as its prevId, and the previous state gets
        // it as its nextId.
        if (nextIsNotNull) {
            proposalStateService.update(Chain.make("prevId", proposalState.getId()), Cnd.where("id", "=", proposalState.getNextId()));
        }
        if (prevIsNotNull) {
            proposalStateService.update(Chain.make("nextId", proposalState.getId()), Cnd.where("id", "=", proposalState.getPrevId()));
        }
        if (StrUtil.isNotBlank(proposalState.getMenuId())) {
            SysMenuController menuControllerBean = Mvcs.getIoc().get(SysMenuController.class);
            // Chooses the menu action from isEnable: true calls enable, false calls disable.
            String invokeMethodName = proposalState.getIsEnable() ? "enable" : "disable";
            // enable or disable the linked menu through the menu controller
            try {
                // The method is looked up by name with the signature (String, HttpServletRequest).
                // Any failure is only logged and not rethrown, so the state save is not undone.
                Class<?> menuClass = Class.forName("io.v.nutz.web.controllers.platform.sys.SysMenuController");
                Method menuMethod = menuClass.getMethod(invokeMethodName, String.class, HttpServletRequest.class);
                menuMethod.invoke(menuControllerBean, proposalState.getMenuId(), request);
            } catch (Exception e) {
                log.error("菜单{}失败{}", invokeMethodName, e.getMessage());
            }
        }
        return null;
    }

    @At
    @ViReturn
    @Aop("txREAD_COMMITTED")
    @RequiresAuthentication
    public Object doEdit(@Param("data") ProposalState proposalState, HttpServletRequest request) {
        // An edit needs an existing id, because the update and neighbour links below are keyed by
        // it.
        if (StrUtil.isBlank(proposalState.getId())) {
            return Result.error("节点编号不能为空");
        }
        if (isExist(proposalState.getId(), proposalState.getStateCode()) > 0) {
            return Result.error("该编码已存在");
        }

        boolean nextIsNotNull = StrUtil.isNotBlank(proposalState.getNextId());
        boolean prevIsNotNull = StrUtil.isNotBlank(proposalState.getPrevId());

        if (nextIsNotNull) {
            // A state's code may not exceed its next state's code or fall below its previous
            // one's. For example, code 30 with a next state at 20 is rejected, while equal codes
            // pass.
            if (proposalState.getStateCode() > proposalStateService.fetch(proposalState.getNextId()).getStateCode()) {
                return Result.error("后置节点设置不规范");
            }
        }
        if (prevIsNotNull) {
            if (proposalState.getStateCode() < proposalStateService.fetch(proposalState.getPrevId()).getStateCode()) {
                return Result.error("前置节点设置不规范");
            }
        }
        // Neighbours are relinked only after both order checks pass, so a rejected edit changes
        // nothing.
        if (nextIsNotNull) {
            proposalStateService.update(Chain.make("prevId", proposalState.getId()), Cnd.where("id", "=", proposalState.getNextId()));
        }
        if (prevIsNotNull) {
            proposalStateService.update(Chain.make("nextId", proposalState.getId()), Cnd.where("id", "=", proposalState.getPrevId()));
        }

        proposalStateService.updateIgnoreNull(proposalState);

        // Same menu sync as in doHandler, so the menu follows the state's isEnable.
        if (StrUtil.isNotBlank(proposalState.getMenuId())) {
            SysMenuController menuControllerBean = Mvcs.getIoc().get(SysMenuController.class);
            String invokeMethodName = proposalState.getIsEnable() ? "enable" : "disable";
            // enable or disable the linked menu through the menu controller
            try {
                Class<?> menuClass = Class.forName("io.v.nutz.web.controllers.platform.sys.SysMenuController");
                Method menuMethod = menuClass.getMethod(invokeMethodName, String.class, HttpServletRequest.class);
                menuMethod.invoke(menuControllerBean, proposalState.getMenuId(), request);
            } catch (Exception e) {
                log.error("菜单{}失败{}", invokeMethodName, e.getMessage());
            }
        }
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doDelete(String id) {
        proposalStateService.delete(id);
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object listAll() {
        // Returns every state without paging, in stateCode order.
        return proposalStateService.query(Cnd.NEW().asc("stateCode"));
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object menuInProposal() {
        // Lists the menus that are not disabled under the two fixed parent menus, in location
        // order, as the id and name choices a state can link to.
        Sql sql = Sqls.create("""
	SELECT
		id,`name`
	FROM
		`sys_menu`
	WHERE
		parentId in ('fc145e23cd0348d1a0d3265b1c01dbd2','6483cd92c0804424993909f89ab3af12')
		AND disabled is false
	ORDER BY
		location ASC
""");
        return proposalStateService.listMap(sql);
    }

    /**
     * Counts states other than id that share stateCode; any count above zero means the code is
     * taken.
     */
    private Integer isExist(String id, Integer stateCode) {
        return proposalStateService.count(Cnd.where("stateCode", "=", stateCode).andNot("id", "=", id));
    }
}
