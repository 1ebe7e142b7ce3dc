/*
 * Adds only a public constructor taking code, message and data to the framework Result.
 */
package io.v.nutz.base.result;

/**
 * 菜单启用、停用的返回结果
 */
public class Result extends cn.wizzer.framework.base.Result {

    public Result(int code, String msg, Object data) {
        super(code, msg, data);
    }
}
