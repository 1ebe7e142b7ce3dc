package io.v.nutz.web.commons.base;

import org.nutz.ioc.impl.PropertiesProxy;

/**
 * 全局配置：custom/*.properties，同名的 Java 系统属性优先
 */
public class Globals {
    /** 应用的访问地址，用于待办链接 */
    public static String AppDomain;
    public static PropertiesProxy MyConfig;

    /**
     * IoC 的 conf bean 由此创建
     */
    public static PropertiesProxy load(String path) {
        PropertiesProxy conf = new PropertiesProxy(path);
        for (String key : conf.keys()) {
            if (System.getProperty(key) != null) {
                conf.put(key, System.getProperty(key));
            }
        }
        MyConfig = conf;
        AppDomain = conf.get("AppDomain");
        return conf;
    }
}
