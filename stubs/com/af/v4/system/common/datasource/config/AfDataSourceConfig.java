package com.af.v4.system.common.datasource.config;

import com.af.v4.system.common.datasource.enums.DbType;

/**
 * 单个数据源的配置
 * <p>
 * 替身：代替af-v4 datasource模块的同名类，只含本模块调用的成员
 * </p>
 */
public class AfDataSourceConfig {
    private String name;
    private String url;
    private String username;
    private String password;
    private DbType dbType;

    /**
     * 获取数据源名称
     *
     * @return 数据源名称
     */
    public String getName() {
        return name;
    }

    /**
     * 设置数据源名称
     *
     * @param name 数据源名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取JDBC地址
     *
     * @return JDBC地址
     */
    public String getUrl() {
        return url;
    }

    /**
     * 设置JDBC地址
     *
     * @param url JDBC地址
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 获取用户名
     *
     * @return 用户名
     */
    public String getUsername() {
        return username;
    }

    /**
     * 设置用户名
     *
     * @param username 用户名
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * 获取密码
     *
     * @return 密码
     */
    public String getPassword() {
        return password;
    }

    /**
     * 设置密码
     *
     * @param password 密码
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 获取数据库类型
     *
     * @return 数据库类型
     */
    public DbType getDbType() {
        return dbType;
    }

    /**
     * 设置数据库类型
     *
     * @param dbType 数据库类型
     */
    public void setDbType(DbType dbType) {
        this.dbType = dbType;
    }
}
