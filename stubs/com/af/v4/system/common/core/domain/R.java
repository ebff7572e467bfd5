package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * 远程调用的响应（状态码、消息、数据）
 * <p>
 * 替身：代替af-v4 core模块的同名类，只含本模块调用的成员
 * </p>
 *
 * @param <T> 数据类型
 */
public class R<T> {
    private final int code;
    private final String msg;
    private final T data;

    /**
     * 构造
     *
     * @param code 状态码
     * @param msg  消息
     * @param data 数据
     */
    public R(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 转为JSON响应
     *
     * @return {code, msg, data}
     */
    public JSONObject parseResponseJson() {
        return new JSONObject()
                .put("code", code)
                .put("msg", msg)
                .put("data", data == null ? JSONObject.NULL : JSONObject.wrap(data));
    }
}
