/*
 * Lazy-loading fragment. It works out when the user can actually see it from setUserVisibleHint,
 * onStart, onResume and onPause, and sends every change to disPatchFragment. disPatchFragment
 * records the state and calls onFragmentFirst the first time the fragment becomes visible,
 * onFragmentVisible on later showings and onFragmentInVisible on hiding. onDestroyView resets the
 * first-visible flag, so a rebuilt view gets onFragmentFirst again.
 */
package com.torbenex.lib_common.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbenex.lib_common.utils.LogUtils;

public abstract class MVPBaseLazyFragment<V extends BaseViewImpl, P extends BasePresenter<V>> extends MVPBaseFragment<V, P> {

    private boolean mIsFirstVisible = true;
    private boolean isViewCreated = false;//界面是否已创建完成
    private boolean currentVisibleState = false;//当前Fragment是否可见


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.e("-----> " + this.getClass().getSimpleName());
        isViewCreated = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.e(isVisibleToUser + "-----> " + this.getClass().getSimpleName());
        // Hint changes that come before the view exists are ignored; onStart later dispatches true
        // if the fragment is visible by then.
        if (isViewCreated) {
            // Dispatches only on a real change; for example, a pager tab coming back into view
            // (hint true, state false) dispatches true, and with mIsFirstVisible already cleared
            // that calls onFragmentVisible.
            if (isVisibleToUser && !currentVisibleState) {//变为可见
                disPatchFragment(true);
            } else if (!isVisibleToUser && currentVisibleState) {//变为不可见
                disPatchFragment(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.e("-----> " + this.getClass().getSimpleName());
        // Covers the first showing, and a return to the foreground, of a fragment that is neither
        // hidden nor marked invisible.
        if (!isHidden() && getUserVisibleHint()) {
            disPatchFragment(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.e("-----> " + this.getClass().getSimpleName());
        // Skipped while nothing has been dispatched yet, since onStart handles the first visible
        // dispatch.
        if (!mIsFirstVisible) {
            if (!isHidden() && getUserVisibleHint() && !currentVisibleState) {//父Fragment进行了隐藏显示操作
                disPatchFragment(true);
            }
        }
    }

    public boolean isCurrentVisibleState() {
        return currentVisibleState;
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.e("-----> " + this.getClass().getSimpleName());
        // Leaving the foreground counts as becoming invisible, but only for a fragment that was
        // shown and visible to the user.
        if (!isHidden() && getUserVisibleHint()) {
            disPatchFragment(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.e("-----> " + this.getClass().getSimpleName());
        isViewCreated = false;
        // Reset so the next created view is treated as a first showing.
        mIsFirstVisible = true;
        if (null != presenter) {
            presenter.detachView();
        }
    }

    /**
     * desc:分发Fragment
     *
     * @param visible Fragment的可见状态
     */
    public void disPatchFragment(boolean visible) {
        // The state is stored before the callbacks run, so isCurrentVisibleState already gives the
        // new value inside them.
        currentVisibleState = visible;
        if (visible) {
            if (mIsFirstVisible) {
                mIsFirstVisible = false;
                onFragmentFirst();
            } else {
                onFragmentVisible();
            }
        } else {
            onFragmentInVisible();
        }

    }

    /**
     * desc:当Fragment被第一次创建完成并且对用户可见时回调
     */
    public void onFragmentFirst() {
        LogUtils.e(this.getClass().getSimpleName() + "首次可见");
    }

    /**
     * desc:Fragment再次可见时回调，首次可见只回调onFragmentFirst()
     */
    public void onFragmentVisible() {
        LogUtils.e(this.getClass().getSimpleName() + "可见");
    }

    /**
     * desc:Fragment不可见状态回调
     */
    public void onFragmentInVisible() {
        LogUtils.e(this.getClass().getSimpleName() + "不可见");
    }
}
