/*
 * Follows the proposal workflow through proposal_state rows linked by prevId and nextId. walk is
 * the shared step that the next-state lookups use. It also tells whether a state is an enabled
 * node, loads the system configuration with a default for the assisting unit's reply setting, and
 * lists the undertaking unit ids assigned to a user under a role.
 */
package io.v.nutz.proposal.services;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReplyConfig;
import io.v.nutz.proposal.models.ProposalState;
import io.v.nutz.sys.models.Sys_user_role;
import org.nutz.dao.Cnd;
import org.nutz.lang.Strings;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 提案流程
 */
@IocBean
public class ProposalProcessService {

    @Inject
    private Dao dao;

    /**
     * 该状态是否为当前流程中的节点（proposal_state 中存在且已启用）
     */
    public boolean isNode(Integer stateCode) {
        // A null code counts as not a node and causes no query.
        return stateCode != null && dao.count(ProposalState.class, Cnd.where("stateCode", "=", stateCode).and("isEnable", "=", true)) > 0;
    }

    /**
     * 沿 proposal_state 的 prevId / nextId 链，取某状态在该方向上最近的已启用节点的编码；没有时为 null
     */
    public Integer getSomeNodeNextStateCode(Integer stateCode, ProposalStateDirectionEnum direction) {
        return walk(stateCode, direction, false);
    }

    /**
     * 提案当前状态在该方向上的下一个（或上一个）节点编码。
     * includeDisabled 为 true 时不跳过未启用的状态
     */
    public Integer getStateCode(String proposalId, ProposalStateDirectionEnum direction, boolean includeDisabled) {
        // A missing proposal gives null instead of an exception.
        ProposalInfo info = dao.fetch(ProposalInfo.class, proposalId);
        return info == null ? null : walk(info.getStateCode(), direction, includeDisabled);
    }

    /**
     * Starts from the given state's neighbour, never the state itself. With A enabled, B disabled
     * and C enabled linked A to B to C, walking NEXT from A gives C, or B when includeDisabled is
     * true. A blank link or an unknown code gives null.
     */
    private Integer walk(Integer stateCode, ProposalStateDirectionEnum direction, boolean includeDisabled) {
        ProposalState state = dao.fetch(ProposalState.class, Cnd.where("stateCode", "=", stateCode));
        Set<String> seen = new HashSet<>();
        // The seen set stops the walk when the links form a loop, so a chain with no enabled state
        // returns null instead of running forever.
        while (state != null && seen.add(state.getId())) {
            String id = direction == ProposalStateDirectionEnum.NEXT ? state.getNextId() : state.getPrevId();
            state = Strings.isBlank(id) ? null : dao.fetch(ProposalState.class, id);
            if (state != null && (includeDisabled || Boolean.TRUE.equals(state.getIsEnable()))) {
                return state.getStateCode();
            }
        }
        return null;
    }

    /**
     * 系统配置，带上协办单位答复配置；没有该配置时视为协办单位无需答复
     */
    public ProposalConfig getProposalConfig() {
        // The first configuration row is used; with none, an empty config is built and its link is
        // still loaded.
        ProposalConfig config = dao.fetch(ProposalConfig.class);
        if (config == null) {
            config = new ProposalConfig();
        }
        dao.fetchLinks(config, "slaveUnitConfig");
        // With no linked reply configuration, assisting units are treated as not needing to reply.
        if (config.getSlaveUnitConfig() == null) {
            ProposalReplyConfig replyConfig = new ProposalReplyConfig();
            replyConfig.setIsNeedReply(false);
            config.setSlaveUnitConfig(replyConfig);
        }
        return config;
    }

    /**
     * 用户以该角色管理的承办单位 id（sys_user_role.cbdwid）
     */
    public List<String> getUnderTakeId(String userId, String roleId) {
        // Blank unit ids are dropped and repeats are removed, so a unit assigned through several
        // rows appears once.
        return dao.query(Sys_user_role.class, Cnd.where("userId", "=", userId).and("roleId", "=", roleId)).stream()
                .map(Sys_user_role::getCbdwid).filter(Strings::isNotBlank).distinct().collect(Collectors.toList());
    }
}
