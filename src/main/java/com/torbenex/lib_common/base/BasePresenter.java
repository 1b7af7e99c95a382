/*
 * Holds the view through a weak reference: attachView sets it, detachView drops it, and getView
 * gives null once the view is detached or collected.
 */
package com.torbenex.lib_common.base;

import java.lang.ref.WeakReference;

/**
 * Presenter基类，只弱引用View，避免Activity/Fragment销毁后泄漏
 */
public class BasePresenter<V extends BaseViewImpl> implements IPresenter<V> {

    private WeakReference<V> mViewRef;

    @Override
    public void attachView(V view) {
        mViewRef = new WeakReference<>(view);
    }

    @Override
    public void detachView() {
        // A second detach finds null and does nothing.
        if (mViewRef != null) {
            mViewRef.clear();
            mViewRef = null;
        }
    }

    @Override
    public boolean isViewAttached() {
        return mViewRef != null && mViewRef.get() != null;
    }

    @Override
    public V getView() {
        return mViewRef == null ? null : mViewRef.get();
    }
}
