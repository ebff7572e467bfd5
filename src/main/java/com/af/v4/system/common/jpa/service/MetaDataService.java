/*
 * Builds and caches a description of each mapped entity (table, identifier and how it is
 * generated, version, plain columns and associations) from Hibernate's mapping model, keeping one
 * cache per data source name. getMetaMapItemByKey is the entry point: on a cache miss it calls
 * getMetaData, which reads the entity persister and may in turn build and cache linked entities.
 * At startup init reads the subclass.xml files, which attach subclass discriminator data to each
 * parent's metadata and record child-to-parent names in the lift map. loadAllMetaData walks every
 * data source once under a lock. Mask strategies for sensitive fields are gathered into one global
 * map that all data sources share.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.config.DynamicDataSourceConfig;
import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;
import com.af.v4.system.common.jpa.enums.IDTypeEnum;
import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.types.MetaData;
import com.af.v4.system.common.jpa.types.Pair;
import com.af.v4.system.common.jpa.types.SubClasses;
import com.af.v4.system.common.plugins.io.IOTools;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.UnknownEntityTypeException;
import org.hibernate.boot.MappingException;
import org.hibernate.boot.Metadata;
import org.hibernate.generator.Assigned;
import org.hibernate.generator.Generator;
import org.hibernate.id.ForeignGenerator;
import org.hibernate.id.GUIDGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.UUIDGenerator;
import org.hibernate.id.UUIDHexGenerator;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.id.uuid.UuidGenerator;
import org.hibernate.mapping.MetaAttribute;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.metamodel.MappingMetamodel;
import org.hibernate.metamodel.mapping.AttributeMapping;
import org.hibernate.metamodel.mapping.EntityMappingType;
import org.hibernate.metamodel.mapping.PluralAttributeMapping;
import org.hibernate.metamodel.mapping.internal.BasicAttributeMapping;
import org.hibernate.metamodel.mapping.internal.EntityCollectionPart;
import org.hibernate.metamodel.mapping.internal.ToOneAttributeMapping;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 系统元信息服务，用于获取各实体与实体间关系
 */
