/*
 * Entity for proposal_conjoin: one merged group of proposals, with their ids kept as a JSON array
 * in a TEXT column.
 */
package io.v.nutz.proposal.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 并案：proposalIds 为 JSON 数组
 */
@Data
@Table("proposal_conjoin")
public class ProposalConjoin implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @ColDefine(type = ColType.TEXT)
    private String proposalIds;
}
