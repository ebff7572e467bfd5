/*
 * Reads, writes and deletes entity rows by looking up each entity name's MetaData through
 * MetaDataService and building SQL text from it. Queries and updates run through SqlAction, and
 * raw JDBC work goes through SessionPool sessions. Saves go from the public partialSave and
 * partialSaveWithSharding into the private recursive partialSave, which picks doInsert or doUpdate
 * for each row and then recurses into linked child entities, subclass tables and inverse
 * associations. Values are inlined as SQL literals by normalizeValue, whose output depends on the
 * DbType that DynamicDataSource reports at each call. Table-existence checks share one Caffeine
 * cache. Remote variants delegate to Feign clients resolved by service name.
 */
package com.af.v4.system.common.jpa.service;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Tuple;
import cn.hutool.core.util.StrUtil;

import com.af.v4.system.api.RemoteEntityService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.proxy.jpa.IConditionProxy;
import com.af.v4.system.common.core.proxy.jpa.IEntityServiceProxy;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.config.AfDataSourceConfig;
import com.af.v4.system.common.datasource.dialects.Dialect;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;
import com.af.v4.system.common.jpa.enums.IDTypeEnum;
import com.af.v4.system.common.jpa.enums.TableShardingStrategyEnum;
import com.af.v4.system.common.jpa.sensitive.SensitiveDataInterceptor;
import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.types.MetaData;
import com.af.v4.system.common.jpa.types.Pair;
import com.af.v4.system.common.jpa.types.SubClasses;
import com.af.v4.system.common.jpa.utils.Condition;
import com.af.v4.system.common.jpa.utils.QueryParams;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 实体服务
 */
@Primary
@Service
@Transactional(rollbackFor = Exception.class)
public class EntityService implements IEntityServiceProxy
{
    /**
     * Logs raw SQL in rawJdbcUpdate, table renames in partialSaveWithSharding, and unsupported
     * dialects in queryDatabaseForTable.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(EntityService.class);

    /**
     * Supplies the session whose doWork callback hands over a JDBC connection; rawJdbcUpdate and
     * sqlserverBulkInsert use it when SqlAction cannot give generated keys or bulk copy.
     */
    private final SessionPool sessionPool;

    /**
     * query returns matching rows as a JSONArray and exec returns an affected-row count; the first
     * argument is a label of the form EntityService@method.
     */
    private final SqlAction sqlAction;

    /**
     * Resolves a RemoteEntityService Feign client for a service name; every remote* method obtains
     * its client here on each call.
     */
    private final DynamicFeignClientFactory<RemoteEntityService> dynamicFeignClientFactory;

    /**
     * Receives whole row arrays when the current data source is clickhouse, so the metadata-driven
     * insert/update path is bypassed for that database.
     */
    private final ClickhouseService clickhouseService;

    /**
     * getMetaMapItemByKey maps an entity name to its MetaData (table, id column, columns, links,
     * associations); hasEntity treats any exception from it as an unknown entity.
     */
    private final MetaDataService metaDataService;

    /**
     * beforeSave is invoked per row before any SQL is built, so whatever it changes in the row is
     * what gets written.
     */
    private final SensitiveDataInterceptor sensitiveDataInterceptor;

    // 表存在性缓存
    private final Cache<@NonNull String, Boolean> tableTagCache;

    /**
     * 构造函数注入依赖
     */
    public EntityService(SessionPool sessionPool, 
                        SqlAction sqlAction, 
                        DynamicFeignClientFactory<RemoteEntityService> dynamicFeignClientFactory,
                        ClickhouseService clickhouseService, 
                        MetaDataService metaDataService,
                        SensitiveDataInterceptor sensitiveDataInterceptor)
    {
        // Dependencies come in through the constructor so Spring can inject them and the fields
        // can stay final.
        this.sessionPool = sessionPool;
        this.sqlAction = sqlAction;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        this.clickhouseService = clickhouseService;
        this.metaDataService = metaDataService;
        this.sensitiveDataInterceptor = sensitiveDataInterceptor;
        // 初始化表存在性缓存，最多缓存100个表名
        this.tableTagCache = Caffeine.newBuilder()
                .maximumSize(100)
                .build();
    }

    /**
     * 获取带分表策略的表名（根据当前日期格式化）
     * @param baseTableName 基础表名
     * @param shardingStrategy 分表策略（yyyy、yyyyMM 或 yyyyMMdd）
     * @return 带分表策略的表名
     */
    private String getTableNameWithSharding(String baseTableName, String shardingStrategy) {
        // 如果分表策略为空，返回原始表名
        if (StrUtil.isBlank(shardingStrategy)) {
            // A null or blank strategy leaves the name unchanged, so hasTable("t", "") behaves
            // like hasTable("t").
            return baseTableName;
        }
        
        // 使用分表策略枚举
        TableShardingStrategyEnum strategy = TableShardingStrategyEnum.fromFormat(shardingStrategy);
        
        // 如果是 NONE 策略，返回原始表名
        if (strategy == TableShardingStrategyEnum.NONE) {
            // A format that resolves to NONE also leaves the name unchanged.
            return baseTableName;
        }
        
        // 根据分表策略格式化日期
        String suffix = DateUtil.format(new Date(), strategy.getFormat());
        // The suffix comes from the current clock and the enum's own format, so with yyyyMM the
        // result is baseTableName plus "_" plus a six-digit year-month; calls made in different
        // periods address different tables.
        return baseTableName + "_" + suffix;
    }

    /**
     * 获取条件对象
     *
     * @return 条件对象
     */
    public static IConditionProxy getCondition()
    {
        // Static so callers can build a fresh condition without the service instance; each call
        // returns a new builder.
        return Condition.build();
    }

    /**
     * 检查实体存在
     *
     * @param entityName 实体编号
     * @return 存在结果
     */
    @Override
    public boolean hasEntity(String entityName)
    {
        // Existence is inferred from the metadata lookup: a successful lookup is true, and any
        // exception it throws is read as false.
        try {
            // 如果能获取到元数据，说明实体存在
            metaDataService.getMetaMapItemByKey(entityName);
            return true;
        } catch (Exception e) {
            // 获取元数据时抛出异常，说明实体不存在
            return false;
        }
    }

    /**
     * 检查表存在
     *
     * @param tableName 表名
     * @param shardingStrategy 分表策略（yyyy、yyyyMM 或 yyyyMMdd），为空则不处理分表
     * @return 存在结果
     */
    @Override
    public boolean hasTable(String tableName, String shardingStrategy)
    {
        // 如果表名为空，直接返回 false
        if (tableName == null || tableName.isBlank()) {
            // Blank names return false without touching cache or database. Past this guard the
            // name is sharded when a strategy is given, case-normalized for the dialect, and
            // looked up under the key dataSource + "." + name. The loader returns null for a
            // missing table and Caffeine stores no null mapping, so only existing tables are
            // cached (up to 100 entries) and a missing table is queried again on every call.
            return false;
        }
        
        // 如果分表策略不为空，则获取分表后的表名
        if (shardingStrategy != null)
            tableName = getTableNameWithSharding(tableName, shardingStrategy);
        
        // 规范化表名（根据数据库类型转换大小写）
        String normalizedTableName = normalizeTableName(tableName);
        
        // 按数据源缓存存在的表，不存在时每次查询数据库
        return Boolean.TRUE.equals(tableTagCache.get(DynamicDataSource.getDataSource() + "." + normalizedTableName,
                key -> queryDatabaseForTable(normalizedTableName) ? true : null));
    }

    /**
     * 检查表存在（不使用分表策略）
     *
     * @param tableName 表名
     * @return 存在结果
     */
    @Override
    public boolean hasTable(String tableName)
    {
        // A null strategy skips getTableNameWithSharding entirely.
        return hasTable(tableName, null);
    }

    /**
     * 根据ID获取实体
     *
     * @param columns    查询字段
     * @param entityName 实体名
     * @param id         主键
     * @return JSON实体数据
     */
    @Override
    public JSONObject getById(String columns, String entityName, Object id)
    {
        // Table and id column come from metadata; columns is inlined as given, while the id is
        // bound as the named parameter :id.
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);

