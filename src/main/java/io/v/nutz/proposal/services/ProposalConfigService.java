/*
 * Maintains the proposal system settings and sends submission reminders. add and edit persist the
 * config together with its slave-unit reply config. edit also switches which children of the
 * proposal-manner dictionary entry are enabled. remindProposalCreator finds authors with
 * unsubmitted proposals in a meeting and sends each of them one message.
 */
package io.v.nutz.proposal.services;

import cn.hutool.core.util.StrUtil;
import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.service.ViServiceImpl;
import io.v.nutz.sys.models.Sys_dict;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

import java.util.List;
import java.util.Map;

/**
 * 提案系统配置
 */
@IocBean(args = {"refer:dao"})
public class ProposalConfigService extends ViServiceImpl<ProposalConfig> {

    /** 提案方式字典的父项编码 */
    public static final String MANNER_DICT_CODE = "proposal_manner";

    @Inject
    private MsgApi msgApi;

    public ProposalConfigService(Dao dao) {
        super(dao);
    }

    /**
     * 新增配置，连同协办单位答复配置
     */
    public ProposalConfig add(ProposalConfig config) {
        // insertWith with a null link pattern inserts the config along with all of its linked
        // objects.
        return dao().insertWith(config, null);
    }

    /**
     * 修改配置与协办单位答复配置；mannerList 为启用的提案方式编码，其余提案方式停用（为 null 时不动）
     */
    public void edit(ProposalConfig config, String[] mannerList) {
        // updateIgnoreNull writes only non-null fields, so anything the caller leaves null keeps
        // its stored value.
        dao().updateIgnoreNull(config);
        if (config.getSlaveUnitConfig() != null) {
            dao().updateIgnoreNull(config.getSlaveUnitConfig());
        }
        Sys_dict parent = dao().fetch(Sys_dict.class, Cnd.where("code", "=", MANNER_DICT_CODE));
        // A missing parent entry or a null mannerList leaves every manner as it is.
        if (parent != null && mannerList != null) {
            // All children are disabled first, then the listed ones are re-enabled. For example,
            // children A, B, C with mannerList [A, C] leave only B disabled, and an empty array
            // disables all of them.
            dao().update(Sys_dict.class, Chain.make("disabled", true), Cnd.where("parentId", "=", parent.getId()));
            if (mannerList.length > 0) {
                dao().update(Sys_dict.class, Chain.make("disabled", false),
                        Cnd.where("parentId", "=", parent.getId()).and("code", "in", mannerList));
            }
        }
    }

    /**
     * 提醒该会议中尚未提交提案的提案人提交
     */
    public void remindProposalCreator(String teacherMeetingId) {
        // DISTINCT makes an author with several unsubmitted proposals in the meeting get a single
        // message.
        Sql sql = Sqls.create("SELECT DISTINCT su.loginname, su.username FROM proposal_info info"
                + " JOIN sys_user su ON su.id = info.createUser"
                + " WHERE info.teacherMeetingId = @meetingId AND info.stateCode = @stateCode");
        sql.setParam("meetingId", teacherMeetingId).setParam("stateCode", ProposalState.UNSUBMIT);
        for (NutMap user : listMap(sql)) {
            // The message is addressed by loginname and sent through the one tool named in the
            // sendTool list.
            msgApi.sendMsg(StrUtil.format("智慧工会提醒：{}老师，您好！您有提案尚未提交，请您登录智慧工会平台提交提案。", user.getString("username")),
                    List.of(Map.of("touser", user.getString("loginname"))),
                    List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name())));
        }
    }
}
