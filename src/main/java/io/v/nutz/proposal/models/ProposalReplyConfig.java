/*
 * Entity for proposal_reply_config; ProposalConfig links one row through slaveUnitConfigId as the
 * assisting-unit reply setting.
 */
package io.v.nutz.proposal.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 承办单位答复配置
 */
@Data
@Table("proposal_reply_config")
public class ProposalReplyConfig implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** 是否需要答复 */
    private Boolean isNeedReply;
}
