/*
 * RxJava Observer for responses wrapped in BaseResponse, with an optional progress dialog driven
 * through ProgressDialogHandler. onSubscribe keeps the Disposable and posts a show message. onNext
 * sends a successful response's data to onSucceed; otherwise it builds an LXThrowable from the
 * response code and message and passes it to onFailed. onError and onComplete post a dismiss
 * message. onCancelProgress, the listener hook given to the handler, disposes the subscription.
 */
package com.torbenex.lib_common.net.callback;

import android.content.Context;

import com.torbenex.lib_common.base.BaseResponse;
import com.torbenex.lib_common.net.progress.ProgressCancelListener;
import com.torbenex.lib_common.net.progress.ProgressDialogHandler;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class ApiCallback<T> implements Observer<BaseResponse<T>>, ProgressCancelListener {
    private Disposable mDisposable;
    private ProgressDialogHandler mProgressDialogHandler;
    private Context mContext;
    private boolean cancelable = false;

    private ErrorListener errorListener;

    public ApiCallback(Context c, ErrorListener errorListener) {
        this(c, errorListener, false);
    }

    public ApiCallback(Context c, ErrorListener errorListener, boolean isCancelable) {
        this(c, errorListener, true, isCancelable);
    }

    public ApiCallback(Context c, ErrorListener errorListener, boolean showProgressDialog, boolean isCancelable) {
        this.mContext = c;
        this.errorListener = errorListener;
        this.cancelable = isCancelable;
        // With showProgressDialog false the handler stays null, so every show and dismiss is a
        // no-op. The two- and three-argument constructors always pass true.
        if (showProgressDialog) {
            mProgressDialogHandler = new ProgressDialogHandler(mContext, this, isCancelable);
        }
    }

    // message 1: show the progress dialog
    private void showProgressDialog() {
        if (mProgressDialogHandler != null) {
            mProgressDialogHandler.obtainMessage(ProgressDialogHandler.SHOW_PROGRESS_DIALOG).sendToTarget();
        }
    }

    // message 2: dismiss the progress dialog
    private void dismissProgressDialog() {
        if (mProgressDialogHandler != null) {
            mProgressDialogHandler.obtainMessage(ProgressDialogHandler.DISMISS_PROGRESS_DIALOG).sendToTarget();
            // Clearing the handler makes the dismiss message post at most once, and any later show
            // or dismiss on this callback does nothing.
            mProgressDialogHandler = null;
        }
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        mDisposable = disposable;
        showProgressDialog();
    }

    @Override
    public void onNext(BaseResponse<T> s) {
        // A failed response goes to onFailed, not to errorListener, and the dialog stays up until
        // onComplete or onError.
        if (s.isSuccess()) {
            onSucceed(s.getData());
        } else {
            onFailed(new LXThrowable(s.getCode(), s.getMessage()));
        }
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        dismissProgressDialog();
        if (errorListener != null) {
            errorListener.handleError(e);
        }
    }

    @Override
    public void onComplete() {
        dismissProgressDialog();
    }

    @Override
    public void onCancelProgress() {
        // mDisposable is set in onSubscribe, so this expects to run only after subscription.
        if (!mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }

    public abstract void onSucceed(T responseData);

    public abstract void onFailed(LXThrowable e);
}
