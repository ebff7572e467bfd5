package com.af.v4.system.common.datasource.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 动态数据源配置，从配置项 af.datasource 绑定
 * <p>
 * 替身：代替af-v4 datasource模块的同名类，只含本模块调用的成员
 * </p>
 */
@Component
@ConfigurationProperties(prefix = "af.datasource")
public class DynamicDataSourceConfig {
    /**
     * 数据源清单，第一个为默认数据源
     */
    private List<AfDataSourceConfig> dataSourceList;

    /**
     * 含有subclass.xml的业务模块目录
     */
    private List<String> subClass;

    /**
     * 获取数据源清单
     *
     * @return 数据源清单
     */
    public List<AfDataSourceConfig> getDataSourceList() {
        return dataSourceList;
    }

    /**
     * 设置数据源清单
     *
     * @param dataSourceList 数据源清单
     */
    public void setDataSourceList(List<AfDataSourceConfig> dataSourceList) {
        this.dataSourceList = dataSourceList;
    }

    /**
     * 获取含有subclass.xml的业务模块目录
     *
     * @return 模块目录清单
     */
    public List<String> getSubClass() {
        return subClass;
    }

    /**
     * 设置含有subclass.xml的业务模块目录
     *
     * @param subClass 模块目录清单
     */
    public void setSubClass(List<String> subClass) {
        this.subClass = subClass;
    }
}
