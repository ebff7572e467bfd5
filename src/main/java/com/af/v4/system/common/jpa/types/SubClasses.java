package com.af.v4.system.common.jpa.types;

/**
 * 子类实体的鉴别信息
 *
 * @param col  鉴别属性名
 * @param type 鉴别值，多个时以逗号分隔
 */
public record SubClasses(String col, String type) {
    /**
     * 复制
     *
     * @return 副本
     */
    public SubClasses copy() {
        return new SubClasses(col, type);
    }
}
