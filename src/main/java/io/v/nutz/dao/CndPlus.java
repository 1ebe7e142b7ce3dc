/*
 * Extends Nutz Cnd so optional filters are added with AND only when a value is present.
 */
package io.v.nutz.dao;

import org.nutz.dao.Cnd;
import org.nutz.lang.Strings;

/**
 * Cnd 加上“值为空时不加条件”的写法
 */
public class CndPlus extends Cnd {

    public static CndPlus create() {
        return new CndPlus();
    }

    /**
     * 值为 null 或空白字符串时跳过这个条件
     */
    public CndPlus andExcludeEmpty(String name, String op, Object value) {
        // Non-string values such as 0 or false are kept; only null and blank CharSequences are
        // skipped.
        if (value != null && !(value instanceof CharSequence && Strings.isBlank((CharSequence) value))) {
            and(name, op, value);
        }
        return this;
    }
}
