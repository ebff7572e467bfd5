/*
 * getFeignClient ignores the service name, so every name gets the same in-process client. Its
 * methods parse the JSON params string, with columns defaulting to "*", and hand the work to
 * serve.
 */
package com.af.v4.system.api.factory;

import com.af.v4.system.api.RemoteEntityService;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.proxy.jpa.IEntityServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 按服务名获取Feign客户端
 * <p>
 * 替身：代替af-v4 api模块的同名类。这里没有服务注册中心和远程服务，
 * 客户端在本进程内应答：用本应用自己的实体服务在当前数据源上处理每个调用，
 * 像远程服务一样各自在新事务中执行，并把结果或错误包装为 R
 * </p>
 *
 * @param <T> 客户端类型
 */
@Component
public class DynamicFeignClientFactory<T> {
    /**
     * 获取客户端
     *
     * @param type        客户端类型
     * @param serviceName 服务名称
     * @return 客户端
     */
    public T getFeignClient(Class<T> type, String serviceName) {
        return type.cast(new LocalRemoteEntityService());
    }

    /**
     * 进程内的远程实体服务
     */
    private static class LocalRemoteEntityService implements RemoteEntityService {
        @Override
        public R<Map<String, Object>> deleteById(String entityName, String id, String source) {
            return serve(entityService -> Map.of("count", entityService.delete(entityName, id)));
        }

        @Override
        public R<Map<String, Object>> deleteAllByIds(String entityName, String params, String source) {
            JSONArray ids = new JSONObject(params).getJSONArray("ids");
            return serve(entityService -> Map.of("count", entityService.deleteAllByIds(entityName, ids)));
        }

        @Override
        public R<List<Object>> findAllByIds(String entityName, String params, String source) {
            JSONObject body = new JSONObject(params);
            return serve(entityService -> entityService.findAllByIds(body.optString("columns", "*"), entityName,
                    body.getJSONArray("ids")).toList());
        }

        @Override
        public R<Map<String, Object>> getCount(String entityName, String source) {
            return serve(entityService -> Map.of("count", entityService.getCount(entityName)));
        }

        @Override
        public R<List<Object>> findAll(String entityName, String params, String source) {
            String columns = new JSONObject(params).optString("columns", "*");
            return serve(entityService -> entityService.findAll(columns, entityName).toList());
        }

        @Override
        public R<Map<String, Object>> getById(String entityName, String id, String params, String source) {
            String columns = new JSONObject(params).optString("columns", "*");
            return serve(entityService -> {
                JSONObject row = entityService.getById(columns, entityName, id);
                // A missing row gives an R with null data, which parseResponseJson turns into
                // JSONObject.NULL.
                return row == null ? null : row.toMap();
            });
        }

        @Override
        public R<Map<String, Object>> saveByKey(String entityName, String params, String source) {
            JSONObject body = new JSONObject(params);
            return serve(entityService -> entityService.saveByKey(entityName, body.getJSONObject("entity"),
                    body.getJSONArray("keyArray"), body.getBoolean("isCover")).toMap());
        }

        @Override
        public R<Map<String, Object>> save(String entityName, String params, String source) {
            return serve(entityService -> entityService.partialSave(entityName, new JSONObject(params)).toMap());
        }

        @Override
        public R<List<Object>> saveBatch(String entityName, String params, String source) {
            return serve(entityService -> entityService.partialSave(entityName, new JSONArray(params)).toList());
        }

        /**
         * 在新事务中用本应用的实体服务处理调用
         *
         * @param call 调用
         * @param <D>  数据类型
         * @return 成功时 code 为 200，失败时为异常的错误码（缺省 500）和信息
         */
        private static <D> R<D> serve(Function<IEntityServiceProxy, D> call) {
            TransactionTemplate transaction = new TransactionTemplate(SpringUtils.getBean(PlatformTransactionManager.class));
            transaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            try {
                return new R<>(200, "success",
                        transaction.execute(status -> call.apply(SpringUtils.getBean(IEntityServiceProxy.class))));
            } catch (RuntimeException e) {
                Integer code = e instanceof ServiceException serviceException ? serviceException.getCode() : null;
                return new R<>(code == null ? 500 : code, e.getMessage(), null);
            }
        }
    }
}
