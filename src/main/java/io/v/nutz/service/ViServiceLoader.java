/*
 * Registers a singleton ViServiceImpl bean for each @Table class under io.v.nutz, named by the
 * simple class name. The package is scanned once, in the constructor. getName and has answer from
 * that map, and load builds the bean from a reference to "dao" plus the class name, matching
 * ViServiceImpl's two-argument constructor.
 */
package io.v.nutz.service;

import org.nutz.dao.entity.annotation.Table;
import org.nutz.ioc.IocLoader;
import org.nutz.ioc.IocLoading;
import org.nutz.ioc.meta.IocObject;
import org.nutz.ioc.meta.IocValue;
import org.nutz.resource.Scans;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 为 io.v.nutz 下每个 @Table 实体注册一个 ViService bean，名字就是实体的简单类名
 */
public class ViServiceLoader implements IocLoader {

    /**
     * Maps simple name to full class name in scan order. Two entities with the same simple name
     * keep only the later one.
     */
    private final Map<String, String> entities = new LinkedHashMap<>();

    public ViServiceLoader() {
        for (Class<?> klass : Scans.me().scanPackage("io.v.nutz")) {
            if (klass.getAnnotation(Table.class) != null) {
                entities.put(klass.getSimpleName(), klass.getName());
            }
        }
    }

    public String[] getName() {
        return entities.keySet().toArray(new String[0]);
    }

    public boolean has(String name) {
        return entities.containsKey(name);
    }

    /**
     * A name that was not registered yields a null class-name argument.
     */
    public IocObject load(IocLoading loading, String name) {
        IocObject iobj = new IocObject();
        iobj.setType(ViServiceImpl.class);
        iobj.setSingleton(true);
        iobj.addArg(new IocValue(IocValue.TYPE_REFER, "dao"));
        iobj.addArg(new IocValue(IocValue.TYPE_NORMAL, entities.get(name)));
        return iobj;
    }
}
