package io.v.nutz.annontation;

import java.lang.annotation.*;

/**
 * 标记 JSON 接口：返回值由 ViReturnProcessor 统一包装成 cn.wizzer.framework.base.Result
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface ViReturn {
}
