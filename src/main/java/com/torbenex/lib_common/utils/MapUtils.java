/*
 * Reads typed values from a parsed JSON map, treating a null map like a missing key.
 */
package com.torbenex.lib_common.utils;

import java.util.Map;

/**
 * Null-safe reads from a JSON map.
 */
public class MapUtils {

    public static int getInt(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        // Only Numbers count: the text "5" gives 0, and 2.9 gives 2.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public static String getString(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
