/*
 * Entity for jdh_jdhxx with a UUID id set before insert; Vi.getLastTeacherMeetingId picks the row
 * with the latest jdhkqsj.
 */
package io.v.nutz.jdh.model.cb;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 教代会（届次会议）
 */
@Data
@Table("jdh_jdhxx")
public class Jdh_jdhxx implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** 会议全称 */
    private String jdhallname;
    /** 召开时间 yyyy-MM-dd */
    private String jdhkqsj;
    /** 召开状态：1 召开中 */
    private Integer jdhkqzt;
}
