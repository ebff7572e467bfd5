/*
 * Builds one parameterised INSERT from the entity's metadata. It then binds every row of the array
 * to that statement and sends them as a single JDBC batch on a pooled session's connection.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.types.MetaData;

import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * ClickHouse服务：ClickHouse数据源上的实体保存
 */
@Service
public class ClickhouseService {
    private final MetaDataService metaDataService;

    private final SessionPool sessionPool;

    /**
     * 构造函数注入
     *
     * @param metaDataService 元数据服务
     * @param sessionPool     会话池
     */
    public ClickhouseService(MetaDataService metaDataService, SessionPool sessionPool) {
        this.metaDataService = metaDataService;
        this.sessionPool = sessionPool;
    }

    /**
     * 在当前数据源的连接上一次批量插入所有行，列取自实体元数据（主键列与普通列）
     *
     * @param entityName 实体名
     * @param rowArray   行
     */
    public void save(String entityName, JSONArray rowArray) {
        // The id column is listed first, keyed by its column name, so each row must carry the id
        // value under the column name rather than the id property name.
        MetaData md = metaDataService.getMetaMapItemByKey(entityName);
        // 属性名 -> 列名
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put(md.getIdColName(), md.getIdColName());
        // LinkedHashMap keeps insertion order, so the placeholder positions match the column list.
        // For example, id column "id" and columns f_name and f_amount give INSERT INTO t (id,
        // f_name, f_amount) VALUES (?, ?, ?).
        md.getColumns().forEach((property, pair) -> columns.put(property, pair.col));
        String sql = "INSERT INTO " + md.getTableName() + " (" + String.join(", ", columns.values())
                + ") VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        // The session is closed when the batch finishes or throws.
        try (Session session = sessionPool.getSession()) {
            session.doWork(connection -> {
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    for (Object item : rowArray) {
                        // Every array element must be a JSONObject, or the cast throws
                        // ClassCastException.
                        JSONObject row = (JSONObject) item;
                        int index = 1;
                        for (String property : columns.keySet()) {
                            // A missing property or a JSON null is bound as SQL NULL.
                            statement.setObject(index++, row.isNull(property) ? null : row.get(property));
                        }
                        statement.addBatch();
                    }
                    // All rows go in one executeBatch call. An empty array sends an empty batch.
                    statement.executeBatch();
                }
            });
        }
    }
}
