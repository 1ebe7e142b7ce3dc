/*
 * Entity for jdh_db that links a representative user, a meeting and a delegation, with its state.
 * The id is a UUID filled by the Prev expression before insert.
 */
package io.v.nutz.jdh.model.db;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 教代会代表：某人在某届教代会所属的代表团
 */
@Data
@Table("jdh_db")
public class Jdh_db implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** jdh_jdhxx.id */
    private String jdhid;
    /** 代表 sys_user.id */
    private String dbid;
    /** jdh_dbt.id */
    private String dbtid;
    /** 代表状态：2 有效 */
    private Integer dbzt;
    private String roleid;
    private String dbunitname;
}
