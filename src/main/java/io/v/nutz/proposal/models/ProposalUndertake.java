/*
 * Entity for proposal_undertake: an undertaking unit with a code, a name and an enable flag;
 * relation, reply and forward rows refer to its id.
 */
package io.v.nutz.proposal.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 提案承办单位
 */
@Data
@Table("proposal_undertake")
public class ProposalUndertake implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String unitCode;
    private String unitName;
    private Boolean isEnable;
}
