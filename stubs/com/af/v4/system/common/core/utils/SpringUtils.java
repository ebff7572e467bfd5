/*
 * Stores the Spring context statically so non-bean code can fetch beans.
 */
package com.af.v4.system.common.core.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring工具类：在非Bean代码中获取Bean
 * <p>
 * 替身：代替af-v4 core模块的同名类，只含本模块调用的成员
 * </p>
 */
@Component
public class SpringUtils implements ApplicationContextAware {
    private static ApplicationContext applicationContext;

    /**
     * 获取运行中的Bean
     *
     * @param clazz Bean类型
     * @param <T>   Bean类型
     * @return Bean
     */
    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }
}
