package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * SQL映射器：读取类路径上所有 sql.xml（&lt;cfg&gt;&lt;sql alias='名称' path='文件' …/&gt;&lt;/cfg&gt;），
 * path 相对于 sql.xml 所在目录
 * <p>
 * 替身：代替af-v4 resource模块的同名类，只含本模块调用的成员
 * </p>
 */
@Component
public class SqlMapper {
    /**
     * SQL名称 -> SQL资源
     */
    private final Map<String, SqlResource> resourceMap = new HashMap<>();

    /**
     * 构造：加载所有SQL资源
     */
    public SqlMapper() {
        forEachEntry("sql.xml", "sql", (file, entry) -> {
            JSONObject params = new JSONObject();
            for (Attribute attribute : entry.attributes()) {
                params.put(attribute.getName(), attribute.getValue());
            }
            String alias = (String) params.remove("alias");
            String path = (String) params.remove("path");
            String source = file.createRelative(path).getContentAsString(StandardCharsets.UTF_8);
            resourceMap.put(alias, new SqlResource(source, params));
        });
    }

    /**
     * 获取SQL资源
     *
     * @param name SQL名称
     * @return SQL资源
     * @throws ServiceException 未注册该名称
     */
    public SqlResource getResource(String name) {
        SqlResource resource = resourceMap.get(name);
        if (resource == null) {
            throw new ServiceException("未找到名为[" + name + "]的SQL", 404);
        }
        return resource;
    }

    /**
     * 遍历类路径上所有指定名称的配置文件的条目
     *
     * @param fileName  配置文件名
     * @param entryName 条目元素名
     * @param consumer  条目处理
     */
    static void forEachEntry(String fileName, String entryName, EntryConsumer consumer) {
        try {
            for (Resource file : new PathMatchingResourcePatternResolver().getResources("classpath*:**/" + fileName)) {
                try (InputStream input = file.getInputStream()) {
                    for (Element entry : new SAXReader().read(input).getRootElement().elements(entryName)) {
                        consumer.accept(file, entry);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("读取" + fileName + "失败", e);
        }
    }

    /**
     * 配置条目处理
     */
    interface EntryConsumer {
        /**
         * 处理一个条目
         *
         * @param file  所在配置文件
         * @param entry 条目
         * @throws Exception 处理失败
         */
        void accept(Resource file, Element entry) throws Exception;
    }

    /**
     * SQL资源
     */
    public static class SqlResource {
        private final String source;
        private final JSONObject jsonParams;

        /**
         * 构造
         *
         * @param source     SQL文件内容
         * @param jsonParams 条目的其他属性
         */
        public SqlResource(String source, JSONObject jsonParams) {
            this.source = source;
            this.jsonParams = jsonParams;
        }

        /**
         * 获取SQL文件内容
         *
         * @return SQL文件内容
         */
        public String getSource() {
            return source;
        }

        /**
         * 获取条目的其他属性
         *
         * @return 属性名 -> 属性值
         */
        public JSONObject getJsonParams() {
            return jsonParams;
        }
    }
}
