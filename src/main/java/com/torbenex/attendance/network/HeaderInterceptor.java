/*
 * Adds a JSON content type, the app id, a millisecond timestamp and a signature to every request
 * before passing it down the OkHttp chain.
 */
package com.torbenex.attendance.network;

import com.torbenex.attendance.BuildConfig;
import com.torbenex.attendance.utils.EncryptionUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {

    private static final String CONTENT_TYPE_JSON = "application/json";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // One timestamp feeds both the header and the signature, so the two always match.
        String timestamp = String.valueOf(System.currentTimeMillis());
        Request.Builder builder = request.newBuilder()
                .addHeader("Content-Type", CONTENT_TYPE_JSON)
                .addHeader("Ssitg-AppId", BuildConfig.APP_ID)
                .addHeader("Ssitg-Timestamp", timestamp)
                .addHeader("Ssitg-sign", getSign(timestamp))
                .method(request.method(), request.body());
        return chain.proceed(builder.build());
    }

    /**
     * Appends a fixed suffix to the timestamp and returns its MD5 in lower case; if hashing
     * throws, an empty string is sent as the sign.
     */
    public static String getSign(String timestamp) {
        String sign = "";
        StringBuilder builder = new StringBuilder();
        builder.append(timestamp);
        builder.append("&YOUR_SIGN_SECRET");
        try {
            sign = EncryptionUtils.getMD5(builder.toString()).toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }
}
