package com.af.v4.system.common.plugins.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

/**
 * IO工具
 * <p>
 * 替身：代替af-v4 plugins模块的同名类，只含本模块调用的成员
 * </p>
 */
public class IOTools {
    /**
     * 打开类路径资源并交给处理者，资源不存在时跳过
     *
     * @param path     资源路径，可以 / 开头
     * @param consumer 处理者
     */
    public static void getStream(String path, Consumer<InputStream> consumer) {
        getStream(path, consumer, notFoundPath -> { });
    }

    /**
     * 打开类路径资源并交给处理者
     *
     * @param path     资源路径，可以 / 开头
     * @param consumer 处理者
     * @param notFound 资源不存在时的处理，参数为路径
     */
    public static void getStream(String path, Consumer<InputStream> consumer, Consumer<String> notFound) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
            if (stream == null) {
                notFound.accept(path);
            } else {
                consumer.accept(stream);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
