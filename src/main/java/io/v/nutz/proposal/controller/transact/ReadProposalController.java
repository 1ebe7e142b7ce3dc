/*
 * Handles proposal writing with the page, three lookups about the current user's memberships and
 * roles, and submission. Each lookup keys on the session user id and returns either a count or
 * rows. doSubmit stores the signature and allocates the next proposal code under a lock. It then
 * saves the proposal and hands the proposal's id to the submit step of the enum constant named by
 * its manner code.
 */
package io.v.nutz.proposal.controller.transact;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.proposal.constants.ProposalMannerEnum;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/proposal/transact/writeproposal")
@Ok("json:full")
public class ReadProposalController {


    @Inject
    private Dao dao;
    @Inject
    private ProposalInfoService proposalInfoService;
    @Inject
    private BaseService baseService;

    @At("")
    @Ok("beetl:/platform/proposal/transact/write.html")
    @RequiresPermissions("proposal.transact.writeproposal")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object getJdhJgcy(String jdhid) {
        // Counts the user's memberships with sf 3 in organisations under the fixed parent for
        // meeting jdhid; zero means none.
        Sql sql = Sqls.create("""
                SELECT
                	COUNT(1)
                FROM
                	jdh_jgcy cy
                	LEFT JOIN jdh_jgsz sz ON cy.jgid = sz.id
                WHERE
                	sz.parentId = @ZMWYH
                	AND cy.jdhid = @jdhid
                	AND cy.userid=@userid
                	and cy.sf=3
                """).setParam("ZMWYH", "84519c3978404af89147c42f19e9c5d8").setParam("jdhid", jdhid).setParam("userid", ShiroUtil.getUserId());
        return baseService.count(sql);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object getCbdwFzr() {
        // Counts links between the current user and one fixed role id; zero means the user lacks
        // that role.
        return baseService.dao().count(Sys_user_role.class, Cnd.where("roleid", "=", "dd35baa967f84bcca823ec7e72be2ec8").and("userid", "=", ShiroUtil.getUserId()));
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object getJgNameByuser() {
        // Lists every organisation where the user has an sf 3 membership, with no meeting filter,
        // so the rows may span meetings.
        Sql sql = Sqls.create("""
                SELECT
                    sz.id,
                	sz.`name`,
                	sz.mechanismcode
                FROM
                	jdh_jgcy cy
                	LEFT JOIN jdh_jgsz sz ON cy.jgid = sz.id
                WHERE
                	cy.sf =3
                	and cy.userid=@userid
                """).setParam("userid", ShiroUtil.getUserId());
        return baseService.listMap(sql);
    }

    /**
     * 提交
     *
     * @param info
     * @param sign
     * @return
     */
    @POST
    @At
    @ViReturn
    @RequiresAuthentication
    public Object doSubmit(@Param("data") ProposalInfo info, @Param("sign") String sign) {
        Sys_signature sysSignature = new Sys_signature();
        sysSignature.setData(sign);
        // A signature row is stored on every submit, even when sign is empty, and its generated id
        // goes onto the proposal.
        dao.insert(sysSignature);
        info.setSignId(sysSignature.getId());
        //新增proposalCode：取最大编号到插入之间不许其他提案取号（与撰写提案同锁）
        synchronized (ProposalInfo.class) {
            // The lock on ProposalInfo.class is held within this JVM until doAdd returns, so no
            // other thread here reads the same max before this insert. The max counts only
            // proposals of this meeting in states up to CASE, with both parameters bound as
            // strings.
            NutMap map = proposalInfoService.fetch(Sqls.create("select max(proposalCode) proposalCode from proposal_info where teacherMeetingId=@teacherMeetingId and stateCode<=@stateCode")
                    .setParam("teacherMeetingId", String.valueOf(info.getTeacherMeetingId()))
                    .setParam("stateCode", String.valueOf(ProposalState.CASE)));
            // NutMap.getInt gives -1 when the max is null, that is when the meeting has no such
            // proposals yet.
            int proposalCode = map.getInt("proposalCode");
            if (proposalCode == -1) {
                // The first code is the current year followed by 01, so year yyyy gives yyyy01;
                // otherwise the max is incremented, for example 123 becomes 124.
                proposalCode = Integer.parseInt(DateUtil.getYear() + "01");
            } else {
                proposalCode++;
            }
            info.setProposalCode(String.valueOf(proposalCode));
            // At creation the old code equals the new one, so a search on either field finds the
            // proposal.
            info.setOldProposalCode(String.valueOf(proposalCode));
            info.setCreateUser((String) ShiroUtil.getPrincipalProperty("id"));
            info.setCreateTime(DateUtil.getDate());
            proposalInfoService.doAdd(info);
        }

        // Enum.valueOf throws if mannerCode is null or names no constant, and by then the proposal
        // is already stored; the id is read after doAdd.
        return ProposalMannerEnum.valueOf(info.getMannerCode()).submit(info.getId());
    }
}
