package com.af.v4.system.common.expression;

import com.af.v4.system.common.core.exception.ServiceException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表达式引擎
 * <p>
 * 替身：代替af-v4 expression模块的模板语言（不重建该语言），
 * 只把文本中的每个 {a.b} 替换为参数中该路径上的值
 * </p>
 */
public class Expression {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([\\w.]+)}");

    /**
     * 执行模板
     *
     * @param source 模板文本
     * @param params 参数
     * @return 替换后的文本
     * @throws ServiceException 参数中没有该路径
     */
    public static Object run(String source, Map<String, Object> params) {
        return PLACEHOLDER.matcher(source).replaceAll(match -> {
            Object value = params;
            for (String key : match.group(1).split("\\.")) {
                value = value instanceof Map<?, ?> map ? map.get(key) : null;
            }
            if (value == null) {
                throw new ServiceException("模板参数[" + match.group(1) + "]不存在");
            }
            return Matcher.quoteReplacement(value.toString());
        });
    }
}
