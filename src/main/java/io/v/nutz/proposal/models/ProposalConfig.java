/*
 * Entity for the proposal_config row that holds the seconding rules, the school-leader unit and
 * the assisting-unit reply setting.
 */
package io.v.nutz.proposal.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 提案系统配置（单行）
 */
@Data
@Table("proposal_config")
public class ProposalConfig implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** 附议模式，取 ProposalSubmitMode 的 code */
    private Integer submitMode;
    /** 所需附议人数 */
    private Integer seconderNum;
    /** 校领导所在部门 sys_unit.unitcode */
    private String schoolLeaderUnitCode;
    /** 协办单位答复配置 proposal_reply_config.id */
    private String slaveUnitConfigId;

    @One(field = "slaveUnitConfigId")
    private ProposalReplyConfig slaveUnitConfig;
}
