/*
 * Records an urge against a proposal, stamped with the current user and time, and returns the
 * stored record.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.proposal.models.ProposalUrge;
import io.v.nutz.service.ViServiceImpl;
import io.v.nutz.util.ShiroUtil;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 催办记录
 */
@IocBean(args = {"refer:dao"})
public class ProposalUrgeService extends ViServiceImpl<ProposalUrge> {

    // The Dao goes to ViServiceImpl, whose insert is used by doUrge.
    public ProposalUrgeService(Dao dao) {
        super(dao);
    }

    /**
     * 催办一件提案：记一条催办记录（当前用户、当前时间），返回该记录
     */
    public Object doUrge(String proposalId) {
        ProposalUrge urge = new ProposalUrge();
        urge.setProposalId(proposalId);
        urge.setUrgeUser(ShiroUtil.getUserId());
        urge.setUrgeTime(DateUtil.getDateTime());
        return insert(urge);
    }
}
