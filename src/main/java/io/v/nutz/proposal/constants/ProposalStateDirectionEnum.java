/*
 * Direction used when asking the process chain for the following or the preceding state node.
 */
package io.v.nutz.proposal.constants;

/**
 * 在流程链上取相邻节点的方向
 */
public enum ProposalStateDirectionEnum {
    NEXT, PREV
}
