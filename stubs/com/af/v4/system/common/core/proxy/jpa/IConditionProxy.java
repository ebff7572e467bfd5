package com.af.v4.system.common.core.proxy.jpa;

/**
 * 持久化实体查询条件
 * <p>
 * 替身：代替af-v4 core模块的同名接口，只含本模块调用的成员
 * </p>
 */
public interface IConditionProxy {
    /**
     * 添加相等条件
     *
     * @param column 列名
     * @param value  值
     * @return 条件
     */
    IConditionProxy eq(String column, Object value);

    /**
     * 添加 AND 连接
     *
     * @return 条件
     */
    IConditionProxy and();

    /**
     * 获取条件语句
     *
     * @return 条件语句
     */
    String getValue();

    /**
     * 获取条件参数的构建器
     *
     * @return 查询参数构建器
     */
    IQueryParamsProxy.Builder getQueryParamsBuilder();
}
