package com.torbenex.lib_common.base;

import android.app.Application;

import com.torbenex.lib_common.utils.ConstantUtils;

/**
 * Application基类：先初始化公共库，子类的初始化在 super.onCreate() 之后进行
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // PreferenceTool, ToastUtils, DbHelper and ImageLoader all read the context kept here.
        ConstantUtils.init(this);
    }
}
