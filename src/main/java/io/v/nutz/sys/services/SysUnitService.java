/*
 * IoC bean that exposes the inherited ViServiceImpl operations for Sys_unit and is built with the
 * bean named dao.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViServiceImpl;
import io.v.nutz.sys.models.Sys_unit;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 组织机构
 */
@IocBean(args = {"refer:dao"})
public class SysUnitService extends ViServiceImpl<Sys_unit> {

    public SysUnitService(Dao dao) {
        super(dao);
    }
}
