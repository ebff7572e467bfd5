/*
 * Checks the metadata that MetaDataService builds from the example application's entity mappings.
 * This covers id name and generator, column types, one-to-many links, many-to-one inverses, and
 * the foreign keys that child entities keep to their parents. The second test covers subclass
 * metadata and merging one entity's inverse ids and subclasses into a copy of another. It also
 * checks the message printed for a module without subclass.xml, and a reload of metadata for every
 * data source. Both tests read the same mapping files through the shared beans, so the expected
 * values follow those files.
 */
package com.af.v4.system.common.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.config.DynamicDataSourceConfig;
import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;
import com.af.v4.system.common.jpa.enums.IDTypeEnum;
import com.af.v4.system.common.jpa.example.ExampleApplication;
import com.af.v4.system.common.jpa.service.MetaDataService;
import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.types.MetaData;
import com.af.v4.system.common.jpa.types.SubClasses;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Output capture lets the second test read what loadSubclassMap prints to standard out.
 */
@SpringBootTest(classes = ExampleApplication.class)
@ExtendWith(OutputCaptureExtension.class)
class MetaDataServiceTest {
    @Autowired
    MetaDataService metaDataService;

    @Autowired
    SessionPool sessionPool;

    @Test
    void metaDataFromTheMappings() {
        MetaData order = metaDataService.getMetaMapItemByKey("t_order");
        assertEquals("t_order", order.getTableName());
        assertEquals("id", order.getIdName());
        assertEquals("id", order.getIdColName());
        assertEquals(ColumnTypeEnum.COL_LONG, order.getIdType());
        assertEquals(IDTypeEnum.ID_AUTO, order.getIdGenerator());
        assertEquals("version", order.getVerName());
        assertEquals(ColumnTypeEnum.COL_DECIMAL, order.getColumns().get("f_amount").type);
        assertEquals(ColumnTypeEnum.COL_STRING, order.getColumns().get("f_name").type);
        assertEquals("t_order_item", order.getLinks().get("items").col);
        assertEquals("t_invoice", order.getLinks().get("invoice").col);
        // getInverses maps the many-to-one foreign-key column to its target entity, while
        // getInverseid keeps that column's name and its type.
        assertEquals("t_customer", order.getInverses().get("f_customer_id"));
        assertEquals("f_customer_id", order.getInverseid().get("f_customer_id").col);
        assertEquals(ColumnTypeEnum.COL_LONG, order.getInverseid().get("f_customer_id").type);

        MetaData item = metaDataService.getMetaMapItemByKey("t_order_item");
        assertEquals(IDTypeEnum.ID_GUID, item.getIdGenerator());
        // 一对多集合：子实体关联到父实体的外键是集合的 <key column>
        assertEquals("f_order_id", item.getAssociations().get("t_order").col);

        MetaData customer = metaDataService.getMetaMapItemByKey("t_customer");
        // ID_SEQ is the one generator here whose sequence name is also checked.
        assertEquals(IDTypeEnum.ID_SEQ, customer.getIdGenerator());
        assertEquals("t_customer_seq", customer.getSequence());
        assertEquals(IDTypeEnum.ID_ASSIGNED, metaDataService.getMetaMapItemByKey("t_dict").getIdGenerator());
        assertEquals(IDTypeEnum.ID_FOREIGNER, metaDataService.getMetaMapItemByKey("t_invoice").getIdGenerator());

        // 双向一对多/多对一；联合主键不处理
        assertEquals("dept_emp", metaDataService.getMetaMapItemByKey("t_dept").getLinks().get("emps").col);
        MetaData emp = metaDataService.getMetaMapItemByKey("dept_emp");
        assertEquals("t_dept", emp.getInverses().get("f_dept_id"));
        assertEquals("f_dept_id", emp.getAssociations().get("t_dept").col);
        // An entity with a composite key is expected to give null rather than throw, unlike the
        // unknown name below.
        assertNull(metaDataService.getMetaMapItemByKey("t_pair_key"));

        ServiceException unknown = assertThrows(ServiceException.class,
                () -> metaDataService.getMetaMapItemByKey("t_unknown"));
        // The message has to name both the data source, master here, and the entity that was not
        // found.
        assertTrue(unknown.getMessage().contains("[master]") && unknown.getMessage().contains("[t_unknown]"));
    }

    @Test
    void subclassXmlAndAllDataSources(CapturedOutput output) {
        assertEquals(new SubClasses("f_type", "gift"),
                metaDataService.getMetaMapItemByKey("t_order_item").getSubclasses().get("t_item_gift"));
        // A subclass entity resolves to the entity it is stored with, here t_order_item.
        assertEquals("t_order_item", MetaDataService.getEntityLiftValueByKey("t_item_gift"));
        // 增强元数据：并入的逆关联ID与子类存到目标上
        MetaData item = metaDataService.getMetaMapItemByKey("t_order_item").copy();
        metaDataService.enchanceMetaData(item, "t_item_card");
        assertEquals("f_customer_id", item.getInverseid().get("f_customer_id").col);
        MetaData dict = metaDataService.getMetaMapItemByKey("t_dict").copy();
        metaDataService.enchanceMetaData(dict, "t_order_item");
        // Enhancing with t_order_item carries that entity's subclasses, such as t_item_gift, onto
        // the t_dict copy.
        assertEquals(new SubClasses("f_type", "gift"), dict.getSubclasses().get("t_item_gift"));

        DynamicDataSourceConfig config = new DynamicDataSourceConfig();
        config.setSubClass(List.of("order", "no_module"));
        // A fresh service built with only these two modules; no_module has no subclass.xml, so
        // loading prints a notice and the test goes on.
        new MetaDataService(config, sessionPool).loadSubclassMap();
        assertTrue(output.getOut().contains("no_module/模块下无subclass.xml文件"));

        // The check runs under withDataSource("mysql"), so getMetaMap is read for that source and
        // must hold the subclass t_item_gift as well as the mapped entities.
        metaDataService.loadAllMetaData();
        DynamicDataSource.withDataSource("mysql", () ->
                assertTrue(MetaDataService.getMetaMap().keySet().containsAll(
                        List.of("t_order", "t_order_item", "t_item_gift", "t_customer", "t_dict", "t_invoice"))));
        // Loading also fills the sensitive-mask map, where f_phone maps to the mask type
        // MOBILE_PHONE.
        assertEquals("MOBILE_PHONE", MetaDataService.getSensitiveMaskMap().get("f_phone"));
    }
}
