/*
 * Singleton error handler that logs every throwable and then shows exactly one toast, chosen by
 * exception type from the most specific type down.
 */
package com.torbenex.lib_common.net.callback;

import com.torbenex.lib_common.utils.LogUtils;
import com.torbenex.lib_common.utils.ToastUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.HttpException;

/**
 * 请求异常统一处理：按异常类型提示用户
 */
public class RxErrorHandler implements ErrorListener {

    private RxErrorHandler() {
    }

    private static final class SingletonHolder {
        private static final RxErrorHandler INSTANCE = new RxErrorHandler();
    }

    public static RxErrorHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void handleError(Throwable throwable) {
        // Logging comes before the type checks, so an error that falls through to the generic
        // toast is still recorded with its stack trace.
        LogUtils.e("RxErrorHandler", throwable);
        // Timeouts are IOExceptions too, so they are checked first.
        if (throwable instanceof SocketTimeoutException) {
            ToastUtils.showToast("网络连接超时");
        } else if (throwable instanceof IOException) {
            // Covers the other I/O failures, for example an unknown host or a refused connection.
            ToastUtils.showToast("网络连接失败，请检查网络");
        } else if (throwable instanceof HttpException) {
            // The HTTP status is appended, so a 500 response shows the prefix followed by 500.
            ToastUtils.showToast("服务器异常：" + ((HttpException) throwable).code());
        } else {
            ToastUtils.showToast("请求失败");
        }
    }
}