        String sql = "SELECT " + columns + " FROM " + map.getTableName() + " WHERE " + map.getIdColName() + " = :id";
        JSONArray result = sqlAction.query("EntityService@getById", sql, new QueryParams.Builder().addParameter("id", id).build());
        // No match yields null rather than an empty object.
        if (result.isEmpty()) return null;
        // Only the first row is returned even if the id column matches several.
        return result.getJSONObject(0);
    }

    /**
     * 根据ID获取实体
     *
     * @param entityName 实体名
     * @param id         主键
     * @return JSON实体数据
     */
    @Override
    public JSONObject getById(String entityName, Object id)
    {
        // The id is converted with String.valueOf before binding, so a null id becomes the text
        // "null" and numeric ids are passed as strings.
        return getById("*", entityName, String.valueOf(id));
    }

    /**
     * 根据条件根据ID获取实体
     *
     * @param columns    查询字段
     * @param entityName 实体名
     * @param condition  持久化实体条件
     * @param order      排序方式
     * @return JSON数组
     */
    @Override
    public JSONArray getByCondition(String columns, String entityName, IConditionProxy condition, String order)
    {
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);
        // The WHERE text comes from condition.getValue() and the bound values from the same
        // condition's builder, so placeholders and parameters stay paired.
        String sql = "SELECT " + columns + " FROM " + map.getTableName() + " WHERE " + condition.getValue();
        if (order != null) {
            // order is appended verbatim, so it must be valid ORDER BY text for the target
            // database.
            sql += " ORDER BY " + order;
        }
        return sqlAction.query("EntityService@getByCondition", sql, condition.getQueryParamsBuilder().build());
    }

    /**
     * 根据条件根据ID获取实体
     *
     * @param columns    查询字段
     * @param entityName 实体名
     * @param condition  持久化实体条件
     * @return JSON实体数组
     */
    @Override
    public JSONArray getByCondition(String columns, String entityName, IConditionProxy condition)
    {
        // Convenience overload with no ordering.
        return getByCondition(columns, entityName, condition, null);
    }

    /**
     * 根据条件根据ID获取实体
     *
     * @param entityName 实体名
     * @param condition  持久化实体条件
     * @return JSON实体数组
     */
    @Override
    public JSONArray getByCondition(String entityName, IConditionProxy condition)
    {
        // Selects every column with no ordering.
        return getByCondition("*", entityName, condition, null);
    }

    /**
     * 根据条件根据ID获取实体
     *
     * @param entityName 实体名
     * @param condition  持久化实体条件
     * @param order      排序方式
     * @return JSON实体数组
     */
    @Override
    public JSONArray getByCondition(String entityName, IConditionProxy condition, String order)
    {
        return getByCondition("*", entityName, condition, order);
    }

    /**
     * 根据ID删除实体
     *
     * @param entityName 实体编号
     * @param id         主键
     */
    @Override
    public Integer delete(String entityName, Object id)
    {
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);

        // Deletes by primary key using a bound :id and returns exec's affected-row count, which is
        // 0 when no row matched.
        String sql = "DELETE FROM " + map.getTableName() + " WHERE " + map.getIdColName() + " = :id";
        return sqlAction.exec("EntityService@Delete", sql, new QueryParams.Builder().addParameter("id", id).build());
    }

    /**
     * 根据ID清单删除实体
     *
     * @param entityName 实体编号
     * @param ids        主键清单
     */
    @Override
    public Integer deleteAllByIds(String entityName, JSONArray ids)
    {
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);
        // CommonTools.union turns the id array into text that is placed inside IN (...); no
        // parameters are bound for this statement.
        String idStr = CommonTools.union(ids);
        String sql = "DELETE FROM " + map.getTableName() + " WHERE " + map.getIdColName() + " IN (" + idStr + " )";
        return sqlAction.exec("EntityService@deleteAllByIds", sql);
    }

    /**
     * 根据ID清单读取实体
     *
     * @param columns    查询字段
     * @param entityName 实体编号
     * @param ids        主键清单
     * @return /
     */
    @Override
    public JSONArray findAllByIds(String columns, String entityName, JSONArray ids)
    {
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);
        // The same union text is inlined here, and the query is run with an empty parameter set.
        String idStr = CommonTools.union(ids);
        String sql = "SELECT " + columns + " FROM " + map.getTableName() + " WHERE " + map.getIdColName() + " IN ("
                + idStr + " )";
        return sqlAction.query("EntityService@findAllByIds", sql, new QueryParams.Builder().build());
    }

    /**
     * 根据ID清单读取实体
     *
     * @param entityName 实体编号
     * @param ids        主键清单
     * @return /
     */
    @Override
    public JSONArray findAllByIds(String entityName, JSONArray ids)
    {
        return findAllByIds("*", entityName, ids);
    }

    /**
     * 根据实体获取实体数量
     *
     * @param entityName 实体编号
     * @return 数量
     */
    @Override
    public Long getCount(String entityName)
    {
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);

        // COUNT(0) is aliased count so that the result key can be read back below.
        String sql = "SELECT COUNT(0) count FROM " + map.getTableName();
        JSONArray result = sqlAction.query("EntityService@getCount", sql, new QueryParams.Builder().build());
        // An empty result yields 0L; otherwise the aliased column is read as a long.
        return !result.isEmpty() ? result.getJSONObject(0).getLong("count") : 0L;
    }

    /**
     * 根据实体获取所有实体
     *
     * @param columns    查询字段
     * @param entityName 实体编号
     * @return 实体列表
     */
    @Override
    public JSONArray findAll(String columns, String entityName)
    {
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);

        // Returns every row of the entity's table with the chosen columns; no paging is applied.
        String sql = "SELECT " + columns + " FROM " + map.getTableName();
        return sqlAction.query("EntityService@findAll", sql, new QueryParams.Builder().build());
    }

    /**
     * 根据实体获取所有实体
     *
     * @param entityName 实体编号
     * @return 实体列表
     */
    @Override
    public JSONArray findAll(String entityName)
    {
        // Shorthand for selecting every column.
        return findAll("*", entityName);
    }

    /**
     * 保存
     * <pre>
     * 以"关键字"构建查询条件：
     *    查询到一笔：isCover, true:覆盖，false:抛异常
     *    查询不到：新增
     *    查询到多笔：异常
     * </pre>
     *
     * @param entityName 实体编号
     * @param row        行
     * @param keyArray   关键字清单
     * @param isCover    should override, true: cover, false: new ServiceException
     * @return 实体JSON对象，包含实体ID
     */
    @Override
    public JSONObject saveByKey(String entityName, JSONObject row, JSONArray keyArray, Boolean isCover)
    {
        // 以关键字为条件做查询
        Condition condition = Condition.build();
        // Each key contributes an equality on the row's value; row.get throws JSONException when
        // the row lacks that key.
        int keyArrayLength = keyArray.length();
        for (int i = 0; i < keyArrayLength; i++)
        {
            String keyName = keyArray.getString(i);
            // eq is given the row's raw value for the key, so a JSON null in the row is passed as
            // JSONObject.NULL.
            condition = condition.eq(keyName, row.get(keyName));
            /* 如果是最后一个数据，则，不添加 AND */
            if (i < keyArrayLength - 1)
                condition.and();
        }
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);
        String idName = map.getIdColName();
        // Only the id column is fetched, since the match count and the id are all that the
        // branches below use.
        JSONArray entityDataList = getByCondition(idName, entityName, condition);
        int entityDataLength = entityDataList.length();
        // One match means an existing row; with isCover false the call fails with 400, and a null
        // isCover throws NullPointerException when unboxed here.
        if (entityDataLength == 1)
        {
            // 检查是否要覆盖实体
            if (!isCover) throw new ServiceException("实体[" + entityName + "]对应的数据已存在", 400);
            // Copying the found id into the row makes partialSave take its update path for that
            // record.
            JSONObject entityData = entityDataList.getJSONObject(0);
            row.put(idName, entityData.get(idName));
        }
        else if (entityDataLength > 1)
        {
            // Several matches mean the key does not identify one row, so nothing is written and
            // the actual count is reported.
            throw new ServiceException(
                    "实体[" + entityName + "]对应的数据条数有误，预期：" + 1 + "，实际：" + entityDataLength, 400);
        }
        else
        {
            // 移除ID确保做新增操作
            row.remove(idName);
        }

        // Returns an object holding just the id column, as produced by the single-row partialSave.
        return partialSave(entityName, row);
    }

    /**
     * 保存
     * <pre>
     * 以"关键字"构建查询条件：
     *    查询到一笔：覆盖
     *    查询不到：新增
     *    查询到多笔：异常
     * </pre>
     *
     * @param entityName 实体编号
     * @param row        行
     * @param keyArray   关键字清单
     * @return 实体JSON对象，包含实体ID
     */
    @Override
    public JSONObject saveByKey(String entityName, JSONObject row, JSONArray keyArray)
    {
        // Defaults to overwriting an existing match.
        return saveByKey(entityName, row, keyArray, true);
    }

    /**
     * 保存数组列表到某个表
     * <pre>
     * 先全部删除，在全部插入
     * </pre>
     *
     * @param entityName  实体名称
     * @param rowArray    数组列表
     * @param foreignName 外键名
     * @param foreignId   外键ID
     * @return 保存结果
     */
    @Override
    public JSONArray overrideSave(String entityName, JSONArray rowArray, String foreignName, Object foreignId)
    {
        // 1. 按外键删除原有数据
        sqlAction.exec("EntityService@doDelete", "DELETE FROM " + metaDataService.getMetaMapItemByKey(entityName).getTableName()
                + " WHERE " + foreignName + " = :foreignId", new QueryParams.Builder().addParameter("foreignId", foreignId).build());
        // 2. 插入数组更新到数据库
        return partialSave(entityName, rowArray);
    }

    /**
     * getTablePrimaryKey
     *
     * @param entityName 实体编号
     * @return 主键
     */
    @Override
    public String getTablePrimaryKey(String entityName)
    {
        // Returns the id column name from metadata; an unknown entity propagates the lookup's
        // exception.
        return metaDataService.getMetaMapItemByKey(entityName).getIdColName();
    }

    /**
     * 局部保存实体
     *
     * <pre>
     *    1、保存，可以为单表保存，多表关联保存
     *    2、对于实体对象Map:
     *        key 可以为列表字段名，属性名
     *    3、规则：
     *        有ID，则覆盖。无ID则新增
     * </pre>
     *
     * @param entityName 实体编号
     * @param row        行
     * @return 实体JSON对象，包含实体ID
     */
    @Override
    public JSONObject partialSave(String entityName, JSONObject row)
    {
        // Wraps the row in a one-element array and returns its first result, which holds only the
        // id column; on clickhouse the array form returns an empty array, so getJSONObject(0)
        // throws JSONException.
        return partialSave(entityName, new JSONArray().put(row)).getJSONObject(0);
    }

    /**
     * 局部保存列表实体
     *
     * <pre>
     *    1、保存，可以为单表保存，多表关联保存
     *    2、对于实体对象Map:
     *        key 可以为列表字段名，属性名
     *    3、规则：
     *        有ID，则覆盖。无ID则新增
     * </pre>
     *
     * @param entityName 实体编号
     * @param rowArray   行
     * @return 实体对象，包含实体ID
     */
    @SuppressWarnings("unchecked")
    @Override
    public JSONArray partialSave(String entityName, JSONArray rowArray)
    {
        JSONArray result;
        // The DbType is read once here and decides between the ClickHouse hand-off and the SQL
        // path for the whole batch.
        DbType dbType = DynamicDataSource.getDbType();

        // 将 Clickhouse 插入操作独立出来
        if (dbType == DbType.clickhouse)
        {
            result = new JSONArray();
            // ClickHouse rows are passed through as is, and no ids are returned.
            clickhouseService.save(entityName, rowArray);
        }
        else
        {
            MetaData md;
            // 处理实体继承(lift)
            if (MetaDataService.getEntityLiftMap().containsKey(entityName)) {
                // For a lifted entity the metadata starts from the parent entity's copy() and is
                // then adjusted for entityName by enchanceMetaData.
                String pEntityName = MetaDataService.getEntityLiftValueByKey(entityName);
                md = metaDataService.getMetaMapItemByKey(pEntityName).copy();
                metaDataService.enchanceMetaData(md, entityName);
            } else {
                // A plain entity uses its metadata as returned by the lookup.
                md = metaDataService.getMetaMapItemByKey(entityName);
            }
            // Top-level rows have no parent id or parent name, and isAlwaysSave is false, so each
            // row is inserted or updated according to its own id.
            List<Serializable> ids = partialSave(rowArray, md, null, null, false);
            // Builds one object per saved row, in input order, mapping the id column to the id as
            // a string.
            result = new JSONArray(ids.size());
            ids.forEach(item -> {
                JSONObject obj = new JSONObject();
                obj.put(md.getIdColName(), item.toString());
                result.put(obj);
            });

        }

        return result;
    }

    /**
     * 部分保存对象
     *
     * @param row        对象
     * @param md         元数据
     * @param idValue    传入的ID值
     * @param pEntityName 上层实体名
     */
    private void partialSave(JSONObject row, MetaData md, Object idValue, String pEntityName) {
        // Single-row adapter used by doSave and handleInverses; the generated ids are not returned
        // but are written into the row itself.
        JSONArray array = new JSONArray(1);
        array.put(row);
        // Nested saves pass isAlwaysSave false, so children follow the insert-or-update rule by
        // their own id.
        partialSave(array, md, idValue, pEntityName, false);
    }

    /**
     * 局部保存列表实体
     *
     * <pre>
     *    1、保存，可以为单表保存，多表关联保存
     *    2、对于实体对象Map:
     *        key 可以为列表字段名，属性名
     *    3、规则：
     *        有ID，则覆盖。无ID则新增
     * </pre>
     *
     * @param rowArray   行
     * @param md         实体元数据
     * @param pIdValue    传入的ID值
     * @param pEntityName 上层实体名
     * @param isAlwaysSave 是否总是保存
     * @return 保存结果
     */
    @SuppressWarnings("unchecked")
    private List<Serializable> partialSave(JSONArray rowArray, MetaData md, Object pIdValue,
                                           String pEntityName, Boolean isAlwaysSave)
    {
        // Ids are collected in the same order as rowArray.
        List<Serializable> result = new ArrayList<>(rowArray.length());

        // 保存对象属性
        String entityName = md.getEntityName();

        rowArray.forEach(item -> {
            // Every element must be a JSONObject; any other element fails with ClassCastException.
            JSONObject row = (JSONObject)item;

            Object idValue = null;
            String idName = md.getIdColName();
            ColumnTypeEnum idType = md.getIdType();
            if (row.has(idName)) {
                // The id is taken only when the key exists; an absent key leaves idValue null.
                idValue = row.get(idName);
            }

            // 保存前敏感数据处理
            if (sensitiveDataInterceptor != null) {
                // Runs before any SQL is built, so the values it rewrites are the ones normalized
                // into the statement.
                sensitiveDataInterceptor.beforeSave(entityName, row, md);
            }

            // 执行保存操作
            Map<String, Pair> columns = md.getColumns();
            // links maps attribute names to child-entity references used after the row itself is
            // written.
            Map<String, Pair> links = md.getLinks();

            int affectedRows;
            boolean isInsert = false;
            // isAlwaysSave forces an insert even when the row carries an id; otherwise an absent
            // or JSON-null id means insert.
            if (isAlwaysSave || (idValue == null || idValue == JSONObject.NULL))
            {
                affectedRows = doInsert(row, md, pIdValue, pEntityName, idName, idType, columns, isAlwaysSave);
            }
            else {
                // 非手工指定主键时直接更新
                if (md.getIdGenerator() != IDTypeEnum.ID_ASSIGNED)
                {
                    // For generated ids, a supplied id is taken as an existing row, so it is
                    // updated without checking first.
                    affectedRows = doUpdate(row, md, pIdValue, pEntityName, idValue, idType, columns);
                }
                else {
                    // 确认是否存在行记录
                    if (hasRow(md.getTableName(), md.getIdColName(), idValue, idType))
                    {
                        // Assigned ids need a lookup, because the caller always supplies the id
                        // and its presence says nothing about whether the row exists.
                        affectedRows = doUpdate(row, md, pIdValue, pEntityName, idValue, idType, columns);
                    }
                    else
                    {
                        // No existing row: insert with the caller's id and flag that this id came
                        // from an insert.
                        affectedRows = doInsert(row, md, pIdValue, pEntityName, idName, idType, columns);
                        isInsert = true;
                    }
                }
            }
            // Zero rows covers a missed WHERE, including a stale version in doUpdate; the -1 that
            // doUpdate returns for an id-only row passes this check.
            if (affectedRows == 0)
            {
                throw new ServiceException("修改数据失败，返回的影响行数为:0", 400);
            }
            // Read after the insert or update, because doInsert writes generated ids (GUID,
            // sequence, auto, foreign) back into the row.
            idValue = row.get(idName);
            if (isInsert) {
                // The id is already captured in idValue, so removing it from the row does not
                // affect the link saves below.
                row.remove(idName);
            }
            Iterator<String> itr = row.keys();
            while (itr.hasNext())
            {   // 处理子实体属性
                // Only keys declared in the metadata's links are handled here; plain columns were
                // already written above.
                String attr = itr.next();
                // 处理的数据包括:链接属性、非空且存在
                // 处理逻辑，列名:进行删除操作。属性名:进行插入操作
                if (links.containsKey(attr) && row.has(attr))
                {
                    // 调用子保存函数，保存子实体
                    String col = links.get(attr).col;
                    // The link's col value is used as the entity name for the child metadata
                    // lookup.
                    MetaData cmd = metaDataService.getMetaMapItemByKey(col);
                    // The current entity's name is passed as the parent name so the child's
                    // associations can fill its foreign key with idValue.
                    String cEntityName = md.getEntityName();
                    // 空对象时进行删除，非空对象进行保存
                    // 注意，isNull是对 json null 值进行判断，JSONObject.NULL是其静态对象的值
                    if (row.isNull(attr))
                    {
                        // 列删除操作
                        if (col.equals(attr))
                        {
                            // A JSON null on a link whose col equals the attribute name deletes by
                            // this row's id, calling delete with the child table name as its first
                            // argument.
                            delete(cmd.getTableName(), idValue);
                        }
                    }
                    // 保存子对象
                    else
                    {
                        // A non-null value is saved as one or more child rows carrying this row's
                        // id.
                        doSave(row, idValue, attr, cmd, cEntityName);
                    }
                }
            }

            // Ids may be strings or numbers depending on the generator, so they are kept as
            // Serializable.
            result.add((Serializable)idValue);
        });

        return result;
    }

    /**
     * 子实体对象保存
     *
     * @param row         行
     * @param idValue     ID值
     * @param attr        属性名
     * @param cmd         子实体对象元数据
     * @param pEntityName 父类实体名
     */
    private void doSave(JSONObject row, Object idValue, String attr, MetaData cmd, String pEntityName)
    {
        // An array saves each element as its own child row; any other value is cast to JSONObject,
        // so a scalar fails with ClassCastException.
        Object obj = row.get(attr);
        if (obj instanceof JSONArray) {
            JSONArray rows = row.getJSONArray(attr);
            for (int i = 0; i<rows.length(); i++) {
                // Each child gets the same parent id and parent name, so all of them link to this
                // row.
                partialSave(rows.getJSONObject(i), cmd, idValue, pEntityName);
            }
        }
        else
        {
            partialSave((JSONObject)obj, cmd, idValue, pEntityName);
        }
    }

    /**
     * 判断记录是否存在
     *
     * @param tableName 表名
     * @param idColName 主键列名
     * @param idValue    主键ID
     * @param idType    主键类型
     * @return 存在结果
     */
    private boolean hasRow(String tableName, String idColName, Object idValue, ColumnTypeEnum idType) {
        // The id is inlined by normalizeValue, so a string id ab'c becomes 'ab''c' in the WHERE
        // clause.
        String sql = "select 1 from " + tableName + " where " + idColName + "=" + normalizeValue(idValue, idType);
        JSONArray result = sqlAction.query("EntityService@hasRow", sql, new QueryParams.Builder().build());
        // Any returned row counts as existing.
        return !result.isEmpty();
    }

    /**
     * 先更新到表
     *
     * @param row        行
     * @param md         原始实体及其附加元数据
     * @param idValue     上层实体传入的 ID 值
     * @param pEntityName 上层实体名称
     * @param vIdValue    当前行主键值
     * @param idType      主键类型
     * @param columns    常用列
     * @return 影响行数
     */
    private int doUpdate(JSONObject row, MetaData md, Object idValue, String pEntityName,
                          Object vIdValue, ColumnTypeEnum idType, Map<String, Pair> columns)
    {
        // 如果仅有一个字段，则是主键ID，不用更新
        if (row.keySet().size() == 1)
        {
            // A row with a single key is treated as carrying only the id; nothing is executed, and
            // -1 is returned so partialSave's zero check does not fire.
            return -1;
        }
        // The incoming version value is the one the database row must still hold for the update to
        // match.
        Object verValue = null;
        String verName = md.getVerName();
        if (verName != null)
            if (row.has(verName)) verValue = row.get(verName);
        StringBuilder sb = new StringBuilder();
        Pair pair;
        // Holds the parent foreign-key column so that the column loop below does not set it a
        // second time.
        String foreignkey = null;

        // 父类关联
        if (pEntityName != null)
        {
            Map<String, Pair> associations = md.getAssociations();
            // 存在关联，更新外键字段
            if (associations != null && associations.containsKey(pEntityName)) {
                // When the parent entity is among the associations, its foreign key is set to the
                // parent id passed down.
                pair = associations.get(pEntityName);
                foreignkey = pair.col;
                // The association's column type decides how the parent id is quoted.
                sb.append(" ").append(foreignkey).append("=").append(normalizeValue(idValue, pair.type)).append(", ");
            }
        }
        if (verName != null) {
            ColumnTypeEnum verType = md.getVerType();
            // The version column is advanced, for example a row carrying ver 3 writes ver=4, or
            // the current time for a time-typed version.
            sb.append(" ").append(verName).append("=").append(normalizeVer(verValue, verType)).append(", ");
        }
        // Only attributes mapped in columns are written; links and unknown keys are skipped here.
        Iterator<String> itr = row.keys();
        while (itr.hasNext()) {
            String attr = itr.next();
            if (columns.containsKey(attr)){
                // 排除自引用、父引用、版本列, 不处理
                if(attr.equals(foreignkey) || attr.equals(verName)) {
                    // The foreign key and the version were already added above and are skipped
                    // here to avoid duplicate SET entries.
                    continue;
                }
                pair = columns.get(attr);
                // A JSON null becomes SQL null; other values are quoted by type.
                sb.append(" ").append(pair.col).append("=")
                        .append(row.isNull(attr) ? "null, " : normalizeValue(row.get(attr), pair.type) + ", ");
            }
        }

        Integer affectedRow = null;
        // sb stays empty when the row carries no mapped columns, no parent association and no
        // version; then no main UPDATE is issued.
        if (!sb.isEmpty())
        {
            // Drops the trailing ", " left by the last appended assignment.
            sb.delete(sb.length() - 2, sb.length());
            // SET is prefixed here because each assignment was built with a leading space.
            sb.insert(0, "UPDATE " + md.getTableName() + " SET");
            // The current row's own id, not the parent id, selects the row to update.
            sb.append(" WHERE ").append(md.getIdColName()).append(" = ").append(normalizeValue(vIdValue, idType));
            // 版本号校验
            if (md.getVerName() != null)
            {
                ColumnTypeEnum verType = md.getVerType();
                // Optimistic check against the old value: ver 3 gives SET ver=4 … WHERE id=… AND
                // ver=3, so a concurrent change leaves 0 rows; a row without the version key
                // compares with = null, which matches no row.
                sb.append(" AND ").append(md.getVerColName()).append(" = ").append(normalizeValue(verValue, verType));
            }
            affectedRow = sqlAction.exec("EntityService@doUpdate", sb.toString());
        }

        // With subclasses, the discriminator column in the row picks which subclass table also
        // receives an update.
        if (md.hasSubclasses())
        {
            Map<String,SubClasses> subclasses = md.getSubclasses();
            for(String sentity: subclasses.keySet()) {
                SubClasses p = subclasses.get(sentity);
                // A missing or null discriminator stops the whole subclass loop.
                if(row.isNull(p.col())) {
                    break;
                }
                String dv = row.getString(p.col());
                // p.type() is a comma-separated list, so type "A,B" matches a discriminator value
                // of B.
                if (StrUtil.split(p.type(), ',').contains(dv)) {
                    StringBuilder buf = new StringBuilder();
                    // The subclass table shares the parent's id value.
                    MetaData smd = metaDataService.getMetaMapItemByKey(sentity);
                    String keyAttr = smd.getIdColName();
                    Map<String, Pair> attrs = smd.getColumns();
                    // Subclass columns present in the row are written, except the subclass id
                    // column.
                    for(String attr: attrs.keySet()) {
                        if (attr.equals(keyAttr)) {
                            continue;
                        }
                        if (!row.has(attr)) {
                            continue;
                        }
                        Pair a = attrs.get(attr);
                        // A JSON null is passed as Java null so it becomes SQL null.
                        buf.append(a.col).append("=").append(normalizeValue(row.isNull(attr) ? null : row.get(attr), a.type)).append(", ");
                    }
                    if (!buf.isEmpty()) {
                        buf.delete(buf.length() - 2, buf.length());
                        buf.insert(0, "UPDATE " + smd.getTableName() + " SET ");
                        buf.append(" WHERE ").append(smd.getIdColName()).append(" = ").append(normalizeValue(vIdValue, idType));
                        // Runs with the same id as the main update; its affected count is not
                        // checked.
                        sqlAction.exec("EntityService@doUpdate-child", buf.toString());
                    }
                    if (affectedRow == null) {
                        // When only the subclass table changed, the result is set to 1 so
                        // partialSave does not report failure.
                        affectedRow = 1;
                    }
                    Map<String, Pair> links = smd.getLinks();
                    Map<String, Pair> pLinks = md.getLinks();
                    // 迭代设置子实体属性
                    // 排除父引用属性，防止找不到引用实体
                    Iterator<String> itrLink = row.keys();
                    while (itrLink.hasNext()) {
                        String attr = itrLink.next();
                        // 排除继承自父实体的链接属性，防止找不到实体元数据
                        // 子实体找不到父实体的链接属性
                        // 只保存自身链接属性
                        if (!pLinks.containsKey(attr) && links.containsKey(attr)) {
                            if (row.has(attr)){
                                String col = links.get(attr).col;
                                MetaData cmd = metaDataService.getMetaMapItemByKey(col);
                                String cEntityName = smd.getEntityName();
                                if(row.isNull(attr)) {
                                    if(col.equals(attr)) {
                                        // A JSON null on such a link deletes by the current row's
                                        // id.
                                        delete(cmd.getTableName(), vIdValue);
                                    }
                                }
                                else {
                                    // The subclass entity name is passed as the parent name for
                                    // the child rows.
                                    doSave(row, vIdValue, attr, cmd, cEntityName);
                                }
                            }
                        }
                    }
                    // Only the first matching subclass is processed.
                    break;
                }
            }
        }
        else if (sb.isEmpty())
        {
            // Without subclasses an empty SET means the row held nothing this entity can store,
            // which is rejected with 400.
            throw new ServiceException("传入的实体内容无效：" + row + "，相关实体名：" + md.getTableName(), 400);
        }
        // 处理嵌套关联属性
        handleInverses(row, md);

        // A subclass entity that found no matching type leaves affectedRow null, so 0 is returned
        // and partialSave raises its error.
        return affectedRow == null ? 0 : affectedRow;
    }

    /**
     * 处理嵌套关联属性
     * @param row 行
     * @param md 元数据
     */
    private void handleInverses(JSONObject row, MetaData md)
    {
        // inverses maps an attribute name to the entity name of the nested object stored under it.
        Map<String, String> inverses = md.getInverses();
        // 处理嵌套关联属性
        for(String inverse: inverses.keySet()) {
            // isNull is true for both missing keys and JSON null, so absent inverse attributes are
            // skipped.
            if(row.isNull(inverse)){
                continue;
            }
            Object arow = row.get(inverse);
            // Only object values are saved as separate entities with no parent link; scalar values
            // are written as a column by doInsert.
            if (arow instanceof JSONObject) {
                MetaData amd = metaDataService.getMetaMapItemByKey(inverses.get(inverse));
                partialSave((JSONObject) arow, amd, null, null);
            }
        }
    }

    /**
     * 新增写入表数据
     *
     * @param row         行
     * @param md         实体元数据
     * @param idValue     上层实体传入的 ID
     * @param pEntityName 上层实体名
     * @param idName     主键名称
     * @param idType     主键类型
     * @param columns   列
     * @param isAlwaysSave 是否总是保存
     * @return 影响行数
     */
    private int doInsert(JSONObject row, MetaData md, Object idValue, String pEntityName, String idName, ColumnTypeEnum idType, Map<String, Pair> columns, Boolean isAlwaysSave)
    {
        // The version value sent by the caller becomes the base for the initial version in
        // normalizeVer.
        Object verValue = null;
        String verName = md.getVerName();
        if (verName != null)
            if (row.has(verName)) verValue = row.get(verName);

        // 获取ID列
        String idColName = md.getIdColName();
        StringBuilder sbCols = new StringBuilder();
        StringBuilder sbValues = new StringBuilder();
        Pair pair;
        String foreignkey = null;

        // 父类关联
        if (pEntityName != null) {
            // Associations let a child row take the parent id as its foreign key.
            Map<String, Pair> associations = md.getAssociations();
            if (null != associations) {
                for (String ass : associations.keySet()) {
                    // 判断 pEntityName 属于父实体链或实体相同，进行插入外键操作
                    // 拥有相同父实体的多个从实体,公用一个关联属性
                    if (ass.equals(pEntityName) || hasParent(ass, pEntityName)) {
                        pair = associations.get(ass);
                        foreignkey = pair.col;
                        // 避免相同级父关联的重复插入逻辑
                        if (sbCols.indexOf(foreignkey + ",") == -1) {
                            sbCols.append(foreignkey).append(", ");
                            sbValues.append(normalizeValue(idValue, pair.type)).append(", ");
                        }
                    }
                }
            }
        }

        if (verName != null)
        {
            sbCols.append(verName).append(", ");
            ColumnTypeEnum verType = md.getVerType();
            // The initial version is 1 when the row carries none, or one more than the value it
            // carries.
            sbValues.append(normalizeVer(verValue, verType)).append(", ");
        }

        Iterator<String> itr = row.keys();
        // column 的属性遍历插入
        while (itr.hasNext())
        {
            String attr = itr.next();

            // isAlwaysSave 时同时写入主键列
            boolean isSaveIdColumn = isAlwaysSave && idColName.equals(attr);
            // 排除自引用、父引用、版本列, 不处理
            boolean isSaveNormalColumn = columns.containsKey(attr) && !attr.equals(foreignkey) && !attr.equals(verName);

            if (isSaveIdColumn || isSaveNormalColumn)
            {
                String colName, colValue;
                if (isSaveNormalColumn)
                {
                    pair = columns.get(attr);
                    colName = pair.col;
                    // colValue is computed even for JSON null, but the null check when appending
                    // replaces it with SQL null.
                    colValue = normalizeValue(row.get(attr), pair.type);
                }
                else
                {
                    colName = idColName;
                    // In the id branch the value is quoted using the id type rather than a column
                    // pair.
                    colValue = normalizeValue(row.get(attr), idType);
                }

                // 拼接 sql col
                sbCols.append(colName).append(", ");
                // 拼接 sql values
                sbValues.append(row.isNull(attr) ? "null, " : colValue + ", ");
            }
        }

        // 按主键生成策略处理主键列
        IDTypeEnum idTypeEnum = md.getIdGenerator();
        // The id generator decides whether and how the id column is added; ID_AUTO falls to
        // default and leaves the id to the database.
        switch (idTypeEnum)
        {
            case ID_GUID -> {
                sbCols.append(idColName).append(", ");
                // A random UUID with dashes removed (32 hex characters) is quoted and written back
                // so the caller sees the new id.
                String guid = UUID.randomUUID().toString().replace("-", "");
                sbValues.append("'").append(guid).append("', ");
                row.put(idName, guid);
            }
            case ID_SEQ -> {
                sbCols.append(idColName).append(", ");
                // The sequence value is fetched before the insert and inlined unquoted.
                String newId = getNextSeqId(md.getSequence());
                sbValues.append(newId).append(", ");
                row.put(idName, newId);
            }
            case ID_ASSIGNED -> {
                sbCols.append(idColName).append(", ");
                // Uses the caller's id; row.get throws JSONException if the row has none.
                sbValues.append(normalizeValue(row.get(idName), idType)).append(", ");
            }
            // 使用上层实体传入的 ID 作为主键
            case ID_FOREIGNER -> {
                sbCols.append(idColName).append(", ");
                sbValues.append(normalizeValue(idValue, idType)).append(", ");
                // The parent id doubles as this row's id, which suits one-to-one children.
                row.put(idName, idValue);
            }
            default -> {}
        }

        // 处理嵌套关联属性
        if (md.hasInverses()) {
            Map<String, String> inverses = md.getInverses();
            Map<String, Pair> inversesid = md.getInverseid();
            for (String inverse : inverses.keySet()) {
                if (row.isNull(inverse)) {
                    // 不处理数据库NULL值
                    continue;
                }
                Object arow = row.get(inverse);
                // For an object value the column is named after the inverse attribute itself, and
                // the value is the nested object's pair.col field.
                if (arow instanceof JSONObject json) {
                    // 非数据库NULL插入
                    sbCols.append(inverse).append(", ");
                    pair = inversesid.get(inverse);
                    arow = json.get(pair.col);
                    sbValues.append(normalizeValue(arow, pair.type)).append(", ");
                }
                else {
                    // For a scalar value the inverse-id column pair.col receives the value
                    // directly.
                    pair = inversesid.get(inverse);
                    sbCols.append(pair.col).append(", ");
                    sbValues.append(normalizeValue(arow, pair.type)).append(", ");
                }
            }
        }
        if (!sbCols.isEmpty())
        {
            // Trims the trailing ", ", so cols "a, b, " and values "1, 'x', " become INSERT INTO t
            // (a, b) VALUES (1, 'x').
            sbCols.delete(sbCols.length() - 2, sbCols.length());
            sbCols.insert(0, "INSERT INTO " + md.getTableName() + " (");
            sbValues.delete(sbValues.length() - 2, sbValues.length());
            sbCols.append(") VALUES (");
            sbCols.append(sbValues);
            sbCols.append(")");
        }
        else
        {
            // No columns at all means nothing could be inserted, which is rejected with 400.
            throw new ServiceException("传入的实体内容无效：" + row + "，相关实体名：" + md.getTableName(), 400);
        }

        int affectedRows;
        if (idTypeEnum == IDTypeEnum.ID_AUTO)
        {
            Tuple tuple;
            try
            {
                // Auto-increment ids need the JDBC generated-keys API, which SqlAction.exec does
                // not expose here.
                tuple = rawJdbcUpdate(sbCols.toString());
            }
            catch (Exception e)
            {
                // Checked exceptions are wrapped so the transactional rollback still applies.
                throw new RuntimeException(e);
            }
            // set ID
            row.put(idName, tuple.get(1).toString());
            affectedRows = tuple.get(0);
        }
        else
        {
            // Other generators already placed the id in the SQL, so the plain affected count is
            // enough.
            affectedRows = sqlAction.exec("EntityService@doInsert", sbCols.toString());
        }

        if (md.hasSubclasses()) {
            Map<String, SubClasses> subclasses = md.getSubclasses();
            for(String sentity: subclasses.keySet()) {
                SubClasses p = subclasses.get(sentity);
                // As in doUpdate, a null discriminator ends the subclass loop.
                if(row.isNull(p.col())) {
                    break;
                }
                String dv = row.getString(p.col());
                if (StrUtil.split(p.type(), ',').contains(dv)) {
                    StringBuilder fields = new StringBuilder();
                    StringBuilder vals = new StringBuilder();
                    MetaData smd = metaDataService.getMetaMapItemByKey(sentity);
                    String keyCol = smd.getIdColName();
                    fields.append(keyCol).append(", ");
                    vals.append(normalizeValue(row.get(idName), idType)).append(", ");
                    Map<String,Pair> attrs = smd.getColumns();
                    for(String attr: attrs.keySet()) {
                        if(!row.has(attr)) {
                            continue;
                        }
                        Pair a = attrs.get(attr);
                        // 过滤继承自父类的列
                        // 或父类的属性
                        if(a.col.equals(foreignkey)) {
                            continue;
                        }
                        fields.append(a.col).append(", ");
                        vals.append(normalizeValue(row.isNull(attr) ? null : row.get(attr), a.type)).append(", ");
                    }
                    if (smd.hasInverseIds()) {
                        Map<String, Pair> lookup = smd.getInverseid();
                        for (String property : lookup.keySet()) {
                            // Inverse ids are added from a nested object's pair.col field when it
                            // is present, or from a scalar value directly.
                            if (row.has(property) && !row.isNull(property)) {
                                Object obj = row.get(property);
                                pair = lookup.get(property);
                                if (obj instanceof JSONObject record) {
                                    if (record.has(pair.col) && !record.isNull(pair.col)) {
                                        fields.append(pair.col).append(", ");
                                        vals.append(normalizeValue(record.get(pair.col), pair.type)).append(", ");
                                    }
                                } else {
                                    fields.append(pair.col).append(", ");
                                    vals.append(normalizeValue(row.get(property), pair.type)).append(", ");
                                }
                            }
                        }
                    }
                    Map<String, Pair> associations = md.getAssociations();
                    if (null != associations) {
                        for (String ass : associations.keySet()) {
                            pair = associations.get(ass);
                            foreignkey = pair.col;
                            // The parent id is added only when the subclass table has that column,
                            // a parent id exists, and the column is not already listed.
                            if (attrs.containsKey(foreignkey) && idValue != null && fields.indexOf(foreignkey+", ") == -1) {
                                fields.append(foreignkey).append(", ");
                                vals.append(normalizeValue(idValue, pair.type)).append(", ");
                            }
                        }
                    }
                    fields.delete(fields.length() - 2, fields.length());
                    vals.delete(vals.length() - 2, vals.length());
                    fields.insert(0, "INSERT INTO " + smd.getTableName() + " (");
                    fields.append(") VALUES (");
                    fields.append(vals);
                    fields.append(")");
                    // The subclass insert's affected count is not checked.
                    sqlAction.exec("EntityService@doInsert-child", fields.toString());
                    // 迭代设置子实体属性
                    // 排除父引用属性，防止找不到引用实体
                    Map<String, Pair> links = smd.getLinks();
                    Map<String, Pair> pLinks = md.getLinks();
                    Iterator<String> itrLink = row.keys();
                    while (itrLink.hasNext()) {
                        String attr = itrLink.next();
                        // 排除继承自父实体的链接属性，防止找不到实体元数据
                        // 子实体找不到父实体的链接属性
                        // 只保存自身链接属性
                        if (!pLinks.containsKey(attr) && links.containsKey(attr)) {
                            if (row.has(attr)){
                                String col = links.get(attr).col;
                                MetaData cmd = metaDataService.getMetaMapItemByKey(col);
                                String cEntityName = smd.getEntityName();
                                if (row.isNull(attr)) {
                                    if (col.equals(attr)) {
                                        // A JSON null link deletes by the new row's id.
                                        delete(cmd.getTableName(), row.get(idName));
                                    }
                                }
                                else {
                                    // Children of the subclass receive the new row's id as their
                                    // parent id.
                                    doSave(row, row.get(idName), attr, cmd, cEntityName);
                                }
                            }
                        }
                    }
                    // As in doUpdate, only the first matching subclass is inserted.
                    break;
                }
            }
        }

        // Inverse objects are saved after the main insert, with no parent link.
        handleInverses(row, md);

        return affectedRows;
    }

    /**
     * 写入一个新行
     *
     * @param row         行
     * @param md         实体元数据
     * @param idValue     上层实体传入的 ID
     * @param pEntityName 上层实体名
     * @param idName     主键名称
     * @param idType     主键类型
     * @param columns   列
     * @return 影响行数
     */
    private int doInsert(JSONObject row, MetaData md, Object idValue, String pEntityName, String idName, ColumnTypeEnum idType, Map<String, Pair> columns)
    {
        // Default overload used by the assigned-id insert path, without the isAlwaysSave id copy.
        return doInsert(row, md, idValue, pEntityName, idName, idType, columns, false);
    }

    /**
     * 含父实体
     *
     * @param entity 实体名
     * @param pEntityName 上层实体名
     * @return 结果
     */
    private boolean hasParent(String entity, String pEntityName)
    {
        // Null arguments cannot form a chain.
        if (entity == null || pEntityName == null) return false;
        Map<String, String> entityLiftMap = MetaDataService.getEntityLiftMap();
        // Records visited entities so that a cycle in the lift map ends the walk instead of
        // looping forever.
        Set<String> visitedEntities = new HashSet<>();
        // 统一向上追溯
        while (entityLiftMap.containsKey(entity)) {
            // 检查循环引用
            if (!visitedEntities.add(entity)) {
                // 发现循环引用，直接返回false
                return false;
            }
            // Walks upward one level at a time: with C→B and B→A, hasParent(C, A) is true on the
            // second step; entity equal to pEntityName is not checked here.
            String pEntity = entityLiftMap.get(entity);
            if (pEntity.equals(pEntityName)) {
                return true;
            }
            entity = pEntity;
        }
        return false;
    }

    /**
     * 原生 JDBC 执行插入，并获取自增主键
     *
     * @param sql sql
     * @return 执行结果（影响行数, 新主键）
     */
    private Tuple rawJdbcUpdate(String sql)
    {
        // A holder lets the doWork lambda hand its result back out.
        AtomicReference<Tuple> tuple = new AtomicReference<>();
        sessionPool.getSession().doWork(connection ->
        {
            // The SQL is logged in full before execution.
            LOGGER.info("执行原生SQL：{\n" + sql + "\n}", sql);
            // RETURN_GENERATED_KEYS asks the driver to expose the auto-increment value.
            try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
            {
                // 执行更新操作
                int affectedRows = statement.executeUpdate();
                // 检查是否有行被插入
                if (affectedRows != 0)
                {
                    // 获取新插入的主键
                    ResultSet rs = statement.getGeneratedKeys();
                    if (rs.next())
                    {
                        // The first generated column is read as a long and then turned into a
                        // string, so a non-numeric key fails here.
                        String idValue = String.valueOf(rs.getLong(1));
                        tuple.set(new Tuple(affectedRows, idValue));
                    }
                    else
                    {
                        // An insert that reports rows but no key is treated as an error.
                        throw new RuntimeException("得到插入记录id失败。");
                    }
                }
            }
        });
        // Returns null when no row was inserted, because the tuple is set only after a successful
        // insert.
        return tuple.get();
    }

    /**
     * 获得序列的下一个ID
     *
     * @param seq 序列名
     * @return string
     */
    private String getNextSeqId(String seq)
    {
        Dialect dialect = DynamicDataSource.getDbType().dialect;
        String sql;
        // PostgreSQL uses nextval('seq'); every other dialect gets the seq.nextval FROM dual form.
        if (dialect == Dialect.PostgreSQLDialect)
            sql = "SELECT nextval('" + seq + "') newid";
        else
            sql = "select " + seq + ".nextval newid from dual";
        // The value is read from the alias newid and returned as text for unquoted inlining.
        return sqlAction.query("EntityService@getNextSeqId", sql, new QueryParams.Builder().build())
                .getJSONObject(0).get("newid").toString();
    }

    /**
     * 归一化版本值
     *
     * @param verValue 版本值，实际上是累加 1
     * @param verType 版本类型，时间类型时，将输出当前时间
     * @return 归一后的字符串，用于 SQL 字段
     */
    private String normalizeVer(Object verValue, ColumnTypeEnum verType)
    {
        DbType dbType = DynamicDataSource.getDbType();

        if (verType == ColumnTypeEnum.COL_TIME)
        {
            // Oracle takes the database clock; other databases get a quoted JVM-clock timestamp.
            if (dbType == DbType.oracle)
            {
                return "current_timestamp";
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return "'" + sdf.format(new Date()) + "'";
        }
        // A missing version starts at 1.
        if (verValue == null)
            return "1";
        // Increments the textual integer, so "7" becomes "8"; non-integer text throws
        // NumberFormatException, and Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
        return String.valueOf(Integer.parseInt(String.valueOf(verValue)) + 1);
    }

    /**
     * 标准化值，根据数据库类型解析
     * @param value 值
     * @param valType 值的类型，用于方法内部解析
     * @return 标准化之后的值
     */
    private String normalizeValue(Object value, ColumnTypeEnum valType)
    {
        if (value == null)
        {
            // Java null renders as the SQL keyword null whatever the type.
            return "null";
        }
        DbType dbType = DynamicDataSource.getDbType();
        // 文本值中的单引号成对，MySQL 的反斜杠也成对
        String text = value.toString().replace("'", "''");
        if (dbType.dialect.isMySqlFamily())
            text = text.replace("\\", "\\\\");
        return switch (valType)
        {
            case COL_STRING -> "'" + text + "'";
            // Numbers are inlined as given and unquoted; an empty string becomes null.
            case COL_INTEGER, COL_DOUBLE, COL_LONG, COL_DECIMAL -> "".equals(value) ? "null" : String.valueOf(value);
            case COL_BOOLEAN -> {
                // On Oracle the value must be a Boolean and maps to 'Y' or 'N'; elsewhere Byte or
                // Integer values pass through and Booleans map to 1 or 0.
                if (dbType == DbType.oracle)
                    yield "'" + ((Boolean) value ? "Y" : "N") + "'";
                // 兼容以 Byte、Integer 形式传入的布尔值
                else if (value instanceof Byte) yield value.toString();
                else if (value instanceof Integer) yield value.toString();
                else yield (Boolean) value ? "1" : "0";
            }
            case COL_DATE -> {
                // Oracle keeps only the first ten characters, so "2020-01-02 10:00" is stored as a
                // date without its time part.
                if (dbType == DbType.oracle)
                    yield "TO_DATE(SUBSTR('" + text + "', 1, 10), 'YYYY-MM-DD')";
                yield "'" + text + "'";
            }
            case COL_TIME -> {
                // The text must match YYYY-MM-DD HH24:MI:SS on Oracle; other databases get the
                // quoted text.
                if (dbType == DbType.oracle)
                    yield "TO_TIMESTAMP('" + text + "', 'YYYY-MM-DD HH24:MI:SS')";
                yield "'" + text + "'";
            }
            case COL_CLOB -> {
                if (dbType == DbType.oracle) {
                    StringBuilder sql = new StringBuilder();
                    // Oracle CLOB literals are split into 2000-character pieces, so 4500
                    // characters give three TO_CLOB parts joined by ||.
                    String[] parts = StrUtil.split(value.toString(), 2000);
                    for (String part : parts)
                    {
                        // Each piece is escaped separately, so a doubled quote is never cut across
                        // two pieces.
                        sql.append("TO_CLOB('").append(part.replace("'", "''")).append("')||");
                    }
                    int length = sql.length();
                    // 移除最后一个||
                    sql.delete(length - 2, length);
                    yield sql.toString();
                }
                yield "'" + text + "'";
            }
            // Any other column type fails with code 506.
            default -> throw new ServiceException("传递数据类型出错", 506);
        };
    }

    /**
     * 原生SQL服务器插入程序
     *
     * @param entityName 实体名称
     * @param rowArray   数组列表
     */
    @Override
    public void sqlserverBulkInsert(String entityName, JSONArray rowArray)
    {
        // Bulk-loads rows into the entity's table through SQL Server bulk copy, outside SqlAction.
        MetaData map = metaDataService.getMetaMapItemByKey(entityName);
        String tableName = map.getTableName();
        String idColName = map.getIdColName();
        ColumnTypeEnum typeEnum = map.getIdType();

        Map<String, Pair> normalColumns = map.getColumns();

        // 手动添加 ID 列，本质就是将列名扩容了
        Map<String, Pair> allColumns = new HashMap<>(normalColumns.size() + 1);
        // The id column is added to the column map so the bulk load also writes ids.
        allColumns.put(idColName, new Pair(idColName, typeEnum));
        allColumns.putAll(map.getColumns());

        sessionPool.getSession().doWork(connection ->
        {
            // The WHERE 1 = 0 query returns no rows but carries the table's column metadata, which
            // the row set needs to accept inserts.
            try (PreparedStatement st = connection.prepareStatement("SELECT * FROM " + tableName + " WHERE 1 = 0");
                 ResultSet rs = st.executeQuery();
                 CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet())
            {
                // Populating copies that empty shape into an in-memory row set.
                crs.populate(rs);
                // 目标数据结构映射
                for (Object o : rowArray)
                {
                    JSONObject params = (JSONObject) o;
                    // Each JSON row becomes one pending insert row in the row set.
                    crs.moveToInsertRow();

                    // 需要显式的指定设置值，map 是无序的
                    for (Map.Entry<String, Pair> entry : allColumns.entrySet())
                    {
                        String key = entry.getKey();
                        // Map keys serve both as JSON keys and as row-set column names; opt
                        // returns null for absent keys.
                        Object value = params.opt(key);

                        switch (entry.getValue().type)
                        {
                            // Missing values get defaults: "" for strings, 0 for numbers, false
                            // for booleans and the current time for dates.
                            case COL_STRING -> crs.updateString(key, value == null ? "" : value.toString());
                            case COL_INTEGER -> crs.updateInt(key, Integer.parseInt(value == null ? "0" : value.toString()));
                            case COL_DOUBLE -> crs.updateDouble(key, Double.parseDouble(value == null ? "0" : value.toString()));
                            case COL_LONG -> crs.updateLong(key, Long.parseLong(value == null ? "0" : value.toString()));
                            case COL_DECIMAL -> crs.updateBigDecimal(key, new BigDecimal(value == null ? "0" : value.toString()));
                            case COL_BOOLEAN -> crs.updateBoolean(key, Boolean.parseBoolean(value == null ? "false" : value.toString()));
                            case COL_DATE -> crs.updateDate(key, (value == null ? DateTime.now() : DateUtil.parse(value.toString())).toSqlDate());
                            case COL_TIME -> crs.updateTimestamp(key, 
                                    new Timestamp((value == null ? DateTime.now(): DateUtil.parse(value.toString())).toSqlDate().getTime()));
                        }
                    }

                    // insertRow stores the pending row, and moveToCurrentRow leaves insert mode
                    // before the next row.
                    crs.insertRow();
                    crs.moveToCurrentRow();
                }

                // 指定插入时使用原始数据源的 ID，不再另行生成
                SQLServerBulkCopyOptions copyOptions = new SQLServerBulkCopyOptions();
                // KeepIdentity writes the supplied id values into identity columns instead of
                // letting the server generate them.
                copyOptions.setKeepIdentity(true);
                copyOptions.setBatchSize(8000);
                // Each batch of up to 8000 rows is committed in the bulk copy's own transaction,
                // separately from this service's transaction.
                copyOptions.setUseInternalTransaction(true);

                // 数据库连接
                AfDataSourceConfig dataSource = DynamicDataSource.getWrapper().getConfig();
                String jdbcUrl = dataSource.getUrl();
                if (!jdbcUrl.endsWith(";"))
                {
                    jdbcUrl = jdbcUrl + ";";
                }
                // The bulk copy opens its own connection from the configured URL with the
                // credentials appended as properties.
                jdbcUrl = jdbcUrl + "username=" + dataSource.getUsername() + ";password=" + dataSource.getPassword() + ";";

                try (SQLServerBulkCopy bulkCopy = new SQLServerBulkCopy(jdbcUrl))
                {
                    bulkCopy.setBulkCopyOptions(copyOptions);
                    bulkCopy.setDestinationTableName(tableName);
                    // Sends all rows in the row set to the destination table.
                    bulkCopy.writeToServer(crs);
                }
            }
        });
    }

    /**
     * 远程删除
     *
     * @param serviceName 服务名称
     * @param entityName  实体名称
     * @param id          ID
     * @return 结果
     */
    @Override
    public JSONObject remoteDelete(String serviceName, String entityName, Object id)
    {
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory
                .getFeignClient(RemoteEntityService.class, serviceName);
        // The id is sent as a string, and the final "inner" argument goes with every remote call
        // in this class.
        R<Map<String, Object>> result = remoteEntityService.deleteById(entityName, String.valueOf(id), "inner");
        return result.parseResponseJson();
    }

    /**
     * ID 清单删除
     *
     * @param serviceName 服务名称
     * @param entityName  实体名称
     * @param ids         ID清单
     * @return 结果
     */
    @Override
    public JSONObject remoteDeleteAllByIds(String serviceName, String entityName, JSONArray ids)
    {
        JSONObject params = new JSONObject();
        // The ids travel inside a JSON body string rather than as path values.
        params.put("ids", ids);
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory
                .getFeignClient(RemoteEntityService.class, serviceName);
        R<Map<String, Object>> result = remoteEntityService.deleteAllByIds(entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * 选择字段 + ID 清单查询
     *
     * @param serviceName 服务名称
     * @param columns    字段
     * @param entityName 实体名称
     * @param ids        ID清单
     * @return 结果
     */
    @Override
    public JSONObject remoteFindAllByIds(String serviceName, String columns, String entityName, JSONArray ids)
    {
        JSONObject params = new JSONObject();
        // org.json drops a key put with a null value, so a null columns argument leaves it out of
        // the request.
        params.put("columns", columns);
        params.put("ids", ids);
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory
                .getFeignClient(RemoteEntityService.class, serviceName);
        R<List<Object>> result = remoteEntityService.findAllByIds(entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * ID 清单查询
     *
     * @param serviceName 服务名称
     * @param entityName  实体名称
     * @param ids         ID清单
     * @return 结果
     */
    @Override
    public JSONObject remoteFindAllByIds(String serviceName, String entityName, JSONArray ids)
    {
        // Passes null columns, so the request carries only ids.
        return remoteFindAllByIds(serviceName, null, entityName, ids);
    }

    /**
     * 远程统计条数
     *
     * @param serviceName 服务名称
     * @param entityName 实体名称
     * @return 结果
     */
    @Override
    public JSONObject remoteGetCount(String serviceName, String entityName)
    {
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory
                .getFeignClient(RemoteEntityService.class, serviceName);
        // Returns the remote count wrapped in the parsed response object.
        R<Map<String, Object>> result = remoteEntityService.getCount(entityName, "inner");
        return result.parseResponseJson();
    }

    /**
     * 查询实体，远程返回集合泛型对象
     *
     * @param serviceName 服务名称
     * @param columns    字段
     * @param entityName 实体名称
     * @return 结果
     */
    @Override
    public JSONObject remoteFindAll(String serviceName, String columns, String entityName)
    {
        JSONObject params = new JSONObject();
        // The column selection is sent as JSON text.
        params.put("columns", columns);

        RemoteEntityService remoteEntityService = dynamicFeignClientFactory
                .getFeignClient(RemoteEntityService.class, serviceName);
        R<List<Object>> result = remoteEntityService.findAll(entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * findAll
     *
     * @param serviceName 服务名称
     * @param entityName 实体名称
     * @return 结果
     */
    @Override
    public JSONObject remoteFindAll(String serviceName, String entityName)
    {
        // Requests every column.
        return remoteFindAll(serviceName, "*", entityName);
    }

    /**
     * ID查询
     *
     * @param serviceName 服务名称
     * @param id         ID
     * @param columns    字段
     * @param entityName 实体名称
     * @return 结果
     */
    @Override
    public JSONObject remoteGetById(String serviceName, String columns, String entityName, Object id)
    {
        JSONObject params = new JSONObject();
        params.put("columns", columns);
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory
                .getFeignClient(RemoteEntityService.class, serviceName);
        // The id goes in the call and the column selection in the JSON body.
        R<Map<String, Object>> result = remoteEntityService.getById(entityName, String.valueOf(id), params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * ID查询
     *
     * @param serviceName 服务名称
     * @param id         ID
     * @param entityName 实体名称
     * @return 结果
     */
    @Override
    public JSONObject remoteGetById(String serviceName, String entityName, Object id)
    {
        // The id is converted to a string here as well as in the delegate.
        return remoteGetById(serviceName, "*", entityName, String.valueOf(id));
    }

    /**
     * 按关键字远程保存
     *
     * @param serviceName 服务名称
     * @param entityName 实体名称
     * @param row        实体
     * @param keyArray   关键字清单
     * @param isCover    whether to override the new row(true-replace, false-exception)
     * @return 结果
     */
    @Override
    public JSONObject remoteSaveByKey(String serviceName, String entityName, JSONObject row, JSONArray keyArray, Boolean isCover)
    {
        JSONObject params = new JSONObject();
        params.put("entity", row);
        params.put("keyArray", keyArray);
        // A null isCover is dropped from the body by org.json's put.
        params.put("isCover", isCover);
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory
                .getFeignClient(RemoteEntityService.class, serviceName);
        R<Map<String, Object>> result = remoteEntityService.saveByKey(entityName, params.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * 按关键字远程保存
     *
     * @param serviceName 服务名称
     * @param entityName 实体名称
     * @param row        实体
     * @param keyArray   关键字清单
     * @return 结果
     */
    @Override
    public JSONObject remoteSaveByKey(String serviceName, String entityName, JSONObject row, JSONArray keyArray)
    {
        // Defaults to overwriting an existing match.
        return remoteSaveByKey(serviceName, entityName, row, keyArray, true);
    }

    /**
     * 保存
     *
     * @param serviceName 服务名称
     * @param entityName 实体名称
     * @param row        实体
     * @return 结果
     */
    @Override
    public JSONObject remotePartialSave(String serviceName, String entityName, JSONObject row)
    {
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory
                .getFeignClient(RemoteEntityService.class, serviceName);
        // The row is serialized to JSON text for the remote save.
        R<Map<String, Object>> result = remoteEntityService.save(entityName, row.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * 保存
     *
     * @param serviceName 服务名称
     * @param entityName 实体名称
     * @param rowArray   实体
     * @return 结果
     */
    @Override
    public JSONObject remotePartialSave(String serviceName, String entityName, JSONArray rowArray)
    {
        RemoteEntityService remoteEntityService = dynamicFeignClientFactory
                .getFeignClient(RemoteEntityService.class, serviceName);
        // The batch is serialized as one JSON array string.
        R<List<Object>> result = remoteEntityService.saveBatch(entityName, rowArray.toString(), "inner");
        return result.parseResponseJson();
    }

    /**
     * 带分表策略的保存实体
     *
     * @param entityName 实体编号
     * @param row 实体数据
     * @param shardingStrategy 分表策略（yyyy、yyyyMM 或 yyyyMMdd）
     * @param isAlwaysSave 是否总是保存（新增）
     * @return 保存后的实体数据
     */
    @Override
    public JSONObject partialSaveWithSharding(String entityName, JSONObject row, String shardingStrategy, Boolean isAlwaysSave) {
        // Wraps one row and returns its id object; on clickhouse the empty result makes
        // getJSONObject(0) throw JSONException.
        return partialSaveWithSharding(entityName, new JSONArray().put(row), shardingStrategy, isAlwaysSave).getJSONObject(0);
    }
    
    /**
     * 带分表策略的保存实体（默认非 isAlwaysSave）
     *
     * @param entityName 实体编号
     * @param row 实体数据
     * @param shardingStrategy 分表策略（yyyy、yyyyMM 或 yyyyMMdd）
     * @return 保存后的实体数据
     */
    @Override
    public JSONObject partialSaveWithSharding(String entityName, JSONObject row, String shardingStrategy) {
        // Defaults to the insert-or-update rule by id.
        return partialSaveWithSharding(entityName, row, shardingStrategy, false);
    }

    /**
     * 带分表策略的批量保存实体
     *
     * @param entityName 实体编号
     * @param rowArray 实体数据数组
     * @param shardingStrategy 分表策略（yyyy、yyyyMM 或 yyyyMMdd）
     * @param isAlwaysSave 是否总是保存（新增）
     * @return 保存后的实体主键数组
     */
    @SuppressWarnings("unchecked")
    @Override
    public JSONArray partialSaveWithSharding(String entityName, JSONArray rowArray, String shardingStrategy, Boolean isAlwaysSave) {
        JSONArray result;
        // Same ClickHouse split as partialSave.
        DbType dbType = DynamicDataSource.getDbType();

        // 将 Clickhouse 插入操作独立出来
        if (dbType == DbType.clickhouse)
        {
            result = new JSONArray();
            clickhouseService.save(entityName, rowArray);
        }
        else
        {
            MetaData md;
            // 处理实体继承(lift)
            if (MetaDataService.getEntityLiftMap().containsKey(entityName)) {
                String pEntityName = MetaDataService.getEntityLiftValueByKey(entityName);
                // Lifted entities build metadata the same way as in partialSave.
                md = metaDataService.getMetaMapItemByKey(pEntityName).copy();
                metaDataService.enchanceMetaData(md, entityName);
            } else {
                md = metaDataService.getMetaMapItemByKey(entityName);
            }
            // 复制元数据，以便修改表名并在lambda表达式中使用
            final MetaData finalMd = md.copy();

            // 如果有分表策略，修改表名
            if (StrUtil.isNotBlank(shardingStrategy)) {
                // Only the main table name is sharded; child, subclass and inverse tables keep
                // their own metadata names.
                String originalTableName = finalMd.getTableName();
                String shardedTableName = getTableNameWithSharding(originalTableName, shardingStrategy);
                // The rename is applied to finalMd, which comes from md.copy(), and that is the
                // metadata the save below uses.
                finalMd.setTableName(shardedTableName);
                LOGGER.info("使用分表策略 [{}] 将表名 [{}] 转换为 [{}]", 
                    shardingStrategy, originalTableName, shardedTableName);
            }

            // isAlwaysSave is passed through, so rows with ids can be forced into the sharded
            // table as inserts.
            List<Serializable> ids = partialSave(rowArray, finalMd, null, null, isAlwaysSave);
            result = new JSONArray(ids.size());
            ids.forEach(item -> {
                JSONObject obj = new JSONObject();
                // Results map the id column to each id as a string, in input order.
                obj.put(finalMd.getIdColName(), item.toString());
                result.put(obj);
            });
        }

        return result;
    }

    /**
     * 带分表策略的批量保存实体（默认非 isAlwaysSave）
     *
     * @param entityName 实体编号
     * @param rowArray 实体数据数组
     * @param shardingStrategy 分表策略（yyyy、yyyyMM 或 yyyyMMdd）
     * @return 保存后的实体主键数组
     */
    @Override
    public JSONArray partialSaveWithSharding(String entityName, JSONArray rowArray, String shardingStrategy) {
        return partialSaveWithSharding(entityName, rowArray, shardingStrategy, false);
    }

    /**
     * 从数据库查询表是否存在
     *
     * @param tableName 表名
     * @return 表是否存在
     */
    private boolean queryDatabaseForTable(String tableName) {
        DbType dbType = DynamicDataSource.getDbType();
        Dialect dialect = dbType.dialect;
        String searchSql;
        
        // Each dialect queries its own catalog: Oracle the current user's tables, PostgreSQL and
        // MySQL information_schema, and SQL Server sysobjects of type 'U'.
        if (dialect.isOracleFamily()) {
            // Oracle数据库 - user_tables中的表名都是大写
            searchSql = "select 1 from user_tables where table_name = :tableName";
        } else if (dialect.isPostgresFamily()) {
            // PostgreSQL数据库
            searchSql = "select 1 from information_schema.tables where table_name = :tableName";
        } else if (dialect.isMySqlFamily()) {
            // MySQL数据库
            searchSql = "select 1 from information_schema.tables where table_name = :tableName";
        } else if (dialect.isSQLServerFamily()) {
            // SQL Server数据库
            searchSql = "select 1 from sysobjects where name = :tableName and type = 'U'";
        } else {
            // 其他数据库类型，记录错误并返回false
            LOGGER.error("不支持的数据库类型: " + dbType);
            // Unsupported dialects report false; since false is not cached, the error is logged
            // again on each call.
            return false;
        }
        
        // The name is bound as a parameter and compared exactly, which is why hasTable normalizes
        // case first.
        JSONArray result = sqlAction.query(
                "EntityService@searchHasTable",
                searchSql,
                new QueryParams.Builder().addParameter("tableName", tableName).build()
        );
        // Any row means the table exists.
        return !result.isEmpty();
    }

    /**
     * 标准化表名（根据数据库类型转换大小写）
     * 
     * @param tableName 原始表名
     * @return 标准化后的表名
     */
    private String normalizeTableName(String tableName) {
        DbType dbType = DynamicDataSource.getDbType();
        Dialect dialect = dbType.dialect;
        
        // Catalog case rules differ, so T_User becomes T_USER on Oracle and t_user on PostgreSQL,
        // and is left unchanged elsewhere.
        if (dialect.isOracleFamily()) {
            // Oracle数据库，表名转为大写
            return tableName.toUpperCase();
        } else if (dialect.isPostgresFamily()) {
            // PostgreSQL数据库，表名转为小写
            return tableName.toLowerCase();
        } else {
            // MySQL等其他数据库，保持原样
            return tableName;
        }
    }

    /**
     * 导出 JSONObject.NULL
     *
     * @return Object
     */
    @Override
    public Object NULL()
    {
        // Exposes the org.json null sentinel so callers can mark a field as SQL null, which the
        // save paths detect with isNull.
        return JSONObject.NULL;
    }
}
