package com.af.v4.system.common.jpa.types;

import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;
import com.af.v4.system.common.jpa.enums.IDTypeEnum;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 实体元数据：表、主键、版本、普通列与实体间关系
 */
public class MetaData {
    private String entityName;
    private String tableName;
    private String idName;
    private String idColName;
    private ColumnTypeEnum idType;
    private IDTypeEnum idGenerator;
    private String sequence;
    private String verName;
    private String verColName;
    private ColumnTypeEnum verType;
    /**
     * 普通列：属性名 -> (列名, 类型)
     */
    private Map<String, Pair> columns;
    /**
     * 一对多、一对一关联：属性名 -> (关联实体名, 外键列)
     */
    private Map<String, Pair> links;
    /**
     * 多对一关联：属性名 -> 主方实体名
     */
    private Map<String, String> inverses;
    /**
     * 多对一关联的外键：属性名 -> (本方外键列, 主方主键类型)
     */
    private Map<String, Pair> inverseid;
    /**
     * 上层实体：上层实体名 -> (本方外键列, 上层主键类型)
     */
    private Map<String, Pair> associations;
    /**
     * 子类实体：子类实体名 -> 鉴别信息
     */
    private Map<String, SubClasses> subclasses;
    /**
     * 字段的meta属性：属性名 -> (meta名 -> meta值)
     */
    private Map<String, Map<String, String>> metaAttributes;

    /**
     * 复制，副本的各映射表可以修改而不影响原元数据
     *
     * @return 副本
     */
    public MetaData copy() {
        MetaData copy = new MetaData();
        copy.entityName = entityName;
        copy.tableName = tableName;
        copy.idName = idName;
        copy.idColName = idColName;
        copy.idType = idType;
        copy.idGenerator = idGenerator;
        copy.sequence = sequence;
        copy.verName = verName;
        copy.verColName = verColName;
        copy.verType = verType;
        copy.columns = copyMap(columns, Pair::copy);
        copy.links = copyMap(links, Pair::copy);
        copy.inverses = copyMap(inverses, Function.identity());
        copy.inverseid = copyMap(inverseid, Pair::copy);
        copy.associations = copyMap(associations, Pair::copy);
        copy.subclasses = copyMap(subclasses, SubClasses::copy);
        copy.metaAttributes = copyMap(metaAttributes, HashMap::new);
        return copy;
    }

    private static <V> Map<String, V> copyMap(Map<String, V> map, Function<V, V> copyValue) {
        if (map == null) {
            return null;
        }
        Map<String, V> copy = new LinkedHashMap<>();
        map.forEach((key, value) -> copy.put(key, copyValue.apply(value)));
        return copy;
    }

