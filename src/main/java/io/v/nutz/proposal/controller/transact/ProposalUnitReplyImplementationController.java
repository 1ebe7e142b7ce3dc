/*
 * Backs the reply-and-implementation step with the page, a paged table, the list of proposals
 * merged with a given one, the submit action and a reminder confirmation. Table data starts from a
 * condition filled by ProposalInfoService.sortAndSearch, which is then handed to one of two
 * service methods depending on the caller's roles. Submission and the merged-proposal lookup are
 * delegated whole to services. confirmHandlingRemind looks up a user for each reply unit and only
 * logs.
 */
package io.v.nutz.proposal.controller.transact;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.proposal.services.ProposalUnitReplyImplementationService;
import io.v.nutz.util.ShiroUtil;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@At("/platform/proposal/transact/replyImplementation")
@IocBean
@Ok("json:full")
public class ProposalUnitReplyImplementationController {

    private final static Logger log = LoggerFactory.getLogger(ProposalUnitReplyImplementationController.class);
    @Inject
    private Dao dao;

    @Inject
    private ProposalInfoService proposalInfoService;

    @Inject
    private ProposalProcessService proposalProcessService;
    @Inject
    private ProposalUnitReplyImplementationService proposalUnitReplyImplementationService;

    @Inject
    private ProposalCommonService proposalCommonService;

    /**
     * 提案办理答复及落实-页面
     */
    @At("")
    @Ok("beetl:/platform/proposal/transact/replyImplementation.html")
    @RequiresPermissions("proposal.transact.replyImplementation")
    public void index() {

    }

    /**
     * 提案办理答复及落实-表格数据
     */
    @At
    @ViReturn
    @RequiresPermissions("proposal.transact.replyImplementation")
    public Object pageData(PageForm page, ProposalSearch search) {
        Cnd cnd = Cnd.NEW();
        // sortAndSearch fills the shared cnd with paging, search and sort from the form before
        // either branch uses it.
        proposalInfoService.sortAndSearch(cnd, page, search);

        // This role check decides between the all-rows query and the one scoped to the caller's
        // handling unit.
        if (ShiroUtil.hasAnyRoles("sysadmin, tamange,A06")) {
            //超级管理员角色看全部
            return proposalUnitReplyImplementationService.pageDataBySuperAdmin(page, cnd, search);
        } else {
            //其他角色按办理单位查看
            return proposalUnitReplyImplementationService.pageDataByUnitAdmin(page, cnd, search);
        }
    }

    /**
     * 获取并案提案信息
     *
     * @param proposalId
     * @return
     */
    @At
    @ViReturn
    @RequiresPermissions("proposal.transact.replyImplementation")
    public Object getConJoinInfoList(String proposalId) {
        return proposalCommonService.conJoinInfoList(proposalId);
    }

    /**
     * 提交
     *
     * @param reply
     * @param replySign
     * @return
     */
    @At
    @ViReturn
    @RequiresPermissions("proposal.transact.replyImplementation")
    public Object audit(@Param("data") ProposalReply reply, String replySign, Boolean isSave) {
        // Storing the reply and its signature happens in the service; the response body is empty.
        proposalUnitReplyImplementationService.audit(reply, replySign);
        return null;
    }

    /**
     * 确认督办办理情况
     * @param data
     * @return
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object confirmHandlingRemind(@Param("data") String data){
        // data is a JSON array of objects, each read for its replyUnitId; an empty array runs no
        // query.
        List<NutMap> reminders = Json.fromJsonAsList(NutMap.class, data);
        for (NutMap reminder : reminders) {
            // One query per reminder looks for a user holding the fixed role in that handling
            // unit.
            Sql sql = Sqls.create("""
                    SELECT
                    	u.username,
                    	u.loginname 
                    FROM
                    	sys_user_role sur
                    	LEFT JOIN sys_user u ON u.id = sur.userId 
                    WHERE
                    	sur.roleId = '2b17b5d68c754914b4637dddb66ea4ed' 
                    	AND sur.cbdwid = @cbdwId
                    """);
            sql.setParam("cbdwId",reminder.getString("replyUnitId"));
            NutMap userInfo = proposalInfoService.fetch(sql);
            // A reminder is only logged when the unit has such a user; nothing is sent or stored
            // here, and units without one are passed over.
            if (Lang.isNotEmpty(userInfo)){
                log.info("提案办理提醒");
            }
        }

        return null;
    }
}
