/*
 * Exposes fastjson's ready-made Retrofit converter factory through a project-local create()
 * method.
 */
package com.torbenex.lib_common.net;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;

import retrofit2.Converter;

/**
 * Retrofit 的 fastjson 转换器：请求体序列化为 JSON，响应按声明的类型解析
 */
public class FastJsonConverterFactory {

    public static Converter.Factory create() {
        return Retrofit2ConverterFactory.create();
    }
}
