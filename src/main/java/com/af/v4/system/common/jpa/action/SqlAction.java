/*
 * Runs native SQL on a Hibernate session that SessionPool opens for the current data source. query
 * turns each result tuple into a JSONObject keyed by column label, binds named parameters from the
 * params proxy and applies optional paging. The two exec overloads run updates: one sends the SQL
 * text straight to JDBC, the other binds named parameters through a Hibernate mutation query. Each
 * call opens its own session and closes it in try-with-resources, and closing the session is what
 * gives the connection back through SessionPool's end listener.
 */
package com.af.v4.system.common.jpa.action;

import com.af.v4.system.common.core.proxy.jpa.IQueryParamsProxy;
import com.af.v4.system.common.jpa.session.SessionPool;

import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.query.MutationQuery;
import org.hibernate.query.NativeQuery;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * SQL执行器：在当前数据源的会话上执行SQL
 */
@Component
public class SqlAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlAction.class);

    /**
     * Supplies one new session per call, bound to whichever data source is current when the call
     * is made.
     */
    private final SessionPool sessionPool;

    /**
     * 构造函数注入
     *
     * @param sessionPool 会话池
     */
    public SqlAction(SessionPool sessionPool) {
        this.sessionPool = sessionPool;
    }

    /**
     * 查询
     *
     * @param name   查询名称
     * @param sql    SQL语句，可含命名参数 :参数名
     * @param params 查询参数：命名参数的值，页码（默认1）与每页条数（为空则不分页）
     * @return 每行一个JSON对象，键为驱动给出的列标签，SQL NULL 为 JSONObject.NULL
     */
    public JSONArray query(String name, String sql, IQueryParamsProxy params) {
        LOGGER.debug("{}：{}，{}", name, sql, params);
        // Closing the session fires SessionPool's end listener. Outside a Spring transaction that
        // returns the connection to the pool; inside one, the connection stays bound to the
        // transaction.
        try (Session session = sessionPool.getSession()) {
            // Rows are read as Object[] and reshaped by the transformer, so the result carries no
            // entity mapping; aliases holds the column labels in select order.
            NativeQuery<JSONObject> query = session.createNativeQuery(sql, Object[].class)
                    .setTupleTransformer((tuple, aliases) -> {
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < tuple.length; i++) {
                            // org.json's put drops a key whose value is null, so JSONObject.NULL
                            // keeps every selected column present in the row even when its value
                            // is SQL NULL.
                            row.put(aliases[i], tuple[i] == null ? JSONObject.NULL : tuple[i]);
                        }
                        return row;
                    });
            JSONObject parameterList = params.getParameterList();
            if (parameterList != null) {
                // Each key of the parameter object is bound as a named parameter, so keys must
                // match the :name placeholders in the SQL.
                parameterList.keySet().forEach(key -> query.setParameter(key, parameterList.get(key)));
            }
            Integer pageSize = params.getPageSize();
            if (pageSize != null) {
                // A missing page number means the first page. For example, pageNo 2 with pageSize
                // 2 gives firstResult (2-1)*2 = 2 and maxResults 2, which returns the third and
                // fourth rows.
                int pageNo = params.getPageNo() == null ? 1 : params.getPageNo();
                query.setFirstResult((pageNo - 1) * pageSize).setMaxResults(pageSize);
            }
            // The list holds one JSONObject per row, in the order the database returned them.
            return new JSONArray(query.getResultList());
        }
    }

    /**
     * 执行更新
     *
     * @param name 执行名称
     * @param sql  SQL语句
     * @return 受影响的行数
     */
    public int exec(String name, String sql) {
        LOGGER.debug("{}：{}", name, sql);
        try (Session session = sessionPool.getSession()) {
            // doReturningWork hands over the session's raw JDBC connection. The SQL runs exactly
            // as given, with no parameter binding, and the statement is closed before the row
            // count is returned.
            return session.doReturningWork(connection -> {
                try (Statement statement = connection.createStatement()) {
                    return statement.executeUpdate(sql);
                }
            });
        }
    }

    /**
     * 执行带命名参数的更新
     *
     * @param name   执行名称
     * @param sql    SQL语句，含命名参数 :参数名
     * @param params 查询参数：命名参数的值
     * @return 受影响的行数
     */
    public int exec(String name, String sql, IQueryParamsProxy params) {
        LOGGER.debug("{}：{}，{}", name, sql, params);
        try (Session session = sessionPool.getSession()) {
            // Named parameters are bound by key as in query, and executeUpdate returns the
            // affected row count.
            MutationQuery query = session.createNativeMutationQuery(sql);
            JSONObject parameterList = params.getParameterList();
            parameterList.keySet().forEach(key -> query.setParameter(key, parameterList.get(key)));
            return query.executeUpdate();
        }
    }
}
