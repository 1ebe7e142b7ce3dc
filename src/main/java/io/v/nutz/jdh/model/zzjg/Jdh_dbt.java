/*
 * Entity for jdh_dbt: one delegation tied to a meeting by jdhid, with a UUID id set before insert.
 */
package io.v.nutz.jdh.model.zzjg;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 代表团
 */
@Data
@Table("jdh_dbt")
public class Jdh_dbt implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** jdh_jdhxx.id */
    private String jdhid;
    private String code;
    private String dbtname;
}
