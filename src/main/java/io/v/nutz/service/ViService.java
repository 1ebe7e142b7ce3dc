package io.v.nutz.service;

import cn.wizzer.framework.base.service.BaseService;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

import java.util.List;

/**
 * 通用实体服务：wizzer BaseService 加上按原列名返回 NutMap 的查询
 */
public interface ViService<T> extends BaseService<T> {

    /**
     * 执行查询，每行一个 NutMap，键保持列标签的大小写
     */
    List<NutMap> listMap(Sql sql);

    /**
     * 执行查询，返回第一行，没有时为 null
     */
    NutMap fetch(Sql sql);
}
