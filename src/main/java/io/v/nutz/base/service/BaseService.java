package io.v.nutz.base.service;

/**
 * 不绑定实体的通用服务，用于执行原生 SQL；与 cn.wizzer 的 baseService 是同一个 bean
 */
public interface BaseService extends io.v.nutz.service.ViService<Object> {
}