@Service
public class MetaDataService {
    /**
     * 服务器启动之初加载subclass.xml
     */
    @PostConstruct
    public void init() {
        // Runs once after construction, and loadSubclass calls getMetaMapItemByKey, so each parent
        // entity named in the files is built into the cache of whichever data source is current on
        // this thread at that moment.
        loadSubclassMap();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(MetaDataService.class);

    /**
     * 锁：为了同步加载所有元数据
     */
    private static final ReentrantLock SYNC_LOCK = new ReentrantLock();

    /**
     * 用于单独存储每个数据源的实体元数据
     */
    private static final Map<String, Map<String, MetaData>> META_MAP = new ConcurrentHashMap<>();

    /**
     * 用于单独加载每个数据源的ENTITY_LIFT
     */
    private static final Map<String, Map<String, String>> ENTITY_LIFT_MAP = new ConcurrentHashMap<>();

    /**
     * 敏感字段遮罩映射表 —— fieldName -> maskStrategy
     * 用于日志脱敏时快速查找字段是否敏感
     * 注意：这是静态全局映射，字段名在所有数据源中共享
     */
    private static final Map<String, String> SENSITIVE_MASK_MAP = new ConcurrentHashMap<>();

    /**
     * 全部元数据加载标志 —— 所有数据源加载完毕后改为true
     */
    private static volatile Boolean isAllMetaDataLoaded = false;

    /**
     * 动态数据源配置
     */
    private final DynamicDataSourceConfig dynamicDataSourceConfig;

    /**
     * 会话池
     */
    private final SessionPool sessionPool;

    /**
     * 构造
     *
     * @param dynamicDataSourceConfig dynamicDataSourceConfig
     * @param sessionPool             sessionPool
     */
    public MetaDataService(DynamicDataSourceConfig dynamicDataSourceConfig, SessionPool sessionPool) {
        this.dynamicDataSourceConfig = dynamicDataSourceConfig;
        this.sessionPool = sessionPool;
    }

    /**
     * 获取Hibernate Metadata（SessionFactory的元信息）
     *
     * @return 目录Metadata信息
     */
    public Metadata getHibernateMetadata() {
        return sessionPool.getMetaData();
    }

    /**
     * 解析实体的metadata属性（如敏感字段标记）
     *
     * @param entityName 实体名称
     * @return Map<fieldName, Map < metaName, metaValue>>
     */
    private Map<String, Map<String, String>> parseEntityMetaAttributes(String entityName) {
        // A new map is built on each call; a property gets an entry only if at least one of its
        // meta attributes has a value.
        Map<String, Map<String, String>> metaAttributesMap = new HashMap<>();

        try {
            Metadata metadata = getHibernateMetadata();
            PersistentClass persistentClass = metadata.getEntityBinding(entityName);

            // If the name has no binding, the loop is skipped and an empty map is returned.
            if (persistentClass != null) {
                Iterator<Property> propertyIterator = persistentClass.getProperties().iterator();

                while (propertyIterator.hasNext()) {
                    Property property = propertyIterator.next();

                    // 获取该字段的所有metadata属性
                    if (property.getMetaAttributes() != null && !property.getMetaAttributes().isEmpty()) {
                        Map<String, String> fieldMetaAttrs = getFieldMetaAttributes(property);

                        if (!fieldMetaAttrs.isEmpty()) {
                            metaAttributesMap.put(property.getName(), fieldMetaAttrs);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the caller gets the entries collected so
            // far, possibly none, and metadata building carries on without sensitive-field data.
            LOGGER.error("解析实体[{}]的meta属性失败", entityName, e);
        }

        return metaAttributesMap;
    }

    /**
     * Reduces each meta attribute to its first value and drops keys whose value list is null or
     * empty; for example, a key with values ["x", "y"] maps to "x".
     */
    private static Map<String, String> getFieldMetaAttributes(Property property) {
        Map<String, MetaAttribute> metaAttributes = property.getMetaAttributes();
        Map<String, String> fieldMetaAttrs = new HashMap<>();

        for (Map.Entry<String, MetaAttribute> entry : metaAttributes.entrySet()) {
            String key = entry.getKey();
            MetaAttribute metaAttribute = entry.getValue();

            // 取第一个值（通常只有一个）
            if (metaAttribute.getValues() != null && !metaAttribute.getValues().isEmpty()) {
                String value = metaAttribute.getValues().getFirst();
                fieldMetaAttrs.put(key, value);
            }
        }
        return fieldMetaAttrs;
    }

    /**
     * 获取实体EAV元数据
     *
     * @return (实体名&lt;->实体名)
     */
    public static Map<String, String> getEntityLiftMap() {

        String dataSourceName = DynamicDataSource.getDataSource();
        // computeIfAbsent creates an empty concurrent map the first time a data source name is
        // seen, so callers get a live map rather than null, and writes through it land in the
        // shared cache.
        return ENTITY_LIFT_MAP.computeIfAbsent(dataSourceName, k -> new ConcurrentHashMap<>());
    }

    /**
     * 获取元数据
     *
     * @return (实体名&lt;->元数据)
     */
    public static Map<String, MetaData> getMetaMap() {

        String dataSourceName = DynamicDataSource.getDataSource();
        // Same per-data-source lookup as the lift map: the map returned is the live cache for the
        // data source currently bound to this thread.
        return META_MAP.computeIfAbsent(dataSourceName, k -> new ConcurrentHashMap<>());
    }

    /**
     * 获取敏感字段遮罩映射表
     *
     * @return (字段名 -> 遮罩策略)
     */
    public static Map<String, String> getSensitiveMaskMap() {
        // Returns the live global map, so strategies added later by getMetaData show up here; if
        // two entities declare the same field name, the strategy written last is kept.
        return SENSITIVE_MASK_MAP;
    }

    /**
     *  获取实体EAV的元数据
     *
     * @param entityName 实体名称
     * @return 实体元数据
     */
    public static String getEntityLiftValueByKey(String entityName) {
        // Returns null when no parent has been recorded for the entity in the current data source.
        return getEntityLiftMap().get(entityName);
    }

    /**
     * 添加实体EAV元数据
     *
     * @param key   实体名称
     * @param value 实体名称
     */
    private static void putEntityLiftValue(String key, String value) {
        getEntityLiftMap().put(key, value);
    }

    /**
     * 根据实体名称，获取<b>实体数据元数据</b>，如果内存中没有，动态从Hibernate元数据中获取，并放入内存中
     *
     * @param entityName 实体名称
     * @return 实体数据元数据
     */
    public MetaData getMetaMapItemByKey(String entityName) {
        MetaData result;
        // On a hit the cached object is returned; on a miss it is built from Hibernate. A null
        // result, for an entity with no identifier property, is never cached, so each later call
        // rebuilds it and returns null again.
        if (getMetaMap().containsKey(entityName)) {
            result = getMetaMap().get(entityName);
        } else {
            // 数据库Hibernate元数据转元数据
            result = getMetaData(entityName);
            // 将新加载到的实体放入内存
            if (result != null) {
                // The entry is cached only after getMetaData returns, so nested lookups made while
                // it is being built do not see it yet; getMetaData handles self-references itself
                // for this reason.
                getMetaMap().put(entityName, result);
            }
        }
        return result;
    }

    /**
     * 加载子类
     */
    public void loadSubclassMap() {
        // One reader is shared by every file loaded below, first the built-in file and then one
        // file per configured module.
        SAXReader reader = new SAXReader();
        // 动态获取系统内部的subclass文件
        IOTools.getStream("subclass.xml", stream -> loadSubclass(reader, stream));

        // 动态获取各业务模块的subclass.xml文件
        List<String> subClassList = dynamicDataSourceConfig.getSubClass();
        if (subClassList != null) {
            for (String moduleName : subClassList) {
                // 默认根路径下的subclass.xml文件名前缀为空
                if (!"".equals(moduleName)) {
                    // For example, module "crm" gives the path "/crm/subclass.xml", while an empty
                    // module name gives "/subclass.xml".
                    moduleName += "/";
                }

                // The lambda below needs an effectively final copy, because moduleName is
                // reassigned above.
                String finalModuleName = moduleName;
                // A missing file only logs a warning; a file that fails to parse throws from
                // loadSubclass as a RuntimeException.
                IOTools.getStream("/" + moduleName + "subclass.xml",
                        // 加载subclass文件
                        stream -> loadSubclass(reader, stream),
                        // 读取文件异常处理
                        notFindPath -> LOGGER.warn("{}模块下无subclass.xml文件", finalModuleName));
            }
        }
    }

    public void loadAllMetaData() {
        // Double-checked: the volatile flag is read without the lock as a fast path, then read
        // again under the lock so that callers who waited for the first load do not repeat it.
        if (isAllMetaDataLoaded) return;
        SYNC_LOCK.lock();
        try {
            if (isAllMetaDataLoaded) return;
            Set<String> dataSourceNameList = DynamicDataSource.getDataSourceMap().keySet();
            for (String dataSource : dataSourceNameList) {
                // Binding each data source name for the duration of the walk makes getMetaMap and
                // the session pool resolve to that source, so each source's entities are cached
                // under their own name.
                DynamicDataSource.withDataSource(dataSource, () ->
                        // 加载所有数据源实体元数据
                        sessionPool.getSessionFactory().getMetamodel()
                                .forEachEntityDescriptor(entityPersister ->
                                        // 根据实体名称，获取实体数据元数据，并将其放入映射表中
                                        getMetaMapItemByKey(entityPersister.getEntityName())
                                )
                );
            }
            // Set only after every data source has been walked; if an exception escapes, the flag
            // stays false and a later call walks again, skipping entities that are already cached.
            isAllMetaDataLoaded = true;
        } finally {
            SYNC_LOCK.unlock();
        }
    }

    /**
     * 加载子类
     *
     * @param reader Reader
     * @param input  输入流
     */
    private void loadSubclass(SAXReader reader, InputStream input) {
        Document document;
        try {
            // The checked parse error is rethrown unchecked, which aborts loading of the remaining
            // files.
            document = reader.read(input);
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
        Element root = document.getRootElement();
        Iterator<Element> it = root.elementIterator("entity");
        while (it.hasNext()) {
            Element element = it.next();
            // Each <entity> element is read for four attributes: name, parentEntity, discProperty
            // and discriminator.
            String entityName = element.attribute("name").getValue();
            String parentEntity = element.attribute("parentEntity").getValue();
            String discProperty = element.attribute("discProperty").getValue();
            String discriminator = element.attribute("discriminator").getValue();
            // The parent's metadata is built on demand if it is not cached. Its subclasses map is
            // created on first use and attached, so later entries for the same parent, even from
            // other files, add to it in reading order.
            MetaData parentMeta = this.getMetaMapItemByKey(parentEntity);
            Map<String, SubClasses> subclasses;
            if (parentMeta.hasSubclasses()) {
                subclasses = parentMeta.getSubclasses();
            } else {
                subclasses = new LinkedHashMap<>();
                parentMeta.setSubclasses(subclasses);
            }
            // A name that appears again, in this file or a later one, replaces its earlier
            // discriminator entry, and its recorded parent is overwritten as well.
            subclasses.put(entityName, new SubClasses(discProperty, discriminator));
            // 添加新映射
            putEntityLiftValue(entityName, parentEntity);
        }
    }

    /**
     * 动态构建数据库元数据
     *
     * @param entityName 实体名称
     * @return 数据实体元数据
     */
    private MetaData getMetaData(String entityName) {
        // 定义数据元数据
        MetaData metaData = new MetaData();
        metaData.setEntityName(entityName);
        MappingMetamodel metamodel = sessionPool.getSessionFactory().getMappingMetamodel();
        AbstractEntityPersister persister;
        try {
            // An unknown entity name becomes a ServiceException with code 500 that names the
            // current data source and the entity.
            persister = (AbstractEntityPersister) metamodel.getEntityDescriptor(entityName);
        } catch (UnknownEntityTypeException e) {
            String dataSourceName = DynamicDataSource.getDataSource();
            throw new ServiceException(
                    ("数据源[%s]获取实体[%s]失败，请检查Hibernate Mapping").formatted(dataSourceName, entityName),
                    500
            );
        }
        // 设置元数据的数据表名称
        metaData.setTableName(persister.getTableName());
        // 主键名称
        String idPropName = persister.getIdentifierPropertyName();
        // Returns before anything is stored, and getMetaMapItemByKey then leaves the entity out of
        // the cache.
        if (idPropName == null) {
            LOGGER.warn("停止处理【{}】的映射，可能含有不支持的映射结构", entityName);
            return null;
        }
        // 元数据添加主键信息
        metaData.setIdName(idPropName);
        // Only the first column of the identifier property is recorded.
        String idColName = persister.getPropertyColumnNames(idPropName)[0];
        metaData.setIdColName(idColName);
        ColumnTypeEnum idType = ColumnTypeEnum.toType(persister.getIdentifierType().getName());
        metaData.setIdType(idType);

        // 主键生成器
        Generator idGenerator = persister.getGenerator();
        // The generator's class selects the id kind. A sequence generator also records its
        // rendered physical sequence name, and any generator type not listed throws, which aborts
        // this build and any loadAllMetaData walk in progress.
        if (idGenerator instanceof UUIDGenerator
                || idGenerator instanceof UuidGenerator
                || idGenerator instanceof UUIDHexGenerator
                || idGenerator instanceof GUIDGenerator) {
            // UUID 主键
            metaData.setIdGenerator(IDTypeEnum.ID_GUID);
        } else if (idGenerator instanceof SequenceStyleGenerator generator) {
            // SEQ 序列主键
            String sequenceName = generator.getDatabaseStructure().getPhysicalName().render();
            metaData.setSequence(sequenceName);
            metaData.setIdGenerator(IDTypeEnum.ID_SEQ);
        } else if (idGenerator instanceof IdentityGenerator) {
            // 自增 主键
            metaData.setIdGenerator(IDTypeEnum.ID_AUTO);
        } else if (idGenerator instanceof Assigned) {
            // 程序赋值 主键
            metaData.setIdGenerator(IDTypeEnum.ID_ASSIGNED);
        } else if (idGenerator instanceof ForeignGenerator) {
            // 外键 主键
            metaData.setIdGenerator(IDTypeEnum.ID_FOREIGNER);
        } else {
            // 不支持的 主键生成器类型
            throw new ServiceException("不支持的Hibernate Id生成器类型，请咨询研发组：%s".formatted(idGenerator.getClass().getName()));
        }

        // 版本名称 (Optimistic Lock)
        AttributeMapping versionMapping = null;
        try {
            // Only an attribute named exactly "version" is detected, and a MappingException counts
            // as not found. When it is present, the property name and column name are both set to
            // "version" and the type to integer, whatever the mapping actually says.
            versionMapping = persister.findAttributeMapping("version");
        } catch (MappingException ignore) {
        }
        if (versionMapping != null) {
            String verAttr = "version";
            metaData.setVerName(verAttr);
            metaData.setVerColName(verAttr);
            metaData.setVerType(ColumnTypeEnum.COL_INTEGER);
        }

        // 设置元数据组件: 普通字段
        Map<String, Pair> columns = new LinkedHashMap<>(8);
        // A LinkedHashMap keeps the columns in the order the persister lists its attribute
        // mappings.
        metaData.setColumns(columns);

        // 设置元数据关联: 一对多、一对一
        Map<String, Pair> links = new HashMap<>(1);
        metaData.setLinks(links);

        // 设置元数据逆关联: 多对一
        Map<String, String> inverses = new HashMap<>(1);
        metaData.setInverses(inverses);

        // 逆关联id
        Map<String, Pair> inverseMap = new HashMap<>(1);
        metaData.setInverseid(inverseMap);

        // 解析并设置元数据属性
        Map<String, Map<String, String>> metaAttributesMap = parseEntityMetaAttributes(entityName);
        // Fields that MetaData reports as sensitive and that have a non-null strategy are copied
        // into the global map, keyed only by field name.
        if (!metaAttributesMap.isEmpty()) {
            // 缓存元数据属性到MetaData对象
            metaData.setMetaAttributes(metaAttributesMap);

            // 将敏感字段的遮罩策略加入全局映射表（用于日志脱敏）
            Set<String> sensitiveFields = metaData.getSensitiveFieldNames();
            for (String fieldName : sensitiveFields) {
                String strategy = metaData.getSensitiveMaskStrategy(fieldName);
                if (strategy != null) {
                    SENSITIVE_MASK_MAP.put(fieldName, strategy);
                }
            }
        }

        // Each attribute goes to at most one target. Entity collections and one-to-ones go to
        // links, many-to-ones go to inverses and inverseid, and basic values go to columns.
        // Anything else, such as a collection of basic values, is left out.
        persister.getAttributeMappings()
                .forEach(mapping -> {
                    String property = mapping.getAttributeName();

                    // 一对多 或 一对一（本方为主方）
                    boolean isCollectionType = mapping instanceof PluralAttributeMapping pluralMapping && pluralMapping.getElementDescriptor() instanceof EntityCollectionPart;
                    boolean isOneToOneType = mapping instanceof ToOneAttributeMapping toOne && (toOne.getCardinality() == ToOneAttributeMapping.Cardinality.ONE_TO_ONE || toOne.getCardinality() == ToOneAttributeMapping.Cardinality.LOGICAL_ONE_TO_ONE);
                    boolean isManyToOneType = mapping instanceof ToOneAttributeMapping toOneMapping && toOneMapping.getCardinality() == ToOneAttributeMapping.Cardinality.MANY_TO_ONE;
                    if (isCollectionType || isOneToOneType) {
                        EntityMappingType entityType;
                        String linkEntity;
                        if (isCollectionType) {
                            entityType = ((EntityCollectionPart) ((PluralAttributeMapping)
                                    mapping).getElementDescriptor()).getAssociatedEntityMappingType();
                            linkEntity = entityType.getEntityName();
                        } else {
                            ToOneAttributeMapping oneToOne = (ToOneAttributeMapping) mapping;
                            entityType = oneToOne.getEntityMappingType();
                            linkEntity = entityType.getEntityName();
                        }

                        // 关联实体的对应外键
                        String foreignKey = (isCollectionType ? ((PluralAttributeMapping) mapping).getKeyDescriptor().getKeyPart()
                                : entityType.getIdentifierMapping()).getSelectable(0).getSelectionExpression();
                        // The foreign key above is the first column of the collection key for a
                        // collection, or the first column of the target's identifier for a
                        // one-to-one.
                        if (isCollectionType) {
                            MetaData linkedMap;
                            // A self-referencing collection reuses the object under construction.
                            // It is not cached yet, so calling getMetaMapItemByKey here would
                            // enter getMetaData for the same name again without end.
                            if (linkEntity.equals(entityName)) {
                                linkedMap = metaData;
                            } else {
                                // The linked entity is built and cached now if it is missing, and
                                // this can cascade through that entity's own collections.
                                linkedMap = this.getMetaMapItemByKey(linkEntity);
                            }
                            assert linkedMap != null;
                            // The child records this entity under its own name. For example, if A
                            // has a collection of B keyed by column a_id, B's associations gain A
                            // → (a_id, A's id type) and A's links gain the property → (B, a_id).
                            if (linkedMap.hasAssociations()) {
                                Map<String, Pair> pkfk = linkedMap.getAssociations();
                                pkfk.put(entityName, new Pair(foreignKey, idType));
                            } else {
                                Map<String, Pair> pkfk = new HashMap<>();
                                pkfk.put(entityName, new Pair(foreignKey, idType));
                                linkedMap.setAssociations(pkfk);
                            }
                        }
                        links.put(property, new Pair(linkEntity, foreignKey));
                    } else if (isManyToOneType) {
                        // 多对一
                        ToOneAttributeMapping manyToOne = (ToOneAttributeMapping) mapping;
                        // Only the target's persister is read here, never its MetaData, so two
                        // entities that point at each other do not trigger each other's builds.
                        String linkedEntity = manyToOne.getEntityMappingType().getEntityName();
                        // 本方外键字段名
                        String colName = manyToOne.getForeignKeyDescriptor().getKeyPart().getSelectable(0).getSelectionExpression();
                        // 主方实体名
                        inverses.put(property, linkedEntity);
                        // 主方实体id（取自主方的映射，不构建主方元数据，双向关联时不会相互构建）
                        inverseMap.put(property, new Pair(colName,
                                ColumnTypeEnum.toType(manyToOne.getEntityMappingType().getEntityPersister().getIdentifierType().getName())));
                    } else if (mapping instanceof BasicAttributeMapping basic) {
                        // The column is the first selectable of the attribute, and its type comes
                        // from the JDBC type's friendly name.
                        String columnName = basic.getSelectable(0).getSelectionExpression();
                        columns.put(property, new Pair(columnName,
                                ColumnTypeEnum.toType(basic.getJdbcMapping().getJdbcType().getFriendlyName())));
                    }
                });
        return metaData;
    }

    /**
     * 增强实体元数据<br/>
     * 本地关联/子类/逆关联有默认值，数据加载时，缺省值也会出现
     *
     * @param pmd        基础实体数据和子类实体数据
     * @param entityName 父类实体名称
     */
    public void enchanceMetaData(MetaData pmd, String entityName) {
        // Merges the named entity's metadata into pmd: links, subclasses, inverses and inverse ids
        // are added by key, and on a shared key md's value wins over pmd's.
        MetaData md = this.getMetaMapItemByKey(entityName);
        // 把关联表的关联映射表link，合并到清单信息里面（主要解决多表联查相同字段问题）
        Map<String, Pair> links = md.getLinks();
        //获得清单的关联映射
        Map<String, Pair> plinks = pmd.getLinks();
        // Where both maps hold the same property name, md's link replaces pmd's.
        plinks.putAll(links);
        Map<String, SubClasses> sub;
        if (md.hasSubclasses()) {
            sub = md.getSubclasses();
        } else {
            // When md has no subclasses, an empty local map is used, so the copy loop below adds
            // nothing and md is left unchanged.
            sub = new LinkedHashMap<>();
        }
        Map<String, SubClasses> psub;
        if (pmd.hasSubclasses()) {
            psub = pmd.getSubclasses();
        } else {
            // pmd gets a map attached only when it has none, so subclass entries it already holds
            // are kept and added to.
            psub = new LinkedHashMap<>();
            pmd.setSubclasses(psub);
        }
        for (String key : sub.keySet()) {
            // Each subclass entry is passed through copy() before it is stored in pmd.
            psub.put(key, sub.get(key).copy());
        }
        Map<String, String> inv = md.getInverses();
        Map<String, String> pinv = pmd.getInverses();
        // Inverse values are plain entity names and are stored as they are.
        for (String key : inv.keySet()) {
            pinv.put(key, inv.get(key));
        }
        Map<String, Pair> invid;
        if (md.hasInverseIds()) {
            invid = md.getInverseid();
        } else {
            invid = new HashMap<>(0);
        }
        Map<String, Pair> pinvid;
        if (pmd.hasInverseIds()) {
            pinvid = pmd.getInverseid();
        } else {
            pinvid = new HashMap<>(invid.size());
            // pmd's new inverse-id map is sized to md's entry count and attached before the copy
            // loop fills it.
            pmd.setInverseid(pinvid);
        }
        for (String key : invid.keySet()) {
            // As with subclasses, each inverse-id pair is passed through copy() before it is
            // stored.
            pinvid.put(key, invid.get(key).copy());
        }
    }
}
