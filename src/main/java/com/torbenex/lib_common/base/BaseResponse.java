/*
 * The reply's status, message and payload; the getters give the status as a string and the message
 * under another name.
 */
package com.torbenex.lib_common.base;

/**
 * 接口返回的统一结构：{"status": 200, "msg": "...", "data": {...}}，status 为 200 表示成功
 */
public class BaseResponse<T> {

    public int status;
    public String msg;
    public T data;

    public BaseResponse() {
    }

    public BaseResponse(int code, String message, T data) {
        this.status = code;
        this.msg = message;
        this.data = data;
    }

    /**
     * The order is message first, then code, unlike the three-argument form; data stays null.
     */
    public BaseResponse(String message, int code) {
        this(code, message, null);
    }

    public boolean isSuccess() {
        return status == 200;
    }

    public String getCode() {
        return String.valueOf(status);
    }

    public String getMessage() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
