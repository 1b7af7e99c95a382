/*
 * Base activity for one MVP pair. onCreate sets the layout, registers with ActivityManager, builds
 * the presenter and view once each through the abstract factories, attaches them only when both
 * exist, then prepares the keyboard manager, root view and progress-dialog handler before calling
 * the subclass's init. Status bar styling runs after init, and two overridable flags choose the
 * ImmersionBar setup. The IContext methods send toasts through ToastUtils and loading dialogs
 * through messages to the ProgressDialogHandler. onDestroy detaches the presenter and removes the
 * activity from ActivityManager.
 */
package com.torbenex.lib_common.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gyf.immersionbar.ImmersionBar;
import com.torbenex.lib_common.R;
import com.torbenex.lib_common.net.progress.ProgressDialogHandler;
import com.torbenex.lib_common.utils.ConstantUtils;
import com.torbenex.lib_common.utils.ToastUtils;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

/**
 * Activity基类
 */

public abstract class MVPBaseActivity<V extends BaseViewImpl, P extends BasePresenter<V>> extends RxAppCompatActivity implements IContext {

    //view层接口
    private V view;
    //present层实例
    private P presenter;
    private InputMethodManager mInputMethodManager;
    private View mDecorView;
    protected View mRootView;
    private ProgressDialogHandler mProgressDialogHandler;

    /**
     * 获取presenter
     */
    public P getPresenter() {
        return presenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added, so this has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
        setContentView(getLayoutId());//初始化布局
        ActivityManager.getInstance().addManagedActivity(this);
        // The null checks make each factory run only once per instance, even if onCreate logic is
        // reached with fields already set.
        if (null == presenter) {
            presenter = createPresenter();
        }
        if (null == view) {
            view = createView();
        }
        if (null != presenter && null != view) {
            presenter.attachView(view);
        }
        mInputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        mDecorView = getWindow().getDecorView();
        // Because setContentView already ran, the first child of the content frame is the root of
        // the layout from getLayoutId.
        mRootView = ((ViewGroup) mDecorView.findViewById(android.R.id.content)).getChildAt(0);
        // Created before init so that subclass init code can already call showLoadingDialog.
        mProgressDialogHandler = new ProgressDialogHandler(this, null, false);
        init();
        // With the defaults, true and false, the color-only branch runs: dark status bar icons and
        // a white navigation bar.
        if (immersiveBarInitEnabled()) {
            if (immersiveBarViewEnabled()) {
                setStatusBarView();
            } else {
                setStatusBarColor();
            }
        }
    }


    protected View getStatusBarView() {
        // Builds a new placeholder each call, full width and zero height, for ImmersionBar to use
        // as the status bar view.
        View statusBarView = new View(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        statusBarView.setLayoutParams(layoutParams);
        return statusBarView;
    }

    protected void setStatusBarView() {
        ImmersionBar.with(this).statusBarDarkFont(false)
                .statusBarView(getStatusBarView()).fitsSystemWindows(true).navigationBarColor(R.color.white).init();
    }

    /**
     * Unlike the no-argument version, this one lets the caller choose the icon tone and turns off
     * fitsSystemWindows, and it sets no navigation bar color.
     */
    protected void setStatusBarView(boolean dark) {
        ImmersionBar.with(this).statusBarDarkFont(dark)
                .statusBarView(getStatusBarView())
                .fitsSystemWindows(false).init();
    }

    protected void setStatusBarColor() {
        ImmersionBar.with(this).keyboardEnable(false).statusBarDarkFont(true, 0.2f).fitsSystemWindows(true).navigationBarColor(R.color.white).init();
    }

    /**
     * Mirrors setStatusBarColor but with light icons and fitsSystemWindows off.
     */
    protected void hideStatusBarColor() {
        ImmersionBar.with(this).keyboardEnable(false).statusBarDarkFont(false, 0.2f).fitsSystemWindows(false).init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityManager.getInstance().setIsForeGround(true);
        ActivityManager.getInstance().setCurActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityManager.getInstance().setIsForeGround(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != presenter) {
            presenter.detachView();
        }
        ActivityManager.getInstance().removeManagedActivity(this);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Context getApplicationContext() {
        // Overrides the Context method, so every caller of getApplicationContext on this activity
        // gets the context held by ConstantUtils.
        return ConstantUtils.getAppContext();
    }

    @Override
    public void showLoadingDialog() {
        // An empty string is sent as the message text.
        showProgressDialog("");
    }

    @Override
    public void showLoadingDialog(String msg) {
        showProgressDialog(msg);
    }

    @Override
    public void showToast(int msgResId) {
        // Calls string with no format arguments, so the resource text is used as it is.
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

    /**
     * 隐藏键盘
     */
    public void hideSoftInput() {
        if (mInputMethodManager != null && mDecorView != null) {
            // Hiding uses the decor view's window token, so it works whichever view currently has
            // focus.
            mInputMethodManager.hideSoftInputFromWindow(mDecorView.getWindowToken(), 0);
        }
    }

    /**
     * EditText 显示键盘
     */
    public void showSoftInput(final EditText editText) {
        if (mInputMethodManager != null && mDecorView != null) {
            editText.requestFocus();
            // The request is posted 100 ms later on the decor view so it comes after the focus
            // change above; both overloads follow the same path.
            mDecorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mInputMethodManager.showSoftInput(editText, 0);
                }
            }, 100);
        }
    }

    /**
     * WeView 显示键盘
     */
    public void showSoftInput(final WebView webView) {
        if (mInputMethodManager != null && mDecorView != null) {
            webView.requestFocus();
            mDecorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mInputMethodManager.showSoftInput(webView, 0);
                }
            }, 100);
        }
    }

    /**
     * The dialog is not shown directly; a SHOW message carrying msg is queued to the handler,
     * which does the work when it reads the message.
     */
    public void showProgressDialog(String msg) {
        if (mProgressDialogHandler != null) {
            // 1: 显示进度框
            Message message = mProgressDialogHandler.obtainMessage(ProgressDialogHandler.SHOW_PROGRESS_DIALOG);
            message.obj = msg;
            message.sendToTarget();
        }
    }

    /**
     * Sends a DISMISS message through the same handler, so it is handled after any SHOW message
     * queued before it.
     */
    public void dismissProgressDialog() {
        if (mProgressDialogHandler != null) {
            // 2: 关闭进度框
            Message message = mProgressDialogHandler.obtainMessage(ProgressDialogHandler.DISMISS_PROGRESS_DIALOG);
            message.sendToTarget();
        }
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
     * 获取布局id
     */
    public abstract int getLayoutId();

    /**
     * 是否初始化状态栏
     */
    protected boolean immersiveBarInitEnabled() {
        return true;
    }

    /**
     * 是否设置状态栏view
     * 如果为true: 添加statusBarView
     * 如果为false: 只设置状态栏字体颜色和导航栏颜色
     */
    protected boolean immersiveBarViewEnabled() {
        return false;
    }

    /**
     * 初始化相关操作，如布局，事件监听，初始化数据等
     */
    public abstract void init();

}
