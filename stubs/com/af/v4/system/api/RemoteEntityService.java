package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import java.util.List;
import java.util.Map;

/**
 * 远程实体服务客户端，最后一个参数为调用来源
 * <p>
 * 替身：代替af-v4 api模块的同名Feign接口，只含本模块调用的成员
 * </p>
 */
public interface RemoteEntityService {
    /** 按ID删除，数据为 {count} */
    R<Map<String, Object>> deleteById(String entityName, String id, String source);

    /** 按ID清单删除，params 为 {ids}，数据为 {count} */
    R<Map<String, Object>> deleteAllByIds(String entityName, String params, String source);

    /** 按ID清单查询，params 为 {columns, ids} */
    R<List<Object>> findAllByIds(String entityName, String params, String source);

    /** 统计条数，数据为 {count} */
    R<Map<String, Object>> getCount(String entityName, String source);

    /** 查询所有，params 为 {columns} */
    R<List<Object>> findAll(String entityName, String params, String source);

    /** 按ID查询，params 为 {columns} */
    R<Map<String, Object>> getById(String entityName, String id, String params, String source);

    /** 按关键字保存，params 为 {entity, keyArray, isCover} */
    R<Map<String, Object>> saveByKey(String entityName, String params, String source);

    /** 保存一行，params 为该行 */
    R<Map<String, Object>> save(String entityName, String params, String source);

    /** 保存多行，params 为行数组 */
    R<List<Object>> saveBatch(String entityName, String params, String source);
}
