/*
 * Integration tests for EntityService's save operations. They cover nested children and one-to-one
 * records, optimistic version checks, id generation, masking of sensitive fields in the log,
 * key-based upsert, replacing the rows of a foreign key, month-sharded tables, and saving on other
 * data sources. Saves take a JSONObject or a JSONArray. Tests read the generated ids either from
 * the result or from the input objects, which the save fills in. Output is captured so that the
 * masked log text can be checked.
 */
package com.af.v4.system.common.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.example.ExampleApplication;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.jpa.service.MetaDataService;
import com.af.v4.system.common.jpa.service.SqlService;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@SpringBootTest(classes = ExampleApplication.class)
@ExtendWith(OutputCaptureExtension.class)
class EntitySaveTest {
    @Autowired
    EntityService entityService;

    @Autowired
    SqlService sqlService;

    @Autowired
    MetaDataService metaDataService;

    /**
     * Shorthand for a single equality condition on one column of an entity.
     */
    private JSONArray findBy(String entityName, String column, Object value) {
        return entityService.getByCondition(entityName, EntityService.getCondition().eq(column, value));
    }

    /**
     * Saves an order with two items of type normal and returns the order's generated id.
     */
    private String saveOrderWithItems(String name) {
        JSONObject order = new JSONObject().put("f_name", name).put("items", new JSONArray()
                .put(new JSONObject().put("f_name", name + "-a").put("f_type", "normal"))
                .put(new JSONObject().put("f_name", name + "-b").put("f_type", "normal")));
        return entityService.partialSave("t_order", order).getString("id");
    }

    @Test
    void partialSaveInsertsWithChildrenAndReferencesThenUpdates() {
        // The customer's generated id is then put on the order as its foreign key.
        String customerId = entityService.partialSave("t_customer", new JSONObject().put("f_name", "ps")).getString("id");
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("f_name", "ps-apple").put("f_type", "normal"))
                .put(new JSONObject().put("f_name", "ps-card").put("f_type", "gift").put("f_message", "hi"));
        // One save writes the order, its two items and its invoice; the item array and the invoice
        // object are nested under the order.
        JSONObject order = new JSONObject().put("f_name", "ps").put("f_amount", 9.5).put("f_customer_id", customerId)
                .put("items", items).put("invoice", new JSONObject().put("f_title", "ps-invoice"));
        String orderId = entityService.partialSave("t_order", order).getString("id");

        JSONObject saved = entityService.getById("t_order", orderId);
        // A newly inserted row starts at version 1.
        assertEquals(1, saved.getInt("version"));
        assertEquals(customerId, saved.get("f_customer_id").toString());
        assertEquals(2, findBy("t_order_item", "f_order_id", orderId).length());
        // The save writes generated ids back into the nested input objects, so the gift item's id
        // can be read from the array. Its length of 32 fits a GUID without dashes.
        String giftId = items.getJSONObject(1).getString("id");
        assertEquals(32, giftId.length());
        assertEquals("hi", entityService.getById("t_item_gift", giftId).getString("f_message"));
        // The normal item is not of the gift subclass, so t_item_gift has no row for its id.
        assertTrue(entityService.findAllByIds("t_item_gift", new JSONArray().put(items.getJSONObject(0).get("id"))).isEmpty());
        // The invoice is looked up by the order's own id, so it shares its parent's primary key.
        assertEquals("ps-invoice", entityService.getById("t_invoice", orderId).getString("f_title"));

        // Passing the current version 1 lets the update go through, and the version is then raised
        // to 2.
        entityService.partialSave("t_order", new JSONObject().put("id", orderId).put("version", 1).put("f_name", "ps-2"));
        JSONObject updated = entityService.getById("t_order", orderId);
        assertEquals(2, updated.getInt("version"));
        assertEquals("ps-2", updated.getString("f_name"));

        // normal 不是子类 abnormal,card 的鉴别值；只改父表列的礼品明细不更新子表
        String appleId = items.getJSONObject(0).getString("id");
        // A normal item is given an explicit NULL for f_card_no, and a gift item is saved with
        // only parent-table columns. Both must still update f_name.
        entityService.partialSave("t_order_item", new JSONObject().put("id", appleId).put("f_type", "normal")
                .put("f_name", "ps-apple-2").put("f_card_no", JSONObject.NULL));
        entityService.partialSave("t_order_item", new JSONObject().put("id", giftId).put("f_type", "gift").put("f_name", "ps-card-2"));
        assertEquals("ps-apple-2", entityService.getById("t_order_item", appleId).getString("f_name"));
        assertEquals("ps-card-2", entityService.getById("t_order_item", giftId).getString("f_name"));

