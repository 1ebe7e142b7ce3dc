/*
 * Maps one sys_signature row, with data stored in a LONGTEXT column. The reply services create it
 * with the one-argument constructor, and uuid() fills id before insert; setData returns the object
 * so calls can be chained.
 */
package io.v.nutz.sys.models;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

/**
 * 手写签名：data 为图片的 data URL（data:image/png;base64,...）
 */
@Data
@NoArgsConstructor
@Table("sys_signature")
public class Sys_signature implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @ColDefine(customType = "LONGTEXT", type = ColType.TEXT)
    private String data;

    public Sys_signature(String data) {
        this.data = data;
    }

    public Sys_signature setData(String data) {
        this.data = data;
        return this;
    }
}
