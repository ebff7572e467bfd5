package com.af.v4.system.common.resource.mapper;

import cn.hutool.core.util.ReflectUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 插件映射器：读取类路径上所有 plugins.xml（&lt;cfg&gt;&lt;plugin alias='别名' class='类名'/&gt;&lt;/cfg&gt;），为每个条目建立实例
 * <p>
 * 替身：代替af-v4 resource模块的同名类，只含本模块调用的成员
 * </p>
 */
@Component
public class PluginMapper {
    /**
     * 别名 -> 插件实例
     */
    private final Map<String, Object> pluginMap = new HashMap<>();

    /**
     * 构造：加载所有插件
     */
    public PluginMapper() {
        SqlMapper.forEachEntry("plugins.xml", "plugin", (file, entry) ->
                pluginMap.put(entry.attributeValue("alias"), ReflectUtil.newInstance(entry.attributeValue("class"))));
    }

    /**
     * 获取插件
     *
     * @return 别名 -> 插件实例
     */
    public Map<String, Object> getPluginMap() {
        return pluginMap;
    }
}
