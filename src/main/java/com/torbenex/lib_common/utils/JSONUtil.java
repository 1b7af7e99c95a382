/*
 * Static wrapper over fastjson for parsing text into a class or a map and for serialising an
 * object.
 */
package com.torbenex.lib_common.utils;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * fastjson wrapper; a text that does not parse gives null.
 */
public class JSONUtil {

    public static <T> T parseObject(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            LogUtils.e("parseObject", e);
            return null;
        }
    }

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * Unlike parseObject, parse errors here are not caught and reach the caller.
     */
    public static Map<String, Object> jsonToMap(String json) {
        return JSON.parseObject(json);
    }
}
