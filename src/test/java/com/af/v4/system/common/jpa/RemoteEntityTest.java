/*
 * Exercises EntityService's remote calls end to end through the client for the af-system service,
 * whose answer carries code, msg and data. The results are checked against local reads of t_dict.
 * Rows written remotely are deleted again, so the row count ends three below the count taken after
 * saving.
 */
package com.af.v4.system.common.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.jpa.example.ExampleApplication;
import com.af.v4.system.common.jpa.service.EntityService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
class RemoteEntityTest {
    private static final String SERVICE = "af-system";

    @Autowired
    EntityService entityService;

    @Test
    void remoteCallsSaveReadCountAndDelete() {
        JSONObject saved = entityService.remotePartialSave(SERVICE, "t_dict", new JSONObject().put("id", "rm1").put("f_value", "rm"));
        assertEquals(200, saved.getInt("code"));
        assertEquals("rm1", saved.getJSONObject("data").getString("id"));
        entityService.remotePartialSave(SERVICE, "t_dict", new JSONArray()
                .put(new JSONObject().put("id", "rm2").put("f_value", "rm"))
                .put(new JSONObject().put("id", "rm3").put("f_value", "rm")));

        assertEquals("rm", entityService.remoteGetById(SERVICE, "t_dict", "rm1").getJSONObject("data").getString("f_value"));
        JSONArray ids = new JSONArray().put("rm1").put("rm2");
        assertEquals(2, entityService.remoteFindAllByIds(SERVICE, "t_dict", ids).getJSONArray("data").length());
        // count is taken after the three remote saves, so both remote reads must see those rows,
        // and after the two deletes the count must drop by exactly three.
        long count = entityService.getCount("t_dict");
        assertEquals(count, entityService.remoteGetCount(SERVICE, "t_dict").getJSONObject("data").getLong("count"));
        assertEquals(count, entityService.remoteFindAll(SERVICE, "t_dict").getJSONArray("data").length());

        assertEquals(1, entityService.remoteDelete(SERVICE, "t_dict", "rm1").getJSONObject("data").getInt("count"));
        assertEquals(2, entityService.remoteDeleteAllByIds(SERVICE, "t_dict", new JSONArray().put("rm2").put("rm3"))
                .getJSONObject("data").getInt("count"));
        assertEquals(count - 3, entityService.getCount("t_dict"));
    }

    @Test
    void remoteErrorIsAnsweredNotThrown() {
        entityService.partialSave("t_dict", new JSONObject().put("id", "re1").put("f_value", "re"));
        // re1 already has f_value re, so saving another row on that key with isCover false is
        // refused. The refusal must come back as an answer with code 400, a message naming t_dict
        // and null data, not as an exception.
        JSONObject answer = entityService.remoteSaveByKey(SERVICE, "t_dict",
                new JSONObject().put("f_value", "re"), new JSONArray().put("f_value"), false);
        assertEquals(400, answer.getInt("code"));
        assertTrue(answer.getString("msg").contains("t_dict"));
        assertTrue(answer.isNull("data"));
    }
}
