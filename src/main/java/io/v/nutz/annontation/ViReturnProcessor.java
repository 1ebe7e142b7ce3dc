/*
 * Runs in the Nutz action chain after the action method: for methods marked ViReturn, it puts the
 * return value in a success Result's data, passes an existing Result through unchanged, then calls
 * the next processor.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;
import org.nutz.mvc.ActionContext;
import org.nutz.mvc.impl.processor.AbstractProcessor;

/**
 * 动作链中紧跟方法调用的一步：带 @ViReturn 的方法，返回 Result 原样交出，其他值（含 null）作为 Result.success() 的数据
 */
public class ViReturnProcessor extends AbstractProcessor {

    public void process(ActionContext ac) throws Throwable {
        // Void methods are skipped, so their null return is never wrapped as a success.
        if (ac.getMethod().isAnnotationPresent(ViReturn.class) && ac.getMethod().getReturnType() != void.class) {
            Object re = ac.getMethodReturn();
            ac.setMethodReturn(re instanceof Result ? re : Result.success().addData(re));
        }
        doNext(ac);
    }
}
