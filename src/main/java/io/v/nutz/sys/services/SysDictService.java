/*
 * IoC bean that exposes the inherited ViServiceImpl operations for Sys_dict and is built with the
 * bean named dao.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViServiceImpl;
import io.v.nutz.sys.models.Sys_dict;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 数据字典
 */
@IocBean(args = {"refer:dao"})
public class SysDictService extends ViServiceImpl<Sys_dict> {

    public SysDictService(Dao dao) {
        super(dao);
    }
}
