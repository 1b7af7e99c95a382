/*
 * Turns an RxJava stream of BaseResponse into two callbacks: onSucceeded for a successful
 * response, and onFailed for a failed response or a stream error. When a context is given and the
 * dialog is requested, onSubscribe shows a progress dialog. onNext, onError and onComplete then
 * dismiss it, and the first dismissal drops the handler. Cancelling the dialog disposes the
 * subscription saved in onSubscribe. Before onFailed runs, errors are turned into a BaseResponse
 * where possible, and the network or server error type follows current connectivity.
 */
package com.torbenex.attendance.network;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.torbenex.lib_common.base.BaseResponse;
import com.torbenex.lib_common.net.NetConnectivity;
import com.torbenex.lib_common.net.callback.LXThrowable;
import com.torbenex.lib_common.net.callback.RxErrorHandler;
import com.torbenex.lib_common.net.progress.ProgressCancelListener;
import com.torbenex.lib_common.net.progress.ProgressDialogHandler;
import com.torbenex.lib_common.utils.JSONUtil;
import com.torbenex.lib_common.utils.MapUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

public abstract class ApiRequestCallback<T> implements Observer<BaseResponse<T>>, ProgressCancelListener {

    /**
     * Non-null only when a context was given and the dialog was requested; cleared after the first
     * dismissal.
     */
    private ProgressDialogHandler mProgressDialogHandler;

    private Disposable mDisposable;
    private boolean cancelable = false;
    private Context mContext;

    public ApiRequestCallback() {
    }

    public ApiRequestCallback(Context context) {
        this(context, false);
    }

    /**
     * Shows the dialog by default, and cancelable decides whether the user may cancel it, which
     * disposes the request.
     */
    public ApiRequestCallback(Context context, boolean cancelable) {
        this(context, true, cancelable);
    }

    public ApiRequestCallback(Context context, boolean isShowDialog, boolean cancelable) {
        mContext = context;
        this.cancelable = cancelable;
        // With a null context no handler is created, so the show and dismiss calls do nothing.
        if (mContext != null && isShowDialog) {
            mProgressDialogHandler = new ProgressDialogHandler(mContext, this, cancelable);
        }
    }

    private void showProgressDialog() {
        if (mProgressDialogHandler != null) {
            // The message is handled on the handler's thread, so the dialog appears there
            // asynchronously.
            Message msg = mProgressDialogHandler.obtainMessage(ProgressDialogHandler.SHOW_PROGRESS_DIALOG);
            msg.obj = "";
            msg.sendToTarget();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialogHandler != null) {
            mProgressDialogHandler.obtainMessage(ProgressDialogHandler.DISMISS_PROGRESS_DIALOG).sendToTarget();
            // Clearing the handler means the later onComplete after onNext sends no second dismiss
            // message.
            mProgressDialogHandler = null;
        }
    }

    public abstract void onSucceeded(T data);

    /**
     * Does nothing by default; subclasses override it to react to failures.
     */
    public void onFailed(LXThrowable ex) {

    }

    @Override
    public void onSubscribe(Disposable d) {
        mDisposable = d;
        showProgressDialog();
    }

    @Override
    public void onNext(BaseResponse<T> response) {
        dismissProgressDialog();
        // A response the server marks as failed still arrives here; when it carries data, that
        // data is serialized to JSON and passed on with the code and message.
        if (response.isSuccess()) {
            onSucceeded(response.getData());
        } else {
            if (response.getData() != null)
                onFailed(new LXThrowable(response.getCode(), response.getMessage(), JSONUtil.toJSONString(response.getData())));
            else
                onFailed(new LXThrowable(response.getCode(), response.getMessage()));
        }
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        dismissProgressDialog();
        // Null when the error is neither an HttpException nor an LXThrowable, or when the HTTP
        // error body is missing, unreadable or parses to an empty map.
        BaseResponse baseResponse = getErrorResponse(e);
        if (baseResponse == null) {
            // Only errors that could not be parsed reach the global handler; the type is
            // SERVER_ERROR if connected at this moment, otherwise NETWORK_ERROR.
            RxErrorHandler.getInstance().handleError(e);
            onFailed(new LXThrowable(e, NetConnectivity.getConnectivityManager().isConnected() ? LXThrowable.ErrorType.SERVER_ERROR : LXThrowable.ErrorType.NETWORK_ERROR));
        } else {
            onFailed(new LXThrowable(baseResponse.getCode(), baseResponse.getMessage(),  NetConnectivity.getConnectivityManager().isConnected() ? LXThrowable.ErrorType.SERVER_ERROR : LXThrowable.ErrorType.NETWORK_ERROR ));
        }
    }

    @Override
    public void onComplete() {
        dismissProgressDialog();
    }

    @Override
    public void onCancelProgress() {
        // Disposing ends the stream, so the request's remaining callbacks are not delivered.
        if (!mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }

    private BaseResponse getErrorResponse(Throwable e) {
        BaseResponse baseResponse = null;
        if (e instanceof HttpException) {
            HttpException exception = (HttpException) e;
            // The status is compared as text; a 401 gets a fixed message asking the user to log in
            // again, and its body is not read.
            if (TextUtils.equals(String.valueOf(exception.code()), "401"))
                baseResponse = new BaseResponse(exception.code(), "登录已失效，请重新登录", null);
            else {
                ResponseBody stringResponse = exception.response().errorBody();
                if (stringResponse != null) {
                    try {
                        // The error body can be read only once; it is parsed as a JSON map whose
                        // status, data and msg keys fill the response.
                        Map<String, Object> map = JSONUtil.jsonToMap(stringResponse.string());
                        if (map != null && !map.isEmpty()) {
                            int status = MapUtils.getInt(map, "status");
                            String data = MapUtils.getString(map, "data");
                            String msg = MapUtils.getString(map, "msg");
                            // The text comes from data when it is non-empty, otherwise from msg,
                            // and is paired with status.
                            baseResponse = new BaseResponse(TextUtils.isEmpty(data) ? msg : data, status);
                        }
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
        } else if (e instanceof LXThrowable) {
            LXThrowable throwable = (LXThrowable) e;
            // An LXThrowable keeps its message and is given code -1.
            baseResponse = new BaseResponse(throwable.getMessage(), -1);
        }
        return baseResponse;
    }
}
