/*
 * Root Nutz MVC module. It scans io.v.nutz for modules and beans (annotations, ioc/ JS files,
 * transactions and ViServiceLoader), renders with Beetl and runs MainSetup at startup. By default
 * it answers with JSON, or with HTTP 500 on failure.
 */
package io.v.nutz.web.commons.base;

import org.beetl.ext.nutz.BeetlViewMaker;
import org.nutz.mvc.annotation.*;
import org.nutz.mvc.ioc.provider.ComboIocProvider;

@Modules(scanPackage = true, packages = "io.v.nutz")
@IocBy(type = ComboIocProvider.class, args = {"*anno", "io.v.nutz", "*js", "ioc/", "*tx", "*io.v.nutz.service.ViServiceLoader"})
@Views(BeetlViewMaker.class)
@SetupBy(MainSetup.class)
@ChainBy(args = "chain.js")
@Encoding(input = "UTF-8", output = "UTF-8")
@Ok("json:full")
@Fail("http:500")
public class MainModule {
}
