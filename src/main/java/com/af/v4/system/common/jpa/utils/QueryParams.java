/*
 * Carries a query's page number, page size and a JSON object of named parameters, assembled
 * through the nested builder. The builder is filled one setter at a time or from a JSON object
 * with the keys "pageNo", "pageSize" and "params". Calling build() then hands its fields to the
 * private constructor.
 */
package com.af.v4.system.common.jpa.utils;

import com.af.v4.system.common.core.proxy.jpa.IQueryParamsProxy;

import org.json.JSONObject;

public class QueryParams implements IQueryParamsProxy {
    /**
     * The parameter JSONObject reference is taken as is, so later addParameter calls on the same
     * builder also change this object.
     */
    private QueryParams(Builder builder) {
        pageNo = builder.pageNo;
        pageSize = builder.pageSize;
        parameterList = builder.parameterList;
    }

    private final Integer pageNo;
    private final Integer pageSize;
    private final JSONObject parameterList;

    @Override
    public Integer getPageNo() {
        return pageNo;
    }

    @Override
    public Integer getPageSize() {
        return pageSize;
    }

    @Override
    public JSONObject getParameterList() {
        return parameterList;
    }

    @Override
    public String toString() {
        return "pageNo = " + pageNo + ", pageSize = " + pageSize + ", params = " + parameterList;
    }

    public static class Builder implements IQueryParamsProxy.Builder {
        private Integer pageNo;
        private Integer pageSize;
        private JSONObject parameterList;

        public static Builder fromJSONObject(JSONObject jsonObject) {
            Builder builder = new Builder();
            // A null source gives an empty builder, and any absent key leaves its field null.
            if (jsonObject == null) return builder;

            if (jsonObject.has("pageNo")) builder.pageNo(jsonObject.getInt("pageNo"));
            if (jsonObject.has("pageSize")) builder.pageSize(jsonObject.getInt("pageSize"));
            if (jsonObject.has("params")) builder.parameterList(jsonObject.getJSONObject("params"));

            return builder;
        }

        @Override
        public Builder pageNo(Integer pageNo) {
            this.pageNo = pageNo;
            return this;
        }

        @Override
        public Builder pageSize(Integer pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder addParameter(String key, Object value) {
            // Creates the object on first use and stores each value as its toString text, so
            // addParameter("id", 5) stores "5".
            if (parameterList == null) parameterList = new JSONObject();
            parameterList.put(key, value.toString());
            return this;
        }

        public boolean hasParameter(String key) {
            return parameterList != null && parameterList.has(key);
        }

        @Override
        public Builder parameterList(JSONObject parameterList) {
            // Replaces anything added earlier through addParameter rather than merging with it.
            this.parameterList = parameterList;
            return this;
        }

        @Override
        public IQueryParamsProxy build() {
            return new QueryParams(this);
        }
    }
}
