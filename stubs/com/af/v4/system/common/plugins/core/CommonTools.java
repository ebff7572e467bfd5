package com.af.v4.system.common.plugins.core;

import com.af.v4.system.common.datasource.DynamicDataSource;

import java.util.StringJoiner;

import org.json.JSONArray;

/**
 * 通用工具
 * <p>
 * 替身：代替af-v4 plugins模块的同名类，只含本模块调用的成员
 * </p>
 */
public class CommonTools {
    /**
     * 把数组转为SQL清单
     *
     * @param array 数组
     * @return 形如 'a','b'
     */
    public static String union(JSONArray array) {
        StringJoiner joiner = new StringJoiner(",");
        for (Object item : array) {
            // 单引号成对，MySQL 的反斜杠也成对
            String text = String.valueOf(item).replace("'", "''");
            joiner.add("'" + (DynamicDataSource.getDbType().dialect.isMySqlFamily() ? text.replace("\\", "\\\\") : text) + "'");
        }
        return joiner.toString();
    }
}
