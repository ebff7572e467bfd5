package com.af.v4.system.common.jpa.types;

import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;

/**
 * 列与类型；用于关联时为关联实体名与其外键列
 */
public class Pair {
    /**
     * 列名；关联时为关联实体名
     */
    public final String col;

    /**
     * 列类型
     */
    public final ColumnTypeEnum type;

    /**
     * 关联的外键列
     */
    public final String foreignKey;

    /**
     * The public constructors set exactly one of type or foreignKey and leave the other null.
     */
    private Pair(String col, ColumnTypeEnum type, String foreignKey) {
        this.col = col;
        this.type = type;
        this.foreignKey = foreignKey;
    }

    /**
     * 构造列
     *
     * @param col  列名
     * @param type 列类型
     */
    public Pair(String col, ColumnTypeEnum type) {
        this(col, type, null);
    }

    /**
     * 构造关联
     *
     * @param col        关联实体名
     * @param foreignKey 关联的外键列
     */
    public Pair(String col, String foreignKey) {
        this(col, null, foreignKey);
    }

    /**
     * 复制
     *
     * @return 副本
     */
    public Pair copy() {
        // All three fields are immutable values, so a field-by-field copy is independent of the
        // original.
        return new Pair(col, type, foreignKey);
    }
}
