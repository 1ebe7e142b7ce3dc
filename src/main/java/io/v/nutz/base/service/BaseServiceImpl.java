/*
 * Registers the shared untyped service under the bean name baseService, built on the IoC bean
 * named dao.
 */
package io.v.nutz.base.service;

import io.v.nutz.service.ViServiceImpl;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(name = "baseService", args = {"refer:dao"})
public class BaseServiceImpl extends ViServiceImpl<Object> implements BaseService {

    public BaseServiceImpl(Dao dao) {
        super(dao);
    }
}
