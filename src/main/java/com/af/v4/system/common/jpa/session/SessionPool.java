/*
 * Builds one Hibernate Metadata and one SessionFactory for each data source that DynamicDataSource
 * registers, every one of them from all *.hbm.xml mappings on the classpath. Both are stored in
 * two maps keyed by data source name, and the maps are filled only in the constructor. getMetaData
 * and getSessionFactory look up whichever name DynamicDataSource reports as current, so the right
 * data source must be selected before they are called. getSession takes its connection through
 * Spring's DataSourceUtils, which lets a session join a transaction already bound to the thread,
 * and releases that connection when the session ends.
 */
package com.af.v4.system.common.jpa.session;

import com.af.v4.system.common.datasource.DynamicDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.Session;
import org.hibernate.SessionEventListener;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.internal.SessionFactoryImpl;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.stereotype.Component;

/**
 * 会话池：为每个数据源从类路径上的 *.hbm.xml 建立一次Hibernate元信息与SessionFactory，
 * 会话使用当前数据源在Spring事务中的连接
 */
@Component
public class SessionPool {
    /**
     * This is the routing data source. DataSourceUtils uses it as the key when it looks for a
     * connection bound to the current transaction.
     */
    private final DynamicDataSource dynamicDataSource;

    /**
     * 数据源名称 -> Hibernate元信息
     */
    private final Map<String, Metadata> metadataMap = new HashMap<>();

    /**
     * 数据源名称 -> SessionFactory
     */
    private final Map<String, SessionFactoryImpl> sessionFactoryMap = new HashMap<>();

    /**
     * 构造：为每个数据源建立Hibernate元信息与SessionFactory
     *
     * @param dynamicDataSource 动态数据源
     * @throws IOException 读取映射文件失败
     */
    public SessionPool(DynamicDataSource dynamicDataSource) throws IOException {
        this.dynamicDataSource = dynamicDataSource;
        // The resources are scanned once and reused for every data source. The classpath*: prefix
        // collects matches from every classpath root and jar.
        Resource[] mappings = new PathMatchingResourcePatternResolver().getResources("classpath*:**/*.hbm.xml");
        // Each registered data source gets its own service registry, Metadata and SessionFactory.
        // If the current name was never registered, the getters below return null.
        for (Map.Entry<String, ? extends DataSource> entry : DynamicDataSource.getDataSourceMap().entrySet()) {
            // Binding the data source as the non-JTA DataSource makes this factory's default
            // connections come from that data source alone.
            MetadataSources sources = new MetadataSources(new StandardServiceRegistryBuilder()
                    .applySetting(AvailableSettings.JAKARTA_NON_JTA_DATASOURCE, entry.getValue())
                    // 事务由Spring在会话的连接上管理
                    .applySetting(AvailableSettings.ALLOW_UPDATE_OUTSIDE_TRANSACTION, true)
                    .build());
            // Every data source receives the same mapping set, so entity names resolve the same
            // way whichever one is current.
            for (Resource mapping : mappings) {
                sources.addURL(mapping.getURL());
            }
            Metadata metadata = sources.buildMetadata();
            metadataMap.put(entry.getKey(), metadata);
            // Both maps are written under the same key, so Metadata and SessionFactory for a given
            // name always describe the same mappings.
            sessionFactoryMap.put(entry.getKey(), (SessionFactoryImpl) metadata.buildSessionFactory());
        }
    }

    /**
     * 获取当前数据源的Hibernate元信息
     *
     * @return Hibernate元信息
     */
    public Metadata getMetaData() {
        // The map is keyed by the name that is current at call time, so the result changes after
        // the data source is switched.
        return metadataMap.get(DynamicDataSource.getDataSource());
    }

    /**
     * 获取当前数据源的SessionFactory
     *
     * @return SessionFactory
     */
    public SessionFactoryImpl getSessionFactory() {
        return sessionFactoryMap.get(DynamicDataSource.getDataSource());
    }

    /**
     * 打开当前数据源的会话，会话使用该数据源在当前Spring事务中的连接；
     * 没有事务时取得的连接在会话关闭时归还连接池
     *
     * @return 会话
     */
    public Session getSession() {
        // When a Spring transaction is active on this thread, this returns the connection bound to
        // it; otherwise it opens a new connection from the routing data source.
        Connection connection = DataSourceUtils.getConnection(dynamicDataSource);
        return getSessionFactory().withOptions()
                .connection(connection)
                .eventListeners(new SessionEventListener() {
                    // end() runs when the session finishes. releaseConnection closes only a
                    // connection that no transaction holds, so a transaction's connection stays
                    // open until commit or rollback.
                    @Override
                    public void end() {
                        DataSourceUtils.releaseConnection(connection, dynamicDataSource);
                    }
                })
                .openSession();
    }
}
