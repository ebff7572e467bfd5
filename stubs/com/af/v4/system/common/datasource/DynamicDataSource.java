package com.af.v4.system.common.datasource;

import com.af.v4.system.common.datasource.config.AfDataSourceConfig;
import com.af.v4.system.common.datasource.config.DynamicDataSourceConfig;
import com.af.v4.system.common.datasource.enums.DbType;
import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

/**
 * 动态数据源：按当前线程选中的数据源名称路由连接，未选中时使用第一个配置的数据源
 * <p>
 * 替身：代替af-v4 datasource模块的同名类，只含本模块调用的成员
 * </p>
 */
@Component
public class DynamicDataSource extends AbstractRoutingDataSource {
    /**
     * 当前线程选中的数据源名称
     */
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    /**
     * 数据源名称 -> 数据源，按配置顺序
     */
    private static final Map<String, DataSourceWrapper> DATA_SOURCE_MAP = new LinkedHashMap<>();

    /**
     * 构造：为每个配置的数据源建立连接池
     *
     * @param dynamicDataSourceConfig 动态数据源配置
     */
    public DynamicDataSource(DynamicDataSourceConfig dynamicDataSourceConfig) {
        for (AfDataSourceConfig config : dynamicDataSourceConfig.getDataSourceList()) {
            DATA_SOURCE_MAP.put(config.getName(), new DataSourceWrapper(config));
        }
        setTargetDataSources(new HashMap<>(DATA_SOURCE_MAP));
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return getDataSource();
    }

    /**
     * 获取当前数据源名称
     *
     * @return 当前数据源名称
     */
    public static String getDataSource() {
        String name = CURRENT.get();
        return name != null ? name : DATA_SOURCE_MAP.keySet().iterator().next();
    }

    /**
     * 获取当前数据源的数据库类型
     *
     * @return 数据库类型
     */
    public static DbType getDbType() {
        return getWrapper().getConfig().getDbType();
    }

    /**
     * 获取当前数据源
     *
     * @return 当前数据源及其配置
     */
    public static DataSourceWrapper getWrapper() {
        return DATA_SOURCE_MAP.get(getDataSource());
    }

    /**
     * 获取全部数据源
     *
     * @return 数据源名称 -> 数据源
     */
    public static Map<String, DataSourceWrapper> getDataSourceMap() {
        return DATA_SOURCE_MAP;
    }

    /**
     * 在指定数据源上执行，执行完恢复原数据源
     *
     * @param name     数据源名称
     * @param runnable 执行内容
     */
    public static void withDataSource(String name, Runnable runnable) {
        String previous = CURRENT.get();
        CURRENT.set(name);
        try {
            runnable.run();
        } finally {
            CURRENT.set(previous);
        }
    }

    /**
     * 带配置的数据源（连接池）
     */
    public static class DataSourceWrapper extends HikariDataSource {
        private final AfDataSourceConfig config;

        /**
         * 构造
         *
         * @param config 数据源配置
         */
        public DataSourceWrapper(AfDataSourceConfig config) {
            this.config = config;
            setPoolName(config.getName());
            setJdbcUrl(config.getUrl());
            setUsername(config.getUsername());
            setPassword(config.getPassword());
        }

        /**
         * 获取数据源配置
         *
         * @return 数据源配置
         */
        public AfDataSourceConfig getConfig() {
            return config;
        }
    }
}
