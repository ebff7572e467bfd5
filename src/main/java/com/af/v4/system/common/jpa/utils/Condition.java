/*
 * Builds a WHERE fragment with named parameters and keeps their values in a QueryParams builder.
 * Calls chain, and eq adds no connector of its own, so and() must sit between two eq calls.
 */
package com.af.v4.system.common.jpa.utils;

import com.af.v4.system.common.core.proxy.jpa.IConditionProxy;

/**
 * 持久化实体查询条件：条件语句使用命名参数，参数值放在查询参数构建器中
 */
public class Condition implements IConditionProxy {
    private final StringBuilder value = new StringBuilder();
    private final QueryParams.Builder queryParamsBuilder = new QueryParams.Builder();

    /**
     * 构建空条件
     *
     * @return 条件
     */
    public static Condition build() {
        return new Condition();
    }

    /**
     * 添加相等条件：column = :参数名
     *
     * @param column 列名
     * @param value  值
     * @return 条件
     */
    @Override
    public Condition eq(String column, Object value) {
        // Each non-word character becomes an underscore to form a valid parameter name. For
        // example, "t.f_name" becomes "t_f_name".
        String baseName = column.replaceAll("\\W", "_");
        String paramName = baseName;
        // Repeated names get a numeric suffix. Calling eq("f_qty", …) twice binds :f_qty and then
        // :f_qty_1, so neither value overwrites the other.
        for (int i = 1; queryParamsBuilder.hasParameter(paramName); i++) {
            paramName = baseName + "_" + i;
        }
        // The column text goes into the SQL unchanged; only the value is passed as a parameter.
        this.value.append(column).append(" = :").append(paramName);
        queryParamsBuilder.addParameter(paramName, value);
        return this;
    }

    /**
     * 添加 AND 连接
     *
     * @return 条件
     */
    @Override
    public Condition and() {
        // Adds only the keyword; it does not check whether a condition comes before or after it.
        value.append(" AND ");
        return this;
    }

    /**
     * 获取条件语句
     *
     * @return 条件语句
     */
    @Override
    public String getValue() {
        return value.toString();
    }

    /**
     * 获取条件参数的构建器
     *
     * @return 查询参数构建器
     */
    @Override
    public QueryParams.Builder getQueryParamsBuilder() {
        return queryParamsBuilder;
    }
}
