/*
 * Each strategy carries the date pattern used for the table-name suffix, and fromFormat finds a
 * strategy by that pattern.
 */
package com.af.v4.system.common.jpa.enums;

/**
 * 分表策略：表名后缀为当前日期按格式化的结果
 */
public enum TableShardingStrategyEnum {
    /**
     * 不分表
     */
    NONE(null),
    /**
     * 按年分表
     */
    YEAR("yyyy"),
    /**
     * 按月分表
     */
    MONTH("yyyyMM"),
    /**
     * 按日分表
     */
    DAY("yyyyMMdd");

    private final String format;

    TableShardingStrategyEnum(String format) {
        this.format = format;
    }

    /**
     * 根据日期格式获取分表策略
     *
     * @param format 日期格式
     * @return 对应的分表策略，没有时为 NONE
     */
    public static TableShardingStrategyEnum fromFormat(String format) {
        for (TableShardingStrategyEnum strategy : values()) {
            // NONE has a null format, so this loop always skips it. An unknown or null pattern
            // reaches NONE only through the fallback below. The match is exact and case-sensitive:
            // "yyyyMM" gives MONTH, but "YYYYMM" gives NONE.
            if (strategy.format != null && strategy.format.equals(format)) {
                return strategy;
            }
        }
        return NONE;
    }

    /**
     * 获取日期格式
     *
     * @return 日期格式
     */
    public String getFormat() {
        // Returns null for NONE.
        return format;
    }
}
