/*
 * Static key-value store over one private SharedPreferences file. Strings are stored as they are,
 * and objects go through JSONUtil, so getObject reverses putObject for the same class.
 */
package com.torbenex.lib_common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences of the app; objects are kept as JSON text, and a null object removes its key.
 */
public class PreferenceTool {

    private static SharedPreferences getPreferences() {
        return ConstantUtils.getAppContext().getSharedPreferences("preference_tool", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply writes to disk asynchronously, while a read right after it already sees the new
        // value in memory.
        getPreferences().edit().putString(key, value).apply();
    }

    public static void putObject(String key, Object value) {
        if (value == null) {
            getPreferences().edit().remove(key).apply();
        } else {
            // The object is stored as its JSON text, so getString on the same key returns that
            // text.
            putString(key, JSONUtil.toJSONString(value));
        }
    }

    public static <T> T getObject(String key, Class<T> clazz) {
        String json = getString(key);
        // Gives null both when the key is absent and when the stored text fails to parse into
        // clazz.
        return json == null ? null : JSONUtil.parseObject(json, clazz);
    }
}
