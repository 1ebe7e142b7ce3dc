/*
 * IoC bean that exposes the inherited ViServiceImpl operations for Sys_signature and is built with
 * the bean named dao.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViServiceImpl;
import io.v.nutz.sys.models.Sys_signature;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 签名
 */
@IocBean(args = {"refer:dao"})
public class SysSignatureService extends ViServiceImpl<Sys_signature> {

    public SysSignatureService(Dao dao) {
        super(dao);
    }
}
