/*
 * Before a save, logs the row with its sensitive fields masked. The field names and each field's
 * strategy come from the entity's MetaData.
 */
package com.af.v4.system.common.jpa.sensitive;

import cn.hutool.core.util.DesensitizedUtil;
import cn.hutool.core.util.StrUtil;

import com.af.v4.system.common.jpa.types.MetaData;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 敏感数据拦截器：保存前记录日志时遮罩敏感字段
 */
@Component
public class SensitiveDataInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(SensitiveDataInterceptor.class);

    /**
     * 保存前：记录将保存的行，敏感字段按其遮罩策略遮罩；行本身不变
     *
     * @param entityName 实体名
     * @param row        将保存的行
     * @param md         实体元数据
     */
    public void beforeSave(String entityName, JSONObject row, MetaData md) {
        // The row is deep-copied by reparsing its JSON text, so masking changes only the logged
        // copy and not the row being saved.
        JSONObject masked = new JSONObject(row.toString());
        for (String field : md.getSensitiveFieldNames()) {
            // Missing fields and JSON nulls are skipped, so they appear in the log as they are.
            if (!row.isNull(field)) {
                // The value is turned into a string first, so a numeric field is logged as a
                // masked string.
                masked.put(field, mask(row.get(field).toString(), md.getSensitiveMaskStrategy(field)));
            }
        }
        LOGGER.info("保存实体[{}]：{}", entityName, masked);
    }

    /**
     * 遮罩
     *
     * @param value    原值
     * @param strategy 遮罩策略，hutool DesensitizedUtil.DesensitizedType 的名称；为空时整个遮罩
     * @return 遮罩后的值
     */
    private static String mask(String value, String strategy) {
        if (strategy == null) {
            // With no strategy, every character is hidden. For example, an 11-character value
            // becomes 11 asterisks.
            return StrUtil.hide(value, 0, value.length());
        }
        // A strategy name that does not match a DesensitizedType constant makes valueOf throw
        // IllegalArgumentException, and beforeSave throws with it.
        return DesensitizedUtil.desensitized(value, DesensitizedUtil.DesensitizedType.valueOf(strategy));
    }
}
