/*
 * Entity for jdh_zmwyh: one committee tied to a meeting by jdhid, with a UUID id set before
 * insert.
 */
package io.v.nutz.jdh.model.zzjg;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 专门委员会
 */
@Data
@Table("jdh_zmwyh")
public class Jdh_zmwyh implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** jdh_jdhxx.id */
    private String jdhid;
    private String code;
    private String name;
}
