/*
 * RxJava Observer for plain values, with an optional progress dialog posted through
 * ProgressDialogHandler. onSubscribe stores the Disposable and posts a show message. onNext posts
 * the dismiss message before passing the value to accept(T). onError does the same before passing
 * the error to accept(Throwable), which does nothing unless overridden. onCancelProgress disposes
 * the subscription.
 */
package com.torbenex.lib_common.net.callback;

import android.content.Context;

import com.torbenex.lib_common.net.progress.ProgressCancelListener;
import com.torbenex.lib_common.net.progress.ProgressDialogHandler;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class CommonCallback<T> implements Observer<T>, ProgressCancelListener {
    private Disposable mDisposable;
    private ProgressDialogHandler mProgressDialogHandler;
    private Context mContext;
    private boolean cancelable = false;

    public CommonCallback(Context c) {
        this(c, false);
    }

    public CommonCallback(Context c, boolean isCancelable) {
        this(c, true, isCancelable);
    }

    public CommonCallback(Context c, boolean showProgressDialog, boolean isCancelable) {
        this.mContext = c;
        this.cancelable = isCancelable;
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
            // Nulling the handler after the first dismiss means later onNext calls or onComplete
            // post no further messages. A stream emitting three items dismisses once.
            mProgressDialogHandler = null;
        }
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        mDisposable = disposable;
        showProgressDialog();
    }

    @Override
    public void onNext(T s) {
        dismissProgressDialog();
        accept(s);
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        dismissProgressDialog();
        // Resolves to accept(Throwable) because the argument's static type is Throwable, not T.
        accept(e);
    }

    @Override
    public void onComplete() {
        dismissProgressDialog();
    }

    @Override
    public void onCancelProgress() {
        // Relies on onSubscribe having stored mDisposable first.
        if (!mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }

    public abstract void accept(T t);

    public void accept(Throwable throwable) {

    }
}
