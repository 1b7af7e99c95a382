package com.torbenex.attendance.network;

import java.util.HashMap;

/**
 * The JSON body of an api request. It is a map, so the converter writes it as a flat object,
 * e.g. {"deviceId":"..."}.
 */
public class ApiRequestBody extends HashMap<String, Object> {

    public static ApiRequestBody.Builder newBuilder() {
        return new ApiRequestBody.Builder();
    }

    public static class Builder {

        private ApiRequestBody body;

        public Builder() {
            body = new ApiRequestBody();
        }

        public ApiRequestBody.Builder put(String key, Object value) {
            body.put(key, value);
            return this;
        }

        public ApiRequestBody build() {
            return body;
        }
    }
}
