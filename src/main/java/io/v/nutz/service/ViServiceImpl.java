/*
 * Base entity service that adds raw-map queries to the wizzer BaseServiceImpl. It has two
 * constructors: one for subclasses that fix the entity type, and one that takes a class name,
 * which ViServiceLoader uses for its per-entity beans.
 */
package io.v.nutz.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

import java.util.List;

public class ViServiceImpl<T> extends BaseServiceImpl<T> implements ViService<T> {

    public ViServiceImpl(Dao dao) {
        super(dao);
    }

    /**
     * 供 ViServiceLoader 为每个实体建立一个 bean
     */
    @SuppressWarnings("unchecked")
    public ViServiceImpl(Dao dao, String entityClassName) throws ClassNotFoundException {
        super(dao);
        // Class.forName throws ClassNotFoundException for an unknown name, so the bean cannot be
        // built.
        setEntityType((Class<T>) Class.forName(entityClassName));
    }

    public List<NutMap> listMap(Sql sql) {
        // The maps callback turns every result row into a NutMap.
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    public NutMap fetch(Sql sql) {
        // Runs the full query and keeps only the first row.
        List<NutMap> list = listMap(sql);
        return list.isEmpty() ? null : list.get(0);
    }
}
