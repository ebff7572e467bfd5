/*
 * Tests SqlService's named SQL against the example application: rendering templates with
 * parameters, environment values and plugin objects, plus paging, totals and update counts.
 * saveOrders inserts t_order rows named prefix plus index with the given amounts. names joins the
 * f_name values of a result in order, so each test checks which rows a query returned through its
 * own prefix.
 */
package com.af.v4.system.common.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.jpa.example.ExampleApplication;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.jpa.service.SqlService;
import com.af.v4.system.common.plugins.core.CommonTools;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
class SqlServiceTest {
    @Autowired
    EntityService entityService;

    @Autowired
    SqlService sqlService;

    private void saveOrders(String prefix, double... amounts) {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < amounts.length; i++) {
            rows.put(new JSONObject().put("f_name", prefix + i).put("f_amount", amounts[i]));
        }
        entityService.partialSave("t_order", rows);
    }

    private static String names(JSONArray rows) {
        StringBuilder names = new StringBuilder();
        rows.forEach(row -> names.append(((JSONObject) row).get("f_name")).append(' '));
        return names.toString().trim();
    }

    @Test
    void getSqlRendersParamsEnvResourceAndPlugins() {
        JSONObject params = new JSONObject().put("prefix", "abc");
        assertEquals("select id, f_name, f_amount from t_order where f_name like 'abc%' order by id",
                sqlService.getSQL("orderPage", params).trim());
        // getSQL adds a commonTools entry to the params object it is given, so the caller's
        // JSONObject is changed by the call.
        assertInstanceOf(CommonTools.class, params.get("commonTools"));
        // dictByEnv reads the PATH environment variable, so the expected text is built from the
        // same value.
        assertEquals("select id, f_value from t_dict where '" + System.getenv("PATH") + "' <> '' order by id",
                sqlService.getSQL("dictByEnv", new JSONObject()).trim());
        assertThrows(ServiceException.class, () -> sqlService.getSQL("noSuchSql", new JSONObject()));
    }

    @Test
    void namedQueryReturnsTheRequestedPage() {
        saveOrders("qp", 1, 2, 3);
        // Over qp0, qp1 and qp2, page 2 with size 2 holds only qp2. With a page size alone the
        // first page is returned, and with no paging all three rows come back.
        assertEquals("qp2", names(sqlService.query("orderPage", new JSONObject().put("prefix", "qp"), 2, 2)));
        assertEquals("qp0 qp1", names(sqlService.query("orderPage", new JSONObject().put("prefix", "qp"), 2)));
        assertEquals("qp0 qp1 qp2", names(sqlService.query("orderPage", new JSONObject().put("prefix", "qp"))));
    }

    @Test
    void queryTotalSumsAndCountsWithoutOrderBy() {
        saveOrders("qt", 1.5, 2.5);
        JSONObject byArray = sqlService.queryTotal("orderPage",
                new JSONObject().put("prefix", "qt").put("sums", new JSONArray().put("f_amount")));
        // compareTo ignores scale, so 4.00 matches the sum 1.5 + 2.5 whatever scale the database
        // returns; n is the number of rows.
        assertEquals(0, new BigDecimal("4.00").compareTo(byArray.getBigDecimal("f_amount")));
        assertEquals(2, byArray.getInt("n"));
        JSONObject byObject = sqlService.queryTotal("orderPage",
                new JSONObject().put("prefix", "qt").put("sums", new JSONObject().put("total", "f_amount")));
        assertEquals(0, new BigDecimal("4.00").compareTo(byObject.getBigDecimal("total")));
        // A plain string, empty here, is accepted as params, and the total over t_dict must count
        // every row as getCount does.
        assertEquals(entityService.getCount("t_dict"), sqlService.queryTotal("dictByEnv", "").getLong("n"));
        // 窗口函数中的 order by 不是整句的排序
        JSONObject ranked = sqlService.queryTotal("orderRank",
                new JSONObject().put("prefix", "qt").put("sums", new JSONArray().put("f_amount")));
        assertEquals(2, ranked.getInt("n"));
        // A sums entry that carries SQL text has to be rejected with ServiceException instead of
        // being placed into the query.
        assertThrows(ServiceException.class, () -> sqlService.queryTotal("orderPage", new JSONObject().put("prefix", "qt")
                .put("sums", new JSONArray().put("f_amount) f_amount from t_order --"))));
    }

    @Test
    void execReturnsTheAffectedRowCount() {
        entityService.partialSave("t_dict", new JSONArray()
                .put(new JSONObject().put("id", "ex1").put("f_value", "ex-old"))
                .put(new JSONObject().put("id", "ex2").put("f_value", "ex-old")));
        // renameDict updates both ex-old rows, so exec returns 2; execSQL returns 1 for its
        // single-row delete, leaving ex2 renamed.
        assertEquals(2, sqlService.exec("renameDict", new JSONObject().put("from", "ex-old").put("to", "ex-new")));
        assertEquals(1, sqlService.execSQL("delete", "delete from t_dict where id = 'ex1'"));
        assertEquals("ex-new", entityService.getById("t_dict", "ex2").getString("f_value"));
    }
}
