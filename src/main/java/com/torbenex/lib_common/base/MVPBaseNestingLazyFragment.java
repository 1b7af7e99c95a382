/*
 * Tracks whether a fragment is really visible to the user and turns lifecycle events and ViewPager
 * hint changes into three callbacks: first visible, visible again and invisible. onStart,
 * onResume, onPause and setUserVisibleHint all pass into disPatchFragment. That method drops
 * repeats, refuses to show a fragment whose lazy parent is hidden, records currentVisibleState and
 * then pushes the same state down to qualifying child fragments. isViewCreated gates the hint
 * path, and mIsFirstVisible chooses between the first and the repeat callback; both flags are
 * reset when the view is destroyed.
 */
package com.torbenex.lib_common.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torbenex.lib_common.utils.LogUtils;

import java.util.List;

/**
 * ViewPager + Fragment 懒加载(嵌套形式,嵌套的子 Fragment 也都是懒加载)
 * 只有自身对外可见且父 Fragment 也可见时,才算对用户真正可见,
 * 首次可见回调 onFragmentFirst,之后可见回调 onFragmentVisble,不可见回调 onFragmentInVisible,
 * 可见状态变化后会继续分发给子 Fragment
 */
public abstract class MVPBaseNestingLazyFragment<V extends BaseViewImpl, P extends BasePresenter<V>> extends MVPBaseFragment<V, P> {

    /**
     * 第一次 是否 可见
     */
    private boolean mIsFirstVisible = true;

    /**
     * 视图是否已创建
     */
    private boolean isViewCreated = false;

    /**
     * 当前是否可见
     */
    private boolean currentVisibleState = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.e("-----> " + this.getClass().getSimpleName());
        // Marks the view as existing so later setUserVisibleHint calls may dispatch; a hint that
        // arrives before this point is only stored by the superclass and is read back in onStart.
        isViewCreated = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /**
     * 如果是与ViewPager一起使用，调用的是setUserVisibleHint
     *
     * @param isVisibleToUser 是否可见状态
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.e(isVisibleToUser + "-----> " + this.getClass().getSimpleName());
        // Example in a ViewPager: swiping away sends false while the fragment is marked visible,
        // giving onFragmentInVisible; swiping back sends true, giving onFragmentVisble rather than
        // the first callback.
        if (isViewCreated) {
            if (isVisibleToUser && !currentVisibleState) {
                disPatchFragment(true);
            } else if (!isVisibleToUser && currentVisibleState) {
                disPatchFragment(false);
            }
        }

    }


    @Override
    public void onStart() {
        super.onStart();
        LogUtils.e("-----> " + this.getClass().getSimpleName());
        // First visibility normally comes from here: a page whose hint is already true gets
        // onFragmentFirst once the fragment starts.
        if (!isHidden() && getUserVisibleHint()) {
            disPatchFragment(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.e("-----> " + this.getClass().getSimpleName());
        // While mIsFirstVisible is still true, the first callback is left to onStart, so resuming
        // only reports visibility again after an earlier show, such as returning from another
        // screen.
        if (!mIsFirstVisible) {
            if (!isHidden() && getUserVisibleHint() && !currentVisibleState) {
                disPatchFragment(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.e("-----> " + this.getClass().getSimpleName());
        // Reports invisible when the screen leaves the foreground; disPatchFragment ignores the
        // call if the fragment was not marked visible.
        if (!isHidden() && getUserVisibleHint()) {
            disPatchFragment(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.e("-----> " + this.getClass().getSimpleName());
        // Clearing both flags means a fragment whose view is rebuilt ignores hints until
        // onCreateView runs again and then receives onFragmentFirst a second time.
        isViewCreated = false;
        mIsFirstVisible = true;
    }



    /**
     * 分发
     */
    public void disPatchFragment(boolean currentVisibleState) {
        //父Fragment不可见时不分发可见状态
        if (currentVisibleState && isParentFragmentInvisible()) {
            // The parent check applies only when showing; hiding is always passed on, so children
            // do not stay marked visible under a hidden parent.
            return;
        }

        //如果已经是该状态,不需要分发
        if (this.currentVisibleState == currentVisibleState) {
            // Lifecycle and hint paths overlap, so this check makes each callback fire once per
            // real change.
            return;
        }

        //记录当前可见状态
        this.currentVisibleState = currentVisibleState;
        //① 调用自己
        if (currentVisibleState) {
            //当前对于用户可见
            if (mIsFirstVisible) {
                // State and flag are set before the callback and before the child pass, so
                // children that check isParentFragmentInvisible already see this fragment as
                // visible.
                mIsFirstVisible = false;
                onFragmentFirst();
            } else {
                onFragmentVisble();
            }
            //调用子Fragment
            dispatchChildFragmentVisibleState(true);
        } else {
            onFragmentInVisible();
            //调用子Fragment
            dispatchChildFragmentVisibleState(false);
        }

    }

    /**
     * 分发子Fragment
     */
    private void dispatchChildFragmentVisibleState(boolean currentVisibleState) {
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        // Only children of this class that are not hidden and carry a true hint are visited, so
        // the other pages of a nested ViewPager are left untouched.
        if (childFragments == null || childFragments.isEmpty()) {
            return;
        }

        //② 调用子Fragment中可见/不可见
        for (Fragment childFragment : childFragments) {
            //同时满足以下3个条件：属于MVPBaseNestingLazyFragment，未隐藏，getUserVisibleHint
            if (childFragment instanceof MVPBaseNestingLazyFragment
                    && !childFragment.isHidden()
                    && childFragment.getUserVisibleHint()) {
                ((MVPBaseNestingLazyFragment) childFragment).disPatchFragment(currentVisibleState);
            }
        }
    }

    /**
     * 第一次可见
     */
    public void onFragmentFirst() {
        // The default implementations of all three callbacks only log, and subclasses can override
        // them to react to each visibility change.
        LogUtils.e(this.getClass().getSimpleName() + "首次可见");
    }

    /**
     * 对用户可见
     */
    public void onFragmentVisble() {
        LogUtils.e(this.getClass().getSimpleName() + "可见");
    }

    /**
     * 对用户不可见
     */
    public void onFragmentInVisible() {
        LogUtils.e(this.getClass().getSimpleName() + "不可见");
    }

    /**
     * 判断父Fragment是否不可见
     *
     * @return true 父Fragment不可见
     */
    private boolean isParentFragmentInvisible() {
        Fragment parentFragment = getParentFragment();

        // Only parents of these two lazy types are consulted; a top-level fragment or any other
        // parent counts as visible, so the decision rests on the fragment's own state alone.
        if (parentFragment instanceof MVPBaseLazyFragment) {
            return !((MVPBaseLazyFragment)parentFragment).isCurrentVisibleState();
        } else if (parentFragment instanceof MVPBaseNestingLazyFragment){
            return !((MVPBaseNestingLazyFragment)parentFragment).isCurrentVisibleState();
        } else{
            return false;
        }
    }

    /**
     * 获得当前可见状态
     *
     * @return 当前是否可见
     */
    private boolean isCurrentVisibleState() {
        return currentVisibleState;
    }
}
