/*
 * Sets up process-wide services when the application starts. It stores itself for static access,
 * then initializes app configuration, permission library settings, the network connectivity
 * listener, the device manager with the distribution channel, and the engineering configuration,
 * in that order.
 */
package com.torbenex.attendance;

import android.annotation.SuppressLint;

import com.torbenex.attendance.data.EngConfigManager;
import com.torbenex.attendance.data.download.AppConfig;
import com.torbenex.lib_common.base.BaseApplication;
import com.torbenex.lib_common.device.DeviceManager;
import com.torbenex.lib_common.net.NetConnectivity;
import com.torbenex.lib_common.permissions.PermissionInterceptor;
import com.torbenex.lib_common.permissions.XXPermissions;
import com.torbenex.lib_common.utils.ChannelUtil;

public class Application extends BaseApplication {

    /**
     * Assigned in onCreate, so getInstance returns null until the framework has called it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the DeviceManager call, which is passed this stored instance.
        instance = this;
        // 初始化app配置信息
        AppConfig.getInstance().init();
        initXXPermissions();
        // 初始化网络状态监听
        NetConnectivity.getConnectivityManager().init(this);
        // 初始化设备工具类
        DeviceManager.getInstance().init(instance, ChannelUtil.getChannel(instance));
        // 初始化工程（产品）配置信息
        EngConfigManager.getInstance().init();
    }

    private void initXXPermissions() {
        // Debug mode follows BuildConfig.DEBUG, which is false in this release build.
        XXPermissions.setDebugMode(BuildConfig.DEBUG);
        // 不适配 Android 11 可以这样写
        XXPermissions.setScopedStorage(false);

        // 设置权限申请拦截器（全局设置）
        XXPermissions.setInterceptor(new PermissionInterceptor());
    }

}