        // 文本外键主键原样写回
        JSONObject info = new JSONObject().put("f_title", "ps-info");
        // The dept's text id is copied into the nested info object as its id, and the info row is
        // stored under that id.
        entityService.partialSave("t_dept", new JSONObject().put("id", "ps-dept").put("f_name", "ps").put("info", info));
        assertEquals("ps-dept", info.getString("id"));
        assertEquals("ps-info", entityService.getById("t_dept_info", "ps-dept").getString("f_title"));

        // 单引号与反斜杠原样保存
        String text = "it's C:\\temp";
        // The same round trip runs on both data sources. The table is created if missing, so the
        // mysql data source has its own t_dict.
        for (String dataSource : List.of("master", "mysql")) {
            DynamicDataSource.withDataSource(dataSource, () -> {
                sqlService.execSQL("create", "create table if not exists t_dict (id varchar(32) primary key, f_value varchar(50))");
                entityService.partialSave("t_dict", new JSONObject().put("id", "ps-quote").put("f_value", text));
                assertEquals(text, entityService.getById("t_dict", "ps-quote").getString("f_value"));
            });
        }
    }

    @Test
    void staleVersionIsRejectedAndChangesNothing() {
        String orderId = entityService.partialSave("t_order", new JSONObject().put("f_name", "vc")).getString("id");
        // Version 0 is behind the stored version 1.
        JSONObject stale = new JSONObject().put("id", orderId).put("version", 0).put("f_name", "vc-2");
        assertThrows(ServiceException.class, () -> entityService.partialSave("t_order", stale));
        JSONObject row = entityService.getById("t_order", orderId);
        // After the rejected save, both the name and the version are unchanged.
        assertEquals("vc", row.getString("f_name"));
        assertEquals(1, row.getInt("version"));
    }

    @Test
    void idGeneratorsAndSensitiveLog(CapturedOutput output) {
        // Two customers saved in one call get ids in the order they were given.
        JSONArray ids = entityService.partialSave("t_customer", new JSONArray()
                .put(new JSONObject().put("f_name", "seq-1").put("f_phone", "13812345678"))
                .put(new JSONObject().put("f_name", "seq-2")));
        assertEquals(2, ids.length());
        // Sequence ids are consecutive here, so the second is exactly one more than the first.
        assertEquals(ids.getJSONObject(0).getLong("id") + 1, ids.getJSONObject(1).getLong("id"));
        assertEquals("13812345678", entityService.getById("t_customer", ids.getJSONObject(0).get("id")).getString("f_phone"));
        // The stored phone is intact, but the log shows only its first three and last four digits
        // and never the full number.
        assertTrue(output.getOut().contains("\"f_phone\":\"138****5678\""));
        assertFalse(output.getOut().contains("13812345678"));

        // t_dict ids are assigned by the caller, so a second save with the same id updates that
        // row and adds no new one.
        entityService.partialSave("t_dict", new JSONObject().put("id", "as1").put("f_value", "old"));
        entityService.partialSave("t_dict", new JSONObject().put("id", "as1").put("f_value", "new"));
        assertEquals("new", entityService.getById("t_dict", "as1").getString("f_value"));
        assertEquals(1, findBy("t_dict", "id", "as1").length());
    }

    @Test
    void saveByKeyInsertsCoversOrRejects() {
        // f_name is the lookup key for saveByKey.
        JSONArray keys = new JSONArray().put("f_name");
        String id = entityService.saveByKey("t_customer", new JSONObject().put("f_name", "sk").put("f_phone", "1"), keys)
                .getString("id");
        // A second save with an existing key updates the matching row and returns its id.
        JSONObject covered = entityService.saveByKey("t_customer", new JSONObject().put("f_name", "sk").put("f_phone", "2"), keys);
        assertEquals(id, covered.getString("id"));
        assertEquals("2", entityService.getById("t_customer", id).getString("f_phone"));
        // With the extra false argument, an existing key is rejected and no update is made.
        assertThrows(ServiceException.class, () ->
                entityService.saveByKey("t_customer", new JSONObject().put("f_name", "sk"), keys, false));

        // A second row with the same name means the key now matches two rows, and saveByKey then
        // throws.
        entityService.partialSave("t_customer", new JSONObject().put("f_name", "sk"));
        assertThrows(ServiceException.class, () ->
                entityService.saveByKey("t_customer", new JSONObject().put("f_name", "sk"), keys));
    }

    @Test
    void overrideSaveReplacesTheRowsOfTheForeignKey() {
        String orderId = saveOrderWithItems("ov");
        // All item rows of the order are replaced by the single row given, so both of the original
        // items are gone.
        entityService.overrideSave("t_order_item", new JSONArray()
                .put(new JSONObject().put("f_name", "ov-new").put("f_order_id", orderId)), "f_order_id", orderId);
        JSONArray items = findBy("t_order_item", "f_order_id", orderId);
        assertEquals(1, items.length());
        assertEquals("ov-new", items.getJSONObject(0).getString("f_name"));

        // 文本外键，实体名与表名不同
        entityService.partialSave("t_dept", new JSONObject().put("id", "ov-dept").put("emps", new JSONArray()
                .put(new JSONObject().put("f_name", "ov-a")).put(new JSONObject().put("f_name", "ov-b"))));
        // The entity name dept_emp differs from its table name, and the foreign key holds text.
        entityService.overrideSave("dept_emp", new JSONArray()
                .put(new JSONObject().put("f_name", "ov-c").put("f_dept_id", "ov-dept")), "f_dept_id", "ov-dept");
        JSONArray emps = findBy("dept_emp", "f_dept_id", "ov-dept");
        assertEquals(1, emps.length());
        assertEquals("ov-c", emps.getJSONObject(0).getString("f_name"));
    }

    @Test
    void partialSaveWithShardingWritesTheMonthTable() {
        String month = DateUtil.format(new Date(), "yyyyMM");
        String table = "t_order_" + month;
        // The month table is recreated empty with t_order's structure, so only this test's rows
        // are counted.
        sqlService.execSQL("drop", "drop table if exists " + table);
        sqlService.execSQL("create", "create table " + table + " (like t_order including all)");
        entityService.partialSaveWithSharding("t_order", new JSONObject().put("f_name", "sh-1"), "yyyyMM");
        // With the trailing true, the given id 90001 is kept and returned.
        JSONObject always = entityService.partialSaveWithSharding("t_order",
                new JSONObject().put("id", 90001).put("f_name", "sh-2"), "yyyyMM", true);
        assertEquals("90001", always.getString("id"));

        JSONArray rows = sqlService.querySQL("sharded", "select id, f_name from " + table + " order by f_name", new JSONObject());
        assertEquals(2, rows.length());
        // Ordering by f_name puts sh-2 second, and that row carries id 90001.
        assertEquals(90001, rows.getJSONObject(1).getInt("id"));
        // The sharded save did not write to the base t_order table.
        assertTrue(findBy("t_order", "f_name", "sh-1").isEmpty());

        // 子类实体分表保存，不改动父实体缓存的元数据
        String itemTable = "t_order_item_" + month;
        sqlService.execSQL("drop", "drop table if exists " + itemTable);
        sqlService.execSQL("create", "create table " + itemTable + " (like t_order_item including all)");
        // A t_item_card row goes into the month copy of t_order_item, which is its parent's table.
        entityService.partialSaveWithSharding("t_item_card", new JSONObject().put("f_name", "sh-card"), "yyyyMM");
        assertEquals(1, sqlService.querySQL("sharded", "select id from " + itemTable, new JSONObject()).length());
        // The cached metadata of the parent entity still has no inverses after the subclass's
        // sharded save.
        assertTrue(metaDataService.getMetaMapItemByKey("t_order_item").getInverses().isEmpty());
    }

    @Test
    void clickhouseDataSourceSavesThroughClickhouseService() {
        JSONArray rows = new JSONArray()
                .put(new JSONObject().put("id", "ck1").put("f_value", "ck"))
                .put(new JSONObject().put("id", "ck2").put("f_value", "ck"));
        // On the clickhouse data source, partialSave returns an empty array, with no ids.
        DynamicDataSource.withDataSource("clickhouse", () ->
                assertTrue(entityService.partialSave("t_dict", rows).isEmpty()));
        // This lookup runs after the data source has been restored, and it expects both rows saved
        // above.
        assertEquals(2, findBy("t_dict", "f_value", "ck").length());
    }
}
