package com.af.v4.system.common.datasource.dialects;

/**
 * 数据库方言，每个数据库家族一个
 * <p>
 * 替身：代替af-v4 datasource模块的同名类，只含本模块调用的成员
 * </p>
 */
public enum Dialect {
    OracleDialect,
    MySQLDialect,
    PostgreSQLDialect,
    SQLServerDialect,
    ClickHouseDialect;

    /**
     * 是否Oracle家族
     *
     * @return 结果
     */
    public boolean isOracleFamily() {
        return this == OracleDialect;
    }

    /**
     * 是否PostgreSQL家族
     *
     * @return 结果
     */
    public boolean isPostgresFamily() {
        return this == PostgreSQLDialect;
    }

    /**
     * 是否MySQL家族
     *
     * @return 结果
     */
    public boolean isMySqlFamily() {
        return this == MySQLDialect;
    }

    /**
     * 是否SQL Server家族
     *
     * @return 结果
     */
    public boolean isSQLServerFamily() {
        return this == SQLServerDialect;
    }
}
