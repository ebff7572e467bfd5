/*
 * Integration tests for EntityService lookups, deletes and table checks, plus paged queries
 * through SqlService. Rows go into the shared t_dict table with test-specific ids and values, so
 * each assertion counts only its own rows, or compares against a baseline taken first. hasTable is
 * exercised with and without a date-pattern suffix, on the default data source and on the mysql
 * data source.
 */
package com.af.v4.system.common.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.example.ExampleApplication;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.jpa.service.SqlService;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
class EntityLookupTest {
    @Autowired
    EntityService entityService;

    @Autowired
    SqlService sqlService;

    /**
     * Arguments come as alternating id and value, so an odd count makes idValuePairs[i + 1] throw
     * ArrayIndexOutOfBoundsException. All rows are saved in one partialSave call.
     */
    private void saveDicts(String... idValuePairs) {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < idValuePairs.length; i += 2) {
            rows.put(new JSONObject().put("id", idValuePairs[i]).put("f_value", idValuePairs[i + 1]));
        }
        entityService.partialSave("t_dict", rows);
    }

    /**
     * Ids are joined in row order with single spaces, and the trailing space is trimmed; for
     * example, rows lk2 and lk1 give "lk2 lk1".
     */
    private static String ids(JSONArray rows) {
        StringBuilder ids = new StringBuilder();
        rows.forEach(row -> ids.append(((JSONObject) row).get("id")).append(' '));
        return ids.toString().trim();
    }

    @Test
    void lookupsReturnExactlyTheMatchingRows() {
        // Other tests also write to t_dict, so the count is taken first and the check is for
        // exactly three more rows.
        long count = entityService.getCount("t_dict");
        saveDicts("lk1", "lk-a", "lk2", "lk-a", "lk3", "lk-b");
        assertEquals(count + 3, entityService.getCount("t_dict"));
        assertEquals(count + 3, entityService.findAll("t_dict").length());

        assertEquals("lk-b", entityService.getById("t_dict", "lk3").getString("f_value"));
        // An id with no row gives null, not an empty object.
        assertNull(entityService.getById("t_dict", "lk-unknown"));

        // The first argument limits the selected columns to id, which is why each row has exactly
        // one key; ordering by id desc puts lk2 before lk1.
        JSONArray rows = entityService.getByCondition("id", "t_dict",
                EntityService.getCondition().eq("f_value", "lk-a"), "id desc");
        assertEquals("lk2 lk1", ids(rows));
        assertEquals(1, rows.getJSONObject(0).length());
        assertEquals("lk1", ids(entityService.getByCondition("t_dict",
                EntityService.getCondition().eq("f_value", "lk-a").and().eq("id", "lk1"))));

        // 同一列出现两次时各自绑定自己的值
        assertTrue(entityService.getByCondition("t_dict",
                EntityService.getCondition().eq("id", "lk1").and().eq("id", "lk2")).isEmpty());
        // Only the two listed ids are fetched, even though lk2 matches the same value.
        assertEquals(2, entityService.findAllByIds("t_dict", new JSONArray().put("lk1").put("lk3")).length());

        assertTrue(entityService.hasEntity("t_dict"));
        assertFalse(entityService.hasEntity("t_unknown"));
        assertEquals("id", entityService.getTablePrimaryKey("t_order"));
    }

    @Test
    void deletesRemoveExactlyTheListedRows() {
        // Ids with a single quote check that delete and deleteAllByIds match such ids exactly.
        saveDicts("dl'1", "dl", "dl2", "dl", "dl'3", "dl", "dl4", "dl");
        assertEquals(1, entityService.delete("t_dict", "dl'1"));
        assertEquals(2, entityService.deleteAllByIds("t_dict", new JSONArray().put("dl2").put("dl'3")));
        // Only dl4 was not deleted, so it is the only row still holding that value.
        assertEquals("dl4", ids(entityService.getByCondition("t_dict", EntityService.getCondition().eq("f_value", "dl"))));
    }

    @Test
    void hasTableOnPostgresAndMariaDb() {
        // The month suffix matches the "yyyyMM" pattern that is passed to hasTable further down.
        String month = DateUtil.format(new Date(), "yyyyMM");
        sqlService.execSQL("create", "create table if not exists t_dict_" + month + " (like t_dict)");
        assertTrue(entityService.hasTable("t_dict"));
        assertFalse(entityService.hasTable("t_missing"));
        // With a pattern, the check is for the table whose name is followed by today's formatted
        // suffix, which is the table created just above.
        assertTrue(entityService.hasTable("t_dict", "yyyyMM"));
        assertFalse(entityService.hasTable("t_customer", "yyyyMM"));
        assertTrue(entityService.hasTable("t_invoice", "unknown"));
        // 不存在的结果不缓存
        sqlService.execSQL("drop", "drop table if exists t_later");
        assertFalse(entityService.hasTable("t_later"));
        sqlService.execSQL("create", "create table t_later (id int)");
        assertTrue(entityService.hasTable("t_later"));

        // Tables exist separately on each data source: t_invoice is found on the default one but
        // not on mysql.
        DynamicDataSource.withDataSource("mysql", () -> {
            sqlService.execSQL("create", "create table if not exists t_maria_only (id int)");
            assertTrue(entityService.hasTable("t_maria_only"));
            assertFalse(entityService.hasTable("t_maria_missing"));
            assertFalse(entityService.hasTable("t_invoice"));
        });
    }

    @Test
    void querySqlReturnsOnlyTheRequestedPage() {
        // Five matching rows; with pageNo 2 and pageSize 2 the offset is 2, so pg3 and pg4 are
        // returned.
        saveDicts("pg1", "pg", "pg2", "pg", "pg3", "pg", "pg4", "pg", "pg5", "pg");
        String sql = "select id from t_dict where f_value = 'pg' order by id";
        assertEquals("pg3 pg4", ids(sqlService.querySQL("page", sql, new JSONObject().put("pageNo", 2).put("pageSize", 2))));
        // An empty parameter object applies no paging, so all five rows come back in id order.
        assertEquals("pg1 pg2 pg3 pg4 pg5", ids(sqlService.querySQL("all", sql, new JSONObject())));
    }
}
