/*
 * Fragment version of the MVP base. onCreateView inflates the layout, keeps the activity as
 * mContext, builds the presenter and view once each, attaches them, creates the progress-dialog
 * handler and hands the root view to init. Each lifecycle callback is also forwarded to an
 * ImmersionProxy, which calls back into the ImmersionOwner methods that are left empty here for
 * subclasses to fill in. onDestroyView detaches the presenter but keeps both fields, so a later
 * onCreateView reuses the same instances and attaches them again.
 */
package com.torbenex.lib_common.base;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.gyf.immersionbar.components.ImmersionOwner;
import com.gyf.immersionbar.components.ImmersionProxy;
import com.torbenex.lib_common.net.progress.ProgressDialogHandler;
import com.torbenex.lib_common.utils.ConstantUtils;
import com.torbenex.lib_common.utils.ToastUtils;
import com.trello.rxlifecycle2.components.support.RxFragment;

public abstract class MVPBaseFragment<V extends BaseViewImpl, P extends BasePresenter<V>> extends RxFragment implements IContext, ImmersionOwner {
    //子类view根布局实例
    protected View rootView;
    //view层接口
    protected V view;
    //present层实例
    protected P presenter;
    protected Context mContext;
    private ProgressDialogHandler mProgressDialogHandler;
    /**
     * Built when the field is initialized, so the proxy already exists when onCreate forwards to
     * it.
     */
    private ImmersionProxy mImmersionProxy = new ImmersionProxy(this);
    /**
     * 获取presenter
     */
    public P getPresenter() {
        return presenter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImmersionProxy.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        mContext = getActivity();
        if (null == presenter) {
            presenter = createPresenter();
        }
        if (null == view) {
            view = createView();
        }
        // Runs on every view creation, so a presenter detached in onDestroyView is attached again
        // when the view is rebuilt.
        if (null != presenter && rootView != null) {
            presenter.attachView(view);
        }
        // getContext is overridden to return getActivity, so the handler is bound to the host
        // activity.
        mProgressDialogHandler = new ProgressDialogHandler(getContext(), null, false);
        init(rootView);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mImmersionProxy.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mImmersionProxy.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mImmersionProxy.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mImmersionProxy.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImmersionProxy.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        mImmersionProxy.onHiddenChanged(hidden);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mImmersionProxy.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != presenter) {
            presenter.detachView();
        }
    }

    @Override
    public Context getContext() {
        // getActivity returns null while the fragment is not attached, so this can be null before
        // attach or after detach.
        return getActivity();
    }

    @Override
    public Context getApplicationContext() {
        return ConstantUtils.getAppContext();
    }

    @Override
    public void showLoadingDialog() {
        showProgressDialog();
    }

    @Override
    public void showLoadingDialog(String msg) {
        showProgressDialog(msg);
    }

    @Override
    public void showToast(int msgResId) {
        ToastUtils.showToast(string(msgResId));
    }

    @Override
    public void showToast(String msg) {
        ToastUtils.showToast(msg);
    }

    @Override
    public void dismissLoadingDialog() {
        dismissProgressDialog();
    }

    @Override
    public String string(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public void showProgressDialog() {
        if (mProgressDialogHandler != null) {
            // 1: 显示进度框
            Message message = mProgressDialogHandler.obtainMessage(ProgressDialogHandler.SHOW_PROGRESS_DIALOG);
            // Same as the String overload with an empty message.
            message.obj = "";
            message.sendToTarget();
        }
    }


    public void showProgressDialog(String msg) {
        if (mProgressDialogHandler != null) {
            // 1: 显示进度框
            Message message = mProgressDialogHandler.obtainMessage(ProgressDialogHandler.SHOW_PROGRESS_DIALOG);
            message.obj = msg;
            message.sendToTarget();
        }
    }

    public void dismissProgressDialog() {
        if (mProgressDialogHandler != null) {
            // 2: 关闭进度框
            Message message = mProgressDialogHandler.obtainMessage(ProgressDialogHandler.DISMISS_PROGRESS_DIALOG);
            message.sendToTarget();
        }
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * 创建Presenter实例
     */
    public abstract P createPresenter();

    /**
     * 创建View实例
     */
    public abstract V createView();

    /**
     * fragment的layout_id
     */
    public abstract int getLayoutId();

    /**
     * 初始化，传入根布局
     */
    public abstract void init(View rootView);

    @Override
    public boolean immersionBarEnabled() {
        // Returning true keeps the ImmersionProxy forwarding active; subclasses can return false
        // to opt out.
        return true;
    }

    @Override
    public void initImmersionBar() {

    }

    @Override
    public void onLazyBeforeView() {

    }

    @Override
    public void onLazyAfterView() {

    }

    @Override
    public void onVisible() {

    }

    @Override
    public void onInvisible() {

    }


}
