/*
 * Stand-in for com.baidu.idl.main.facesdk.callback.Callback, the result callback of a licensed face SDK.
 */
package com.baidu.idl.main.facesdk.callback;

public interface Callback {

    /**
     * @param code 0 means success, anything else a failure
     */
    void onResponse(int code, String msg);
}
