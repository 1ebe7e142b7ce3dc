package io.v.nutz.proposal.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;
import java.util.Date;

/**
 * 附议邀请与附议结果
 */
@Data
@Table("proposal_seconded")
public class ProposalSeconded implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String proposalId;
    /** 附议人 sys_user.id */
    private String seconderId;
    private Date inviteTime;
    /** null 未答复，true 同意，false 不同意 */
    private Boolean isAgree;
    private Date secondedTime;
    /** 附议人签名 sys_signature.id */
    private String seconderSignId;
    /** 待办 todo task id */
    private String taskId;
}
