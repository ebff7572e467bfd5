package com.af.v4.system.common.core.utils;

import cn.hutool.core.util.StrUtil;

/**
 * 字符串工具类
 * <p>
 * 替身：代替af-v4 core模块的同名类，只含本模块调用的成员
 * </p>
 */
public class StringUtils {
    /**
     * 判断字符串是否为空
     *
     * @param str 字符串
     * @return null或空串时为true
     */
    public static boolean isEmpty(String str) {
        return StrUtil.isEmpty(str);
    }
}