    /**
     * 获取敏感字段：meta属性 sensitive 为 true 的字段
     *
     * @return 敏感字段名
     */
    public Set<String> getSensitiveFieldNames() {
        if (metaAttributes == null) {
            return Set.of();
        }
        return metaAttributes.entrySet().stream()
                .filter(entry -> "true".equals(entry.getValue().get("sensitive")))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * 获取敏感字段的遮罩策略：meta属性 maskStrategy
     *
     * @param fieldName 字段名
     * @return 遮罩策略，没有时为null
     */
    public String getSensitiveMaskStrategy(String fieldName) {
        if (metaAttributes == null || !metaAttributes.containsKey(fieldName)) {
            return null;
        }
        return metaAttributes.get(fieldName).get("maskStrategy");
    }

    /**
     * 是否有子类实体
     *
     * @return 结果
     */
    public boolean hasSubclasses() {
        return subclasses != null && !subclasses.isEmpty();
    }

    /**
     * 是否有上层实体关联
     *
     * @return 结果
     */
    public boolean hasAssociations() {
        return associations != null && !associations.isEmpty();
    }

    /**
     * 是否有多对一关联
     *
     * @return 结果
     */
    public boolean hasInverses() {
        return inverses != null && !inverses.isEmpty();
    }

    /**
     * 是否有多对一关联的外键
     *
     * @return 结果
     */
    public boolean hasInverseIds() {
        return inverseid != null && !inverseid.isEmpty();
    }

    /**
     * 获取实体名
     *
     * @return 实体名
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * 设置实体名
     *
     * @param entityName 实体名
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 获取表名
     *
     * @return 表名
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * 设置表名
     *
     * @param tableName 表名
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * 获取主键属性名
     *
     * @return 主键属性名
     */
    public String getIdName() {
        return idName;
    }

    /**
     * 设置主键属性名
     *
     * @param idName 主键属性名
     */
    public void setIdName(String idName) {
        this.idName = idName;
    }

    /**
     * 获取主键列名
     *
     * @return 主键列名
     */
    public String getIdColName() {
        return idColName;
    }

    /**
     * 设置主键列名
     *
     * @param idColName 主键列名
     */
    public void setIdColName(String idColName) {
        this.idColName = idColName;
    }

    /**
     * 获取主键类型
     *
     * @return 主键类型
     */
    public ColumnTypeEnum getIdType() {
        return idType;
    }

    /**
     * 设置主键类型
     *
     * @param idType 主键类型
     */
    public void setIdType(ColumnTypeEnum idType) {
        this.idType = idType;
    }

    /**
     * 获取主键生成策略
     *
     * @return 主键生成策略
     */
    public IDTypeEnum getIdGenerator() {
        return idGenerator;
    }

    /**
     * 设置主键生成策略
     *
     * @param idGenerator 主键生成策略
     */
    public void setIdGenerator(IDTypeEnum idGenerator) {
        this.idGenerator = idGenerator;
    }

    /**
     * 获取主键序列名
     *
     * @return 序列名
     */
    public String getSequence() {
        return sequence;
    }

    /**
     * 设置主键序列名
     *
     * @param sequence 序列名
     */
    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    /**
     * 获取版本属性名
     *
     * @return 版本属性名
     */
    public String getVerName() {
        return verName;
    }

    /**
     * 设置版本属性名
     *
     * @param verName 版本属性名
     */
    public void setVerName(String verName) {
        this.verName = verName;
    }

    /**
     * 获取版本列名
     *
     * @return 版本列名
     */
    public String getVerColName() {
        return verColName;
    }

    /**
     * 设置版本列名
     *
     * @param verColName 版本列名
     */
    public void setVerColName(String verColName) {
        this.verColName = verColName;
    }

    /**
     * 获取版本类型
     *
     * @return 版本类型
     */
    public ColumnTypeEnum getVerType() {
        return verType;
    }

    /**
     * 设置版本类型
     *
     * @param verType 版本类型
     */
    public void setVerType(ColumnTypeEnum verType) {
        this.verType = verType;
    }

    /**
     * 获取普通列
     *
     * @return 属性名 -> (列名, 类型)
     */
    public Map<String, Pair> getColumns() {
        return columns;
    }

    /**
     * 设置普通列
     *
     * @param columns 属性名 -> (列名, 类型)
     */
    public void setColumns(Map<String, Pair> columns) {
        this.columns = columns;
    }

    /**
     * 获取一对多、一对一关联
     *
     * @return 属性名 -> (关联实体名, 外键列)
     */
    public Map<String, Pair> getLinks() {
        return links;
    }

    /**
     * 设置一对多、一对一关联
     *
     * @param links 属性名 -> (关联实体名, 外键列)
     */
    public void setLinks(Map<String, Pair> links) {
        this.links = links;
    }

    /**
     * 获取多对一关联
     *
     * @return 属性名 -> 主方实体名
     */
    public Map<String, String> getInverses() {
        return inverses;
    }

    /**
     * 设置多对一关联
     *
     * @param inverses 属性名 -> 主方实体名
     */
    public void setInverses(Map<String, String> inverses) {
        this.inverses = inverses;
    }

    /**
     * 获取多对一关联的外键
     *
     * @return 属性名 -> (本方外键列, 主方主键类型)
     */
    public Map<String, Pair> getInverseid() {
        return inverseid;
    }

    /**
     * 设置多对一关联的外键
     *
     * @param inverseid 属性名 -> (本方外键列, 主方主键类型)
     */
    public void setInverseid(Map<String, Pair> inverseid) {
        this.inverseid = inverseid;
    }

    /**
     * 获取上层实体关联
     *
     * @return 上层实体名 -> (本方外键列, 上层主键类型)
     */
    public Map<String, Pair> getAssociations() {
        return associations;
    }

    /**
     * 设置上层实体关联
     *
     * @param associations 上层实体名 -> (本方外键列, 上层主键类型)
     */
    public void setAssociations(Map<String, Pair> associations) {
        this.associations = associations;
    }

    /**
     * 获取子类实体
     *
     * @return 子类实体名 -> 鉴别信息
     */
    public Map<String, SubClasses> getSubclasses() {
        return subclasses;
    }

    /**
     * 设置子类实体
     *
     * @param subclasses 子类实体名 -> 鉴别信息
     */
    public void setSubclasses(Map<String, SubClasses> subclasses) {
        this.subclasses = subclasses;
    }

    /**
     * 设置字段的meta属性
     *
     * @param metaAttributes 属性名 -> (meta名 -> meta值)
     */
    public void setMetaAttributes(Map<String, Map<String, String>> metaAttributes) {
        this.metaAttributes = metaAttributes;
    }
}
