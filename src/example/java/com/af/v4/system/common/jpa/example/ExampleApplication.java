/*
 * Starts the Spring context, then saves an order with two detail items through EntityService,
 * reads the order back by id, and prints the first page of the query named orderPage through
 * SqlService. The steps run in this order because the read-back needs the id the save returned.
 */
package com.af.v4.system.common.jpa.example;

import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.jpa.service.SqlService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例应用：保存一个带两条明细的订单，按ID读回，再查询SQL文件的第1页
 */
@SpringBootApplication(scanBasePackages = "com.af.v4")
public class ExampleApplication {
    /**
     * 启动
     *
     * @param args 参数
     */
    public static void main(String[] args) {
        // try-with-resources closes the context once the demo finishes, so the program ends.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            EntityService entityService = context.getBean(EntityService.class);
            JSONArray items = new JSONArray()
                    .put(new JSONObject().put("f_name", "苹果").put("f_type", "normal").put("f_qty", 3))
                    .put(new JSONObject().put("f_name", "贺卡").put("f_type", "gift").put("f_qty", 1)
                            .put("f_message", "生日快乐"));
            JSONObject order = new JSONObject().put("f_name", "示例订单").put("f_amount", 25.5).put("items", items);
            // The order id is taken from the "id" key of the object that partialSave returns.
            Object orderId = entityService.partialSave("t_order", order).get("id");
            // items is the same array put into order, so the ids printed are whatever the save
            // leaves on those item objects.
            System.out.println("保存的订单：" + orderId + "，明细：" + items.getJSONObject(0).get("id")
                    + "，" + items.getJSONObject(1).get("id"));
            System.out.println("读回的订单：" + entityService.getById("t_order", orderId));
            JSONArray page = context.getBean(SqlService.class)
                    .query("orderPage", new JSONObject().put("prefix", "示例"), 1, 10);
            System.out.println("SQL文件第1页：" + page);
        }
    }
}
