package com.af.v4.system.common.core.exception;

/**
 * 业务异常
 * <p>
 * 替身：代替af-v4 core模块的同名类，只含本模块调用的成员
 * </p>
 */
public class ServiceException extends RuntimeException {
    /**
     * 错误码
     */
    private final Integer code;

    /**
     * 构造
     *
     * @param message 错误信息
     */
    public ServiceException(String message) {
        this(message, null);
    }

    /**
     * 构造
     *
     * @param message 错误信息
     * @param code    错误码
     */
    public ServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    /**
     * 获取错误码
     *
     * @return 错误码
     */
    public Integer getCode() {
        return code;
    }
}
