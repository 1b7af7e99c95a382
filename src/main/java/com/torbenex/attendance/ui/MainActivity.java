/*
 * Hosts two pages: a ViewPager holding a home fragment and a me fragment, with a row of two bottom
 * tab views built in code. Tab clicks and an unregister-success event both go through selectTab,
 * which updates each tab's selected look and moves the pager to the same index, so tab order and
 * page order must stay aligned. The activity subscribes to EventBus in init and unsubscribes in
 * onDestroy. On Android 6.0 and later it asks for the overlay permission when that permission is
 * missing, and it forwards every activity result to all of its fragments.
 */
package com.torbenex.attendance.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.jakewharton.rxbinding2.view.RxView;
import com.torbenex.attendance.R;
import com.torbenex.attendance.data.MQTTManager;
import com.torbenex.attendance.event.MessageEvent;
import com.torbenex.attendance.mqtt.data.Qos;
import com.torbenex.attendance.mqtt.data.Topic;
import com.torbenex.attendance.ui.adapter.ManagementAdapter;
import com.torbenex.attendance.utils.RxUtils;
import com.torbenex.attendance.view.BottomTabView;
import com.torbenex.lib_common.base.BasePresenter;
import com.torbenex.lib_common.base.BaseViewImpl;
import com.torbenex.lib_common.base.MVPBaseActivity;
import com.torbenex.lib_common.net.callback.CustomObserver;
import com.torbenex.lib_common.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends MVPBaseActivity implements BaseViewImpl {
    private ViewPager viewPager;
    private ManagementAdapter adapter;

    private LinearLayout rgMain;

    @Override
    protected boolean immersiveBarInitEnabled() {
        return true;
    }

    @Override
    public void init() {
        // Light status bar text, a status bar placeholder view, and a hidden navigation bar.
        ImmersionBar.with(this).statusBarDarkFont(false).statusBarView(getStatusBarView()).fitsSystemWindows(true).hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init();
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        viewPager = findViewById(R.id.id_mian_viewpager);
        rgMain = findViewById(R.id.mainRadioGroup);
        initTabs();
        initBottomButtonGroup();
        // canDrawOverlays only exists from API 23, so older versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // Opens the overlay settings page for this package with request code 0; the result
                // returns through onActivityResult.
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent.RegisterSucceedEvent event) {
        // Only logs; the page and tab stay as they are.
        LogUtils.e("onRegisterSucceedEvent>>>");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent.UnRegisterSucceedEvent event) {
        LogUtils.e("UnRegisterSucceedEvent>>>");
        // Returns to the first page, and its tab, when unregistering succeeds.
        selectTab(0);
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public BaseViewImpl createView() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of requests started by the activity (the me tab's scan) are passed on to the
        // pages, as MeActivity does.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initTabs() {
        adapter = new ManagementAdapter(getSupportFragmentManager(), getFragmentList());
        viewPager.setAdapter(adapter);
        // A limit of 4 is more than the two pages, so neither fragment is destroyed when moving
        // between them.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setCurrentItem(0, false);
    }

    private void initBottomButtonGroup() {
        // The count of 2 matches the two fragments from getFragmentList; each index is also a page
        // index.
        for (int i = 0; i < 2; i++) {
            // A final copy, so each click callback captures the index from its own iteration.
            final int tabIndex = i;
            BottomTabView tabView = new BottomTabView(getContext(), tabIndex);
            RxView.clicks(tabView)
                    .compose(RxUtils.getClickTransformer())
                    .compose(RxUtils.bindToLifecycle(this))
                    .subscribe(new CustomObserver<Object>() {
                        @Override
                        public void accept(Object o) {
                            // Each tab click first publishes a fixed test message through the MQTT
                            // manager, then switches pages.
                            MQTTManager.getInstance().publishMsg("测试的考勤数据");
                            selectTab(tabIndex);
                        }
                    });
            // Width 0 with weight 1 splits the row equally between the tabs.
            rgMain.addView(tabView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // Marks the first tab selected so it matches page 0, which initTabs already showed.
        selectTab(0);
    }

    /**
     * 选择fragment并更新tabView
     *
     * @param index index
     */
    private void selectTab(int index) {
        // Casts every child to BottomTabView, so rgMain must hold only the tabs added above. For
        // index 1: tab 0 gets updateView(false) and tab 1 gets updateView(true).
        int childCount = rgMain.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ((BottomTabView) rgMain.getChildAt(i)).updateView(i == index);
        }
        // False switches pages without the smooth-scroll animation.
        viewPager.setCurrentItem(index, false);
    }


    private List<Fragment> getFragmentList() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new HomeFragment());
        fragments.add(new MeFragment());
        return fragments;
    }

}
