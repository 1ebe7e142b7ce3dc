/*
 * Finds an enum constant by reading each constant's code through Nutz Mirror and comparing it with
 * the given Integer.
 */
package io.v.nutz.lang;

import org.nutz.lang.Mirror;

/**
 * 按编码取枚举常量（常量的 getCode() 或 code 字段）
 */
public class Enum {

    /**
     * 没有编码相同的常量时返回 null
     */
    public static <E> E instance(Class<E> enumClass, Integer code) {
        Mirror<E> mirror = Mirror.me(enumClass);
        for (E e : enumClass.getEnumConstants()) {
            Object value = mirror.getValue(e, "code");
            // Values are compared as strings, so a code of "2" matches Integer 2; a null code on
            // either side never matches.
            if (value != null && code != null && String.valueOf(value).equals(String.valueOf(code))) {
                return e;
            }
        }
        return null;
    }
}
