package com.af.v4.system.common.core.service;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * 应用服务
 * <p>
 * 替身：代替af-v4 core模块的同名类，只含本模块调用的成员
 * </p>
 */
@Service
public class ApplicationService {
    /**
     * 获取环境变量
     *
     * @return 进程的环境变量
     */
    public JSONObject getValues() {
        return new JSONObject(System.getenv());
    }
}
