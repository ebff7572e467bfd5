package com.af.v4.system.common.core.proxy.jpa;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 实体服务接口，说明见实现类 EntityService 的同名方法
 * <p>
 * 替身：代替af-v4 core模块的同名接口，只含本模块实现的成员
 * </p>
 */
public interface IEntityServiceProxy {
    /** 检查实体存在 */
    boolean hasEntity(String entityName);

    /** 检查表存在（可带分表策略） */
    boolean hasTable(String tableName, String shardingStrategy);

    /** 检查表存在 */
    boolean hasTable(String tableName);

    /** 根据ID获取实体的指定字段 */
    JSONObject getById(String columns, String entityName, Object id);

    /** 根据ID获取实体 */
    JSONObject getById(String entityName, Object id);

    /** 按条件查询实体的指定字段并排序 */
    JSONArray getByCondition(String columns, String entityName, IConditionProxy condition, String order);

    /** 按条件查询实体的指定字段 */
    JSONArray getByCondition(String columns, String entityName, IConditionProxy condition);

    /** 按条件查询实体 */
    JSONArray getByCondition(String entityName, IConditionProxy condition);

    /** 按条件查询实体并排序 */
    JSONArray getByCondition(String entityName, IConditionProxy condition, String order);

    /** 根据ID删除实体 */
    Integer delete(String entityName, Object id);

    /** 根据ID清单删除实体 */
    Integer deleteAllByIds(String entityName, JSONArray ids);

    /** 根据ID清单读取实体的指定字段 */
    JSONArray findAllByIds(String columns, String entityName, JSONArray ids);

    /** 根据ID清单读取实体 */
    JSONArray findAllByIds(String entityName, JSONArray ids);

    /** 获取实体数量 */
    Long getCount(String entityName);

    /** 获取所有实体的指定字段 */
    JSONArray findAll(String columns, String entityName);

    /** 获取所有实体 */
    JSONArray findAll(String entityName);

    /** 按关键字保存 */
    JSONObject saveByKey(String entityName, JSONObject row, JSONArray keyArray, Boolean isCover);

    /** 按关键字保存（覆盖） */
    JSONObject saveByKey(String entityName, JSONObject row, JSONArray keyArray);

    /** 按外键先删除再保存 */
    JSONArray overrideSave(String entityName, JSONArray rowArray, String foreignName, Object foreignId);

    /** 获取主键列名 */
    String getTablePrimaryKey(String entityName);

    /** 局部保存实体 */
    JSONObject partialSave(String entityName, JSONObject row);

    /** 局部保存实体列表 */
    JSONArray partialSave(String entityName, JSONArray rowArray);

    /** SQL Server批量插入 */
    void sqlserverBulkInsert(String entityName, JSONArray rowArray);

    /** 远程删除 */
    JSONObject remoteDelete(String serviceName, String entityName, Object id);

    /** 远程按ID清单删除 */
    JSONObject remoteDeleteAllByIds(String serviceName, String entityName, JSONArray ids);

    /** 远程按ID清单查询指定字段 */
    JSONObject remoteFindAllByIds(String serviceName, String columns, String entityName, JSONArray ids);

    /** 远程按ID清单查询 */
    JSONObject remoteFindAllByIds(String serviceName, String entityName, JSONArray ids);

    /** 远程统计条数 */
    JSONObject remoteGetCount(String serviceName, String entityName);

    /** 远程查询所有实体的指定字段 */
    JSONObject remoteFindAll(String serviceName, String columns, String entityName);

    /** 远程查询所有实体 */
    JSONObject remoteFindAll(String serviceName, String entityName);

    /** 远程按ID查询指定字段 */
    JSONObject remoteGetById(String serviceName, String columns, String entityName, Object id);

    /** 远程按ID查询 */
    JSONObject remoteGetById(String serviceName, String entityName, Object id);

    /** 远程按关键字保存 */
    JSONObject remoteSaveByKey(String serviceName, String entityName, JSONObject row, JSONArray keyArray, Boolean isCover);

    /** 远程按关键字保存（覆盖） */
    JSONObject remoteSaveByKey(String serviceName, String entityName, JSONObject row, JSONArray keyArray);

    /** 远程保存实体 */
    JSONObject remotePartialSave(String serviceName, String entityName, JSONObject row);

    /** 远程保存实体列表 */
    JSONObject remotePartialSave(String serviceName, String entityName, JSONArray rowArray);

    /** 带分表策略保存实体 */
    JSONObject partialSaveWithSharding(String entityName, JSONObject row, String shardingStrategy, Boolean isAlwaysSave);

    /** 带分表策略保存实体（默认非总是新增） */
    JSONObject partialSaveWithSharding(String entityName, JSONObject row, String shardingStrategy);

    /** 带分表策略保存实体列表 */
    JSONArray partialSaveWithSharding(String entityName, JSONArray rowArray, String shardingStrategy, Boolean isAlwaysSave);

    /** 带分表策略保存实体列表（默认非总是新增） */
    JSONArray partialSaveWithSharding(String entityName, JSONArray rowArray, String shardingStrategy);

    /** 导出 JSONObject.NULL */
    Object NULL();
}
