/*
 * Loads the properties at the given path and applies system-property overrides. The result is
 * published in two static fields for code outside IoC, so they are null until load has run.
 */
package io.v.nutz.web.commons.base;

import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.lang.util.NutMap;

/**
 * 全局配置：custom/*.properties，同名的 Java 系统属性优先
 */
public class Globals {
    /** 应用的访问地址，用于待办链接 */
    public static String AppDomain;
    /** 全部配置项，getString(key) 读取 */
    public static NutMap MyConfig;

    /**
     * IoC 的 conf bean 由此创建
     */
    public static PropertiesProxy load(String path) {
        PropertiesProxy conf = new PropertiesProxy(path);
        for (String key : conf.keys()) {
            // Only keys that already exist in the files can be overridden; a system property with
            // a new key is ignored.
            if (System.getProperty(key) != null) {
                conf.put(key, System.getProperty(key));
            }
        }
        // MyConfig is rebuilt after the overrides, so it holds the same values as the returned
        // conf.
        MyConfig = new NutMap();
        MyConfig.putAll(conf.toMap());
        AppDomain = conf.get("AppDomain");
        return conf;
    }
}
