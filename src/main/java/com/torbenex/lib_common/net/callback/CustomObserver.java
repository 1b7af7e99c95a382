package com.torbenex.lib_common.net.callback;

import com.torbenex.lib_common.utils.LogUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer with one method to implement: every item goes to accept; errors are only logged.
 */
public abstract class CustomObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        accept(t);
    }

    @Override
    public void onError(Throwable e) {
        LogUtils.e("CustomObserver", e);
    }

    @Override
    public void onComplete() {
    }

    public abstract void accept(T t);
}
