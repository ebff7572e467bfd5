package com.af.v4.system.common.plugins.core;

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
            joiner.add("'" + item + "'");
        }
        return joiner.toString();
    }
}
