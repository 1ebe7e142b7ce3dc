package io.v.nutz.proposal.constants;

/**
 * 提案状态编码，与 proposal_state.stateCode / proposal_info.stateCode 一致。
 * 流程顺序即编码大小顺序；编码 &lt;= CASE 为待立案审核，UNITREPLY(900) 为承办单位答复阶段。
 */
public class ProposalState {
    /** 未提交（草稿） */
    public static final Integer UNSUBMIT = 100;
    /** 邀请附议 */
    public static final Integer INVIRTE = 200;
    /** 代表团团长审核 */
    public static final Integer DELEGATION = 300;
    /** 立案审核 */
    public static final Integer CASE = 700;
    /** 校工会主席（执委会）审阅 */
    public static final Integer EXECUTORREAD = 725;
    /** 分管校领导批示 */
    public static final Integer BRANCHLEADERREAD = 750;
    /** 校长、书记审阅 */
    public static final Integer PRINCIPALREAD = 775;
    /** 确认承办单位 */
    public static final Integer CASEUNIT = 800;
    /** 承办单位答复 */
    public static final Integer UNITREPLY = 900;
    /** 领导审批答复 */
    public static final Integer LEADERAUDIT = 1000;
    /** 提案委员会审查 */
    public static final Integer CASE_CHECK = 1100;
    /** 提案人反馈评分 */
    public static final Integer FEEDBACKSCORE = 1200;
    /** 承办单位填写落实情况 */
    public static final Integer UNIT_REPLY_IMPLEMENTATION = 1300;
    /** 委员会填写办结意见 */
    public static final Integer CASE_FINISH_OPINION = 1400;
    /** 办结 */
    public static final Integer FINISH = 1500;
}
