package com.af.v4.system.common.datasource.enums;

import com.af.v4.system.common.datasource.dialects.Dialect;

/**
 * 数据库类型
 * <p>
 * 替身：代替af-v4 datasource模块的同名类，只含本模块调用的成员
 * </p>
 */
public enum DbType {
    oracle(Dialect.OracleDialect),
    mysql(Dialect.MySQLDialect),
    postgresql(Dialect.PostgreSQLDialect),
    sqlserver(Dialect.SQLServerDialect),
    clickhouse(Dialect.ClickHouseDialect);

    /**
     * 数据库方言
     */
    public final Dialect dialect;

    DbType(Dialect dialect) {
        this.dialect = dialect;
    }
}
