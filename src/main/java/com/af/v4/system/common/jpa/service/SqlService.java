package com.af.v4.system.common.jpa.service;

import cn.hutool.core.util.StrUtil;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.proxy.jpa.IQueryParamsProxy;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.utils.QueryParams;
import com.af.v4.system.common.resource.mapper.PluginMapper;
import com.af.v4.system.common.resource.mapper.SqlMapper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * SQL服务类
 * <p>
 * 提供对SQL文件的读取、执行、查询等功能
 * 支持模板表达式
 * </p>
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class SqlService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlService.class);
    private final SqlMapper sqlMapper;
    private final SqlAction sqlAction;
    private final ApplicationService applicationService;

    /**
     * 构造函数注入
     *
     * @param sqlMapper          SQL映射器
     * @param sqlAction          SQL动作执行器
     * @param applicationService 应用服务
     */
    public SqlService(SqlMapper sqlMapper, SqlAction sqlAction, ApplicationService applicationService) {
        this.sqlMapper = sqlMapper;
        this.sqlAction = sqlAction;
        this.applicationService = applicationService;
    }

    /**
     * 根据SQL名称和参数获取SQL语句
     *
     * @param name   SQL文件名称
     * @param params 参数
     * @return 最终SQL
     */
    public String getSQL(String name, JSONObject params) {
        return getSQLByFile(name, params);
    }

    /**
     * 查询汇总数据
     *
     * @param name   SQL文件名称
     * @param params 参数
     * @return 汇总结果
     */
    public JSONObject queryTotal(String name, JSONObject params) {
        // 获取汇总字段
        Object sums = null;
        // sums may be a JSONArray of column names or a JSONObject mapping alias to column. Any
        // other type adds no sums, only the count.
        if (params.has("sums")) {
            sums = params.get("sums");
        }

        // 获取原始SQL并处理为汇总SQL
        String sql = getSQLByFile(name, params);
        sql = filterOutOrderBy(sql, sums);

        // 执行查询
        IQueryParamsProxy queryParams = new QueryParams.Builder().build();
        JSONArray array = sqlAction.query(name, sql, queryParams);
        return array.getJSONObject(0);
    }

    /**
     * 查询汇总数据
     *
     * @param name      SQL文件名称
     * @param paramsStr 参数字符串
     * @return 汇总结果
     */
    public JSONObject queryTotal(String name, String paramsStr) {
        // An empty string means no parameters.
        return queryTotal(name, StringUtils.isEmpty(paramsStr) ? new JSONObject() : new JSONObject(paramsStr));
    }

    /**
     * 分页查询
     *
     * @param name     SQL文件名称
     * @param params   参数
     * @param pageNo   页码
     * @param pageSize 每页条数
     * @return 查询结果
     */
    public JSONArray query(String name, JSONObject params, Integer pageNo, Integer pageSize) {
        String sql = getSQLByFile(name, params);
        IQueryParamsProxy queryParams = new QueryParams.Builder().pageNo(pageNo).pageSize(pageSize).build();
        return sqlAction.query(name, sql, queryParams);
    }

    /**
     * 查询（只取指定条数）
     *
     * @param name     SQL文件名称
     * @param params   参数
     * @param pageSize 每页条数
     * @return 查询结果
     */
    public JSONArray query(String name, JSONObject params, Integer pageSize) {
        // The page number is fixed at 1, so this returns at most pageSize rows.
        return query(name, params, 1, pageSize);
    }

    /**
     * 查询（取全部）
     *
     * @param name   SQL文件名称
     * @param params 参数
     * @return 查询结果
     */
    public JSONArray query(String name, JSONObject params) {
        return query(name, params, null, null);
    }

    /**
     * 执行SQL查询（无分页）
     *
     * @param name 查询名称
     * @param sql  SQL语句
     * @return 查询结果
     */
    @SuppressWarnings("unused")
    @Deprecated(since = "2.8.0")
    public JSONArray querySQL(String name, String sql) {
        IQueryParamsProxy queryParams = new QueryParams.Builder().build();
        return querySQL(name, sql, queryParams);
    }

    /**
     * 执行SQL查询（单页）
     *
     * @param name     查询名称
     * @param sql      SQL语句
     * @param pageSize 每页条数
     * @return 查询结果
     */
    @SuppressWarnings({"unused", "SameParameterValue"})
    @Deprecated(since = "2.8.0")
    public JSONArray querySQL(String name, String sql, Integer pageSize) {
        IQueryParamsProxy queryParams = new QueryParams.Builder().pageSize(pageSize).build();
        return querySQL(name, sql, queryParams);
    }

    /**
     * 执行SQL查询（带分页）
     *
     * @param name     查询名称
     * @param sql      SQL语句
     * @param pageNo   页码
     * @param pageSize 每页条数
     * @return 查询结果
     */
    @SuppressWarnings({"unused", "SameParameterValue"})
    @Deprecated(since = "2.8.0")
    public JSONArray querySQL(String name, String sql, Integer pageNo, Integer pageSize) {
        IQueryParamsProxy queryParams = new QueryParams.Builder().pageNo(pageNo).pageSize(pageSize).build();
        return querySQL(name, sql, queryParams);
    }

    /**
     * 执行SQL查询（带分页参数对象）
     *
     * @param name          查询名称
     * @param sql           SQL语句
     * @param queryParamsObj 查询参数对象（JSONObject）
     * @return 查询结果
     */
    public JSONArray querySQL(String name, String sql, JSONObject queryParamsObj) {
        IQueryParamsProxy queryParams = QueryParams.Builder.fromJSONObject(queryParamsObj).build();
        return sqlAction.query(name, sql, queryParams);
    }

    /**
     * 执行SQL查询（带分页参数）
     *
     * @param name            查询名称
     * @param sql             SQL语句
     * @param queryParams     查询参数对象
     * @return 查询结果
     */
    public JSONArray querySQL(String name, String sql, IQueryParamsProxy queryParams) {
        return sqlAction.query(name, sql, queryParams);
    }

    /**
     * 执行SQL文件
     *
     * @param name   SQL文件名称
     * @param params 参数
     * @return 受影响的行数
     */
    public Integer exec(String name, JSONObject params) {
        String sql = getSQLByFile(name, params);
        return execSQL(name, sql);
    }

    /**
     * 执行SQL
     *
     * @param name 执行名称
     * @param sql  SQL语句
     * @return 受影响的行数
     */
    public Integer execSQL(String name, String sql) {
        return sqlAction.exec(name, sql);
    }

    /**
     * 根据文件名读取并处理SQL
     * <p>
     * 处理流程：
     * 1. 读取SQL文件
     * 2. 注入环境变量（ENV）
     * 3. 注入资源配置（RESOURCE）
     * 4. 注入插件组件
     * 5. 使用表达式引擎处理SQL中的动态表达式
     * </p>
     *
     * @param sqlName SQL文件名
     * @param params  参数
     * @return 最终SQL
     */
    private String getSQLByFile(String sqlName, JSONObject params) {
        SqlMapper.SqlResource resource = sqlMapper.getResource(sqlName);
        // params is changed in place. ENV, RESOURCE and each plugin name are written into the
        // caller's object, overwriting any keys with the same names, before the expression runs on
        // a Map copy.
        String source = resource.getSource();

        // 注入环境变量
        params.put("ENV", applicationService.getValues());
        // 注入资源配置
        params.put("RESOURCE", resource.getJsonParams());
        // 注入插件组件
        SpringUtils.getBean(PluginMapper.class).getPluginMap()
                .forEach(params::put);

        // 使用表达式引擎处理SQL
        return Expression.run(source, params.toMap()).toString();
    }

    /**
     * 从SQL中过滤掉ORDER BY子句，并转换为汇总SQL
     *
     * @param source 原始SQL
     * @param sums   汇总字段配置
     * @return 汇总SQL
     */
    private String filterOutOrderBy(String source, Object sums) {
        // The last "order by" is taken, ignoring case. In "select * from (select a from t order by
        // a) x" the text from that point has one ")" and no "(", so the cut moves to the end and
        // the whole statement is kept. In "select a from t order by a" the cut falls just before
        // "order by".
        int idx = source.toLowerCase().lastIndexOf("order by");
        // 括号内的 order by（窗口函数、子查询）不是整句的排序
        if (idx == -1 || StrUtil.count(source.substring(idx), ')') > StrUtil.count(source.substring(idx), '(')) {
            idx = source.length();
        }

        // The result has the form "select sum(a) a, count(*) n, 1 placeholder from ( <sql>) t_",
        // which wraps the source as a subquery.
        StringBuilder sql = new StringBuilder("select ");
        if (sums != null) {
            if (sums instanceof JSONArray arraySums) {
                for (int i = 0; i < arraySums.length(); i++) {
                    String name = sumColumn(arraySums.get(i));
                    sql.append("sum(").append(name).append(") ").append(name).append(", ");
                }
            } else if (sums instanceof JSONObject objSums) {
                for (Iterator<String> keys = objSums.keys(); keys.hasNext(); ) {
                    String name = sumColumn(keys.next());
                    // In the object form the key is the alias and the value is the summed column:
                    // {"total":"amount"} gives "sum(amount) total". getString throws if the value
                    // is not a string.
                    String value = sumColumn(objSums.getString(name));
                    sql.append("sum(").append(value).append(") ").append(name).append(", ");
                }
            }
        }

        if (idx != -1) {
            sql.append("count(*) n, 1 placeholder from ( ")
                    .append(source, 0, idx)
                    .append(") t_");
        }
        return sql.toString();
    }

    /**
     * 校验汇总字段：只能是列名或别名
     *
     * @param name 汇总字段
     * @return 汇总字段
     * @throws ServiceException 不是列名
     */
    private static String sumColumn(Object name) {
        String column = String.valueOf(name);
        // The name must start with a letter or underscore and hold only letters, digits and
        // underscores, because it is spliced into SQL text. For example, "t.amount" or "a+b" is
        // rejected with code 400.
        if (!column.matches("[\\p{L}_][\\p{L}\\p{N}_]*")) {
            throw new ServiceException("汇总字段无效：" + column, 400);
        }
        return column;
    }

    /**
     * 获取当前数据库类型名称
     *
     * @return 数据库类型
     */
    public String getDbTypeName() {
        return DynamicDataSource.getDbType().name();
    }

    /**
     * 根据数据库类型解析多SQL选择
     * <p>
     * key为当前数据源数据库类型枚举的名称，value为对应的SQL
     * </p>
     *
     * @param sqlList SQL映射表
     * @return 当前数据库类型对应的SQL
     * @throws ServiceException 缺少对应数据库类型的SQL
     */
    public String resolveSQL(JSONObject sqlList) {
        // 获取当前数据库类型
        String dbType = getDbTypeName();
        // 获取对应类型的SQL
        String sqlStr = sqlList.optString(dbType, null);
        // The null default tells a missing key apart from a present one. The key must equal the
        // current database type's enum name exactly.
        if (sqlStr == null) {
            throw new ServiceException("未找到符合数据源[" + dbType + "]的SQL");
        }
        return sqlStr;
    }
}
