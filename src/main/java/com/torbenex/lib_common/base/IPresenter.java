/*
 * Contract for a presenter holding one attachable view.
 */
package com.torbenex.lib_common.base;

public interface IPresenter<T extends BaseViewImpl> {

    void attachView(T view);

    void detachView();

    boolean isViewAttached();

    T getView();
}
