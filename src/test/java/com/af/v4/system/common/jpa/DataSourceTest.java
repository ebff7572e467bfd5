/*
 * Integration tests against ExampleApplication. One checks that switching data sources changes the
 * database type, the SQL chosen for it and the database actually queried, and that the previous
 * data source comes back afterwards. The other checks that a failed nested save leaves no rows
 * behind and that SqlAction calls made outside a transaction return their connections to the pool.
 */
package com.af.v4.system.common.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.action.SqlAction;
import com.af.v4.system.common.jpa.example.ExampleApplication;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.jpa.service.SqlService;
import com.af.v4.system.common.jpa.utils.QueryParams;
import com.zaxxer.hikari.HikariPoolMXBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
class DataSourceTest {
    @Autowired
    EntityService entityService;

    @Autowired
    SqlService sqlService;

    @Autowired
    SqlAction sqlAction;

    @Test
    void switchesDataSourceAndRestoresIt() {
        // The SQL variants are keyed by database type name, and resolveSQL picks the one for the
        // current data source.
        JSONObject sqlList = new JSONObject().put("postgresql", "select 'pg'").put("mysql", "select 'my'");
        assertEquals("postgresql", sqlService.getDbTypeName());
        assertEquals("select 'pg'", sqlService.resolveSQL(sqlList));
        // The switch holds only while the lambda runs. The assertions after it confirm that the
        // postgresql data source is current again.
        DynamicDataSource.withDataSource("mysql", () -> {
            assertEquals("mysql", sqlService.getDbTypeName());
            assertEquals("select 'my'", sqlService.resolveSQL(sqlList));
            // An empty parameter object means no named parameters and no paging.
            String version = sqlService.querySQL("version", "select version() v", new JSONObject())
                    .getJSONObject(0).getString("v");
            assertTrue(version.contains("MariaDB"), version);
        });
        assertEquals("postgresql", sqlService.getDbTypeName());
        // When no entry exists for the current database type, resolveSQL throws ServiceException
        // and never falls back to another variant.
        assertThrows(ServiceException.class, () -> sqlService.resolveSQL(new JSONObject().put("oracle", "select 1")));
    }

    @Test
    void failedSaveRollsBackEveryStatement() {
        // The second item's name is too long for its column, so its insert fails after the order
        // and the first item have already been written.
        JSONObject order = new JSONObject().put("f_name", "rollback-order").put("items", new JSONArray()
                .put(new JSONObject().put("f_name", "rollback-item"))
                .put(new JSONObject().put("f_name", "name longer than its column")));
        assertThrows(RuntimeException.class, () -> entityService.partialSave("t_order", order));
        // Both lookups must come back empty, which shows that the earlier inserts in the same save
        // were rolled back too.
        assertTrue(entityService.getByCondition("t_order",
                EntityService.getCondition().eq("f_name", "rollback-order")).isEmpty());
        assertTrue(entityService.getByCondition("t_order_item",
                EntityService.getCondition().eq("f_name", "rollback-item")).isEmpty());

        // 事务外的会话关闭后连接回到连接池
        HikariPoolMXBean pool = DynamicDataSource.getWrapper().getHikariPoolMXBean();
        // Active connections are sampled before and after two calls that run outside any
        // transaction. Equal counts show that each session's end listener released its connection.
        int active = pool.getActiveConnections();
        sqlAction.query("outside", "select 1 one", new QueryParams.Builder().build());
        sqlAction.exec("outside", "update t_dict set f_value = f_value where 1 = 0");
        assertEquals(active, pool.getActiveConnections());
    }
}
