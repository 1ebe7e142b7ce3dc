package io.v.nutz.web.commons.utils;

/**
 * 与 io.v.nutz.util.ShiroUtil 相同的读取方式
 */
public class ShiroUtil extends io.v.nutz.util.ShiroUtil {
}
