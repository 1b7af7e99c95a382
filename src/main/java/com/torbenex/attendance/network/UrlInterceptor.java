/*
 * Sends requests whose MODULE_TYPE header is "system" to a separate system host by replacing
 * ServerUtils.BASE_URL inside the URL string with SYSTEM_BASE_URL. Every other request is
 * forwarded with the same URL and headers.
 */
package com.torbenex.attendance.network;

import android.text.TextUtils;

import com.torbenex.attendance.Constants;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UrlInterceptor implements Interceptor {

    /**
     * A JVM system property can override the system host.
     */
    private static final String SYSTEM_BASE_URL = System.getProperty("attendance.system.url", "http://203.0.113.10/");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response;
        if (TextUtils.equals("system", request.header(Constants.NetRequest.MODULE_TYPE))) {
            // The headers are copied as they are, so MODULE_TYPE is still sent with the rewritten
            // request.
            Request newRequest = request.newBuilder().url(request.url().toString().replaceAll(ServerUtils.BASE_URL, SYSTEM_BASE_URL))
                    .headers(request.headers()).build();
            response = chain.proceed(newRequest);
        } else {
            Request newRequest = request.newBuilder().url(request.url()).headers(request.headers()).build();
            response = chain.proceed(newRequest);
        }
        return response;
    }
}
