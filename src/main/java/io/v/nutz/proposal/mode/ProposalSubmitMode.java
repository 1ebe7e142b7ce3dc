/*
 * Seconding submit modes; their code values 1 and 2 are stored in proposal_config.submitMode.
 */
package io.v.nutz.proposal.mode;

/**
 * 附议达标后提交的模式，code 存于 proposal_config.submitMode
 */
public enum ProposalSubmitMode {
    /** 全部被邀请人答复后，同意人数不少于附议人数即提交 */
    AMT(1),
    /** 同意人数一达到附议人数即自动提交 */
    AUTOMATIC(2);

    private final Integer code;

    ProposalSubmitMode(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
