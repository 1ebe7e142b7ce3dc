/*
 * Entity for proposal_type: a category with a code and a name; ProposalInfo.typeId refers to its
 * id.
 */
package io.v.nutz.proposal.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 提案类别
 */
@Data
@Table("proposal_type")
public class ProposalType implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String typeCode;
    private String typeName;
}
