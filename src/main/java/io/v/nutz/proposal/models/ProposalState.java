/*
 * Entity for proposal_state. Each row is one process node keyed by stateCode, linked to its
 * neighbours through prevId and nextId, and carries its menu, enable flag and signature flag.
 */
package io.v.nutz.proposal.models;

import io.v.nutz.sys.models.Sys_menu;
import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 提案流程节点；prevId / nextId 把节点串成双向链表
 */
@Data
@Table("proposal_state")
public class ProposalState implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private Integer stateCode;
    private String stateName;
    private String stateColor;
    private String prevId;
    private String nextId;
    /** 该节点的菜单 sys_menu.id */
    private String menuId;
    private Boolean isEnable;
    /** 该节点是否需要签名 */
    private Boolean isNeedSign;

    @Readonly
    private String menuName;
    @Readonly
    private String roleNames;

    @One(field = "menuId")
    private Sys_menu menu;
}
