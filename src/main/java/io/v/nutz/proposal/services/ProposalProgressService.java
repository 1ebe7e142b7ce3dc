package io.v.nutz.proposal.services;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 提案征集进度（ProposalProgressController 注入；查询写在控制器里）
 */
@IocBean
public class ProposalProgressService {
}
