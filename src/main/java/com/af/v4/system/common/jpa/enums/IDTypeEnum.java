package com.af.v4.system.common.jpa.enums;

/**
 * 主键生成策略
 */
public enum IDTypeEnum {
    /**
     * UUID
     */
    ID_GUID,
    /**
     * 序列
     */
    ID_SEQ,
    /**
     * 自增
     */
    ID_AUTO,
    /**
     * 程序赋值
     */
    ID_ASSIGNED,
    /**
     * 外键（取上层实体的主键）
     */
    ID_FOREIGNER
}
