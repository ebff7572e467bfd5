package com.af.v4.system.common.core.proxy.jpa;

import org.json.JSONObject;

/**
 * 查询参数（页码、每页条数、命名参数）
 * <p>
 * 替身：代替af-v4 core模块的同名接口，只含本模块调用的成员
 * </p>
 */
public interface IQueryParamsProxy {
    /**
     * 获取页码
     *
     * @return 页码，从1开始
     */
    Integer getPageNo();

    /**
     * 获取每页条数
     *
     * @return 每页条数，为空则不分页
     */
    Integer getPageSize();

    /**
     * 获取命名参数
     *
     * @return 参数名 -> 参数值
     */
    JSONObject getParameterList();

    /**
     * 查询参数构建器
     */
    interface Builder {
        /**
         * 设置页码
         *
         * @param pageNo 页码
         * @return 构建器
         */
        Builder pageNo(Integer pageNo);

        /**
         * 设置每页条数
         *
         * @param pageSize 每页条数
         * @return 构建器
         */
        Builder pageSize(Integer pageSize);

        /**
         * 设置命名参数
         *
         * @param parameterList 参数名 -> 参数值
         * @return 构建器
         */
        Builder parameterList(JSONObject parameterList);

        /**
         * 构建查询参数
         *
         * @return 查询参数
         */
        IQueryParamsProxy build();
    }
}
