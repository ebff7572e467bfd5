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
import com.af.v4.system.common.jpa.service.SqlService;

import java.util.Date;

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

    private JSONArray findBy(String entityName, String column, Object value) {
        return entityService.getByCondition(entityName, EntityService.getCondition().eq(column, value));
    }

    private String saveOrderWithItems(String name) {
        JSONObject order = new JSONObject().put("f_name", name).put("items", new JSONArray()
                .put(new JSONObject().put("f_name", name + "-a").put("f_type", "normal"))
                .put(new JSONObject().put("f_name", name + "-b").put("f_type", "normal")));
        return entityService.partialSave("t_order", order).getString("id");
    }

    @Test
    void partialSaveInsertsWithChildrenAndReferencesThenUpdates() {
        String customerId = entityService.partialSave("t_customer", new JSONObject().put("f_name", "ps")).getString("id");
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("f_name", "ps-apple").put("f_type", "normal"))
                .put(new JSONObject().put("f_name", "ps-card").put("f_type", "gift").put("f_message", "hi"));
        JSONObject order = new JSONObject().put("f_name", "ps").put("f_amount", 9.5).put("f_customer_id", customerId)
                .put("items", items).put("invoice", new JSONObject().put("f_title", "ps-invoice"));
        String orderId = entityService.partialSave("t_order", order).getString("id");

        JSONObject saved = entityService.getById("t_order", orderId);
        assertEquals(1, saved.getInt("version"));
        assertEquals(customerId, saved.get("f_customer_id").toString());
        assertEquals(2, findBy("t_order_item", "f_order_id", orderId).length());
        String giftId = items.getJSONObject(1).getString("id");
        assertEquals(32, giftId.length());
        assertEquals("hi", entityService.getById("t_item_gift", giftId).getString("f_message"));
        assertTrue(entityService.findAllByIds("t_item_gift", new JSONArray().put(items.getJSONObject(0).get("id"))).isEmpty());
        assertEquals("ps-invoice", entityService.getById("t_invoice", orderId).getString("f_title"));

        entityService.partialSave("t_order", new JSONObject().put("id", orderId).put("version", 1).put("f_name", "ps-2"));
        JSONObject updated = entityService.getById("t_order", orderId);
        assertEquals(2, updated.getInt("version"));
        assertEquals("ps-2", updated.getString("f_name"));
    }

    @Test
    void staleVersionIsRejectedAndChangesNothing() {
        String orderId = entityService.partialSave("t_order", new JSONObject().put("f_name", "vc")).getString("id");
        JSONObject stale = new JSONObject().put("id", orderId).put("version", 0).put("f_name", "vc-2");
        assertThrows(ServiceException.class, () -> entityService.partialSave("t_order", stale));
        JSONObject row = entityService.getById("t_order", orderId);
        assertEquals("vc", row.getString("f_name"));
        assertEquals(1, row.getInt("version"));
    }

    @Test
    void idGeneratorsAndSensitiveLog(CapturedOutput output) {
        JSONArray ids = entityService.partialSave("t_customer", new JSONArray()
                .put(new JSONObject().put("f_name", "seq-1").put("f_phone", "13812345678"))
                .put(new JSONObject().put("f_name", "seq-2")));
        assertEquals(2, ids.length());
        assertEquals(ids.getJSONObject(0).getLong("id") + 1, ids.getJSONObject(1).getLong("id"));
        assertEquals("13812345678", entityService.getById("t_customer", ids.getJSONObject(0).get("id")).getString("f_phone"));
        assertTrue(output.getOut().contains("\"f_phone\":\"138****5678\""));
        assertFalse(output.getOut().contains("13812345678"));

        entityService.partialSave("t_dict", new JSONObject().put("id", "as1").put("f_value", "old"));
        entityService.partialSave("t_dict", new JSONObject().put("id", "as1").put("f_value", "new"));
        assertEquals("new", entityService.getById("t_dict", "as1").getString("f_value"));
        assertEquals(1, findBy("t_dict", "id", "as1").length());
    }

    @Test
    void saveByKeyInsertsCoversOrRejects() {
        JSONArray keys = new JSONArray().put("f_name");
        String id = entityService.saveByKey("t_customer", new JSONObject().put("f_name", "sk").put("f_phone", "1"), keys)
                .getString("id");
        JSONObject covered = entityService.saveByKey("t_customer", new JSONObject().put("f_name", "sk").put("f_phone", "2"), keys);
        assertEquals(id, covered.getString("id"));
        assertEquals("2", entityService.getById("t_customer", id).getString("f_phone"));
        assertThrows(ServiceException.class, () ->
                entityService.saveByKey("t_customer", new JSONObject().put("f_name", "sk"), keys, false));

        entityService.partialSave("t_customer", new JSONObject().put("f_name", "sk"));
        assertThrows(ServiceException.class, () ->
                entityService.saveByKey("t_customer", new JSONObject().put("f_name", "sk"), keys));
    }

    @Test
    void overrideSaveReplacesTheRowsOfTheForeignKey() {
        String orderId = saveOrderWithItems("ov");
        entityService.overrideSave("t_order_item", new JSONArray()
                .put(new JSONObject().put("f_name", "ov-new").put("f_order_id", orderId)), "f_order_id", orderId);
        JSONArray items = findBy("t_order_item", "f_order_id", orderId);
        assertEquals(1, items.length());
        assertEquals("ov-new", items.getJSONObject(0).getString("f_name"));
    }

    @Test
    void partialSaveWithShardingWritesTheMonthTable() {
        String table = "t_order_" + DateUtil.format(new Date(), "yyyyMM");
        sqlService.execSQL("drop", "drop table if exists " + table);
        sqlService.execSQL("create", "create table " + table + " (like t_order including all)");
        entityService.partialSaveWithSharding("t_order", new JSONObject().put("f_name", "sh-1"), "yyyyMM");
        JSONObject always = entityService.partialSaveWithSharding("t_order",
                new JSONObject().put("id", 90001).put("f_name", "sh-2"), "yyyyMM", true);
        assertEquals("90001", always.getString("id"));

        JSONArray rows = sqlService.querySQL("sharded", "select id, f_name from " + table + " order by f_name", new JSONObject());
        assertEquals(2, rows.length());
        assertEquals(90001, rows.getJSONObject(1).getInt("id"));
        assertTrue(findBy("t_order", "f_name", "sh-1").isEmpty());
    }

    @Test
    void clickhouseDataSourceSavesThroughClickhouseService() {
        JSONArray rows = new JSONArray()
                .put(new JSONObject().put("id", "ck1").put("f_value", "ck"))
                .put(new JSONObject().put("id", "ck2").put("f_value", "ck"));
        DynamicDataSource.withDataSource("clickhouse", () ->
                assertTrue(entityService.partialSave("t_dict", rows).isEmpty()));
        assertEquals(2, findBy("t_dict", "f_value", "ck").length());
    }
}
