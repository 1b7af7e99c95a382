/*
 * Carries a failure code, message, request URL, HTTP response code and optional JSON payload for a
 * network request. Its setters return this, so they can be chained after construction. When
 * created with isShowError false, the code becomes NET_SCENE_ERROR_HIDE and the message is
 * blanked. getErrorCode prefers a recorded non-2xx HTTP code over the stored error code.
 */
package com.torbenex.attendance.data.download;

import org.json.JSONObject;

/**
 * 网络请求异常处理
 */

public class NetworkException extends RuntimeException {

    /**
     * 错误码
     */
    private int errorCode;

    private boolean isShowError = true;
    private int responseCode = -1;
    /**
     * Shadows Throwable's message: the super constructor is never given one, so getMessage() is
     * overridden to return this field.
     */
    private String message  = "";
    private String requestUrl = "";
    private JSONObject dataObject = null;

    public NetworkException(int errorCode, String message) {
       this(errorCode, message, true);

    }

    public NetworkException(int errorCode, String message, boolean isShowError) {

        this.isShowError = isShowError;
        if (!isShowError) {
            this.errorCode = NetConst.NET_SCENE_ERROR_HIDE;
            this.message = "";
        } else {
            this.errorCode = errorCode;
            this.message = message;
        }

    }

    @Override
    public String getMessage() {
        return message == null ? "" : message;
    }

    public boolean isShowError() {
        return isShowError;
    }

    public int getErrorCode() {
        // -1 means no response code was set. Example: 404 returns 404, while 200 or -1 returns
        // errorCode.
        if ((responseCode < 200 || responseCode >= 300) && responseCode != -1) {
            return responseCode;
        }

        return errorCode;
    }

    public NetworkException setRequestUrl(String url) {
        this.requestUrl = url;
        return this;
    }
    public String getRequestUrl() {
        return requestUrl == null ? "" : requestUrl;
    }

    public NetworkException setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    public boolean isResponseCodeOk() {
        return responseCode >= 200 && responseCode < 300;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public NetworkException setDataObject(JSONObject jsonObject) {
        this.dataObject = jsonObject;
        return this;
    }
    public JSONObject getDataObject() {
        return dataObject;
    }

    @Override
    public String toString() {
        // Example: response 500 with code 1008 gives "[500,500]" followed by the message.
        return "[" + getResponseCode() + "," + getErrorCode() + "]" + getMessage();
    }
}
