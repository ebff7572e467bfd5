/*
 * Maps Hibernate or JDBC type names to a small set of column categories. Any name that no case
 * matches is treated as a string column.
 */
package com.af.v4.system.common.jpa.enums;

/**
 * 列类型
 */
public enum ColumnTypeEnum {
    COL_STRING,
    COL_INTEGER,
    COL_LONG,
    COL_DOUBLE,
    COL_DECIMAL,
    COL_BOOLEAN,
    COL_DATE,
    COL_TIME,
    COL_CLOB;

    /**
     * 把Hibernate类型名或JDBC类型名转为列类型
     *
     * @param type 类型名，如 string、long、big_decimal 或 VARCHAR、BIGINT、NUMERIC
     * @return 列类型，其他类型按字符串处理
     */
    public static ColumnTypeEnum toType(String type) {
        // The name is lower-cased first, so JDBC names match too: "NUMERIC" becomes "numeric" and
        // maps to COL_DECIMAL. "VARCHAR" matches no case and falls to COL_STRING. A null name
        // throws.
        return switch (type.toLowerCase()) {
            case "integer", "int", "short", "byte", "smallint", "tinyint" -> COL_INTEGER;
            case "long", "bigint" -> COL_LONG;
            case "double", "float", "real" -> COL_DOUBLE;
            case "big_decimal", "big_integer", "decimal", "numeric" -> COL_DECIMAL;
            case "boolean", "bit", "yes_no", "true_false" -> COL_BOOLEAN;
            case "date" -> COL_DATE;
            case "time", "timestamp", "calendar", "timestamp_utc" -> COL_TIME;
            case "clob", "nclob", "text", "materialized_clob", "longvarchar", "longnvarchar" -> COL_CLOB;
            default -> COL_STRING;
        };
    }
}
