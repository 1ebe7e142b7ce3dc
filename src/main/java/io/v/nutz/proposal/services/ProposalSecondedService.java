/*
 * Looks up a proposal's delegation and sends one enterprise-WeChat message to each user holding
 * the head role in that delegation. Proposals that are missing or have no delegation send nothing.
 */
package io.v.nutz.proposal.services;

import cn.hutool.core.util.StrUtil;
import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.proposal.models.ProposalInfo;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 附议
 */
@IocBean
public class ProposalSecondedService {

    /** 代表团团长角色 */
    private static final String HEAD_ROLE_ID = "c1765c03459840c2b621d140f575c869";

    @Inject
    private Dao dao;
    @Inject
    private MsgApi msgApi;

    /**
     * 提案进入团长审核（附议达标或直接提交）后，给该提案所属代表团的团长发消息
     */
    public void sendMsgToHead(String proposalId) {
        ProposalInfo info = dao.fetch(ProposalInfo.class, proposalId);
        if (info == null || StrUtil.isBlank(info.getDelegationId())) {
            return;
        }
        // DISTINCT keeps a user with several matching role rows from being messaged twice.
        Sql sql = Sqls.queryRecord("SELECT DISTINCT u.loginname, u.username FROM sys_user_role sur JOIN sys_user u ON u.id = sur.userId " +
                "WHERE sur.roleId = @roleId AND sur.dbtid = @dbtid");
        sql.setParam("roleId", HEAD_ROLE_ID).setParam("dbtid", info.getDelegationId());
        dao.execute(sql);
        for (Record head : sql.getList(Record.class)) {
            // Each head gets a separate message with a single receiver, so the greeting can carry
            // that head's username.
            List<Map> receivers = new ArrayList<>();
            receivers.add(Map.of("touser", head.getString("loginname")));
            msgApi.sendMsg(StrUtil.format("智慧工会提醒：{}老师，您好！[{}]提案已提交至代表团，请您登录智慧工会平台进行团长审核。", head.getString("username"), info.getProposalName()),
                    receivers, List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name())));
        }
    }
}
