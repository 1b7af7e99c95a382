/*
 * Fluent builder for permission requests. with() wraps a FragmentActivity, and permission()
 * appends names. request() can first check those names against the manifest, then hands the list,
 * activity and callback to the interceptor given to setInterceptor. The debug flag and the
 * interceptor are static, so every builder shares them. setInterceptor must therefore run before
 * any request.
 */
package com.torbenex.lib_common.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 动态权限申请：XXPermissions.with(activity).permission(...).request(callback)，
 * 申请与结果都经过全局拦截器 IPermissionInterceptor
 */
public final class XXPermissions {

    private static boolean sDebugMode;
    private static IPermissionInterceptor sInterceptor;

    private final FragmentActivity mActivity;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * The context must be a FragmentActivity.
     */
    public static XXPermissions with(Context context) {
        return new XXPermissions((FragmentActivity) context);
    }

    public static XXPermissions with(Fragment fragment) {
        // The fragment must be attached, because its host activity is what gets wrapped.
        return with(fragment.getActivity());
    }

    /**
     * 调试模式下检查申请的权限是否都已在清单文件中注册
     */
    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }

    /**
     * 是否已适配 Android 11 分区存储
     */
    public static void setScopedStorage(boolean scopedStorage) {
    }

    public static void setInterceptor(IPermissionInterceptor interceptor) {
        sInterceptor = interceptor;
    }

    static IPermissionInterceptor getInterceptor() {
        return sInterceptor;
    }

    public XXPermissions permission(String... permissions) {
        // Calls accumulate and duplicates are kept, so permission(A).permission(A) sends A twice.
        mPermissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public void request(OnPermissionCallback callback) {
        if (sDebugMode) {
            checkManifestPermissions();
        }
        // The interceptor decides how the request proceeds; nothing is requested from the system
        // here.
        getInterceptor().requestPermissions(mActivity, callback, mPermissions);
    }

    /**
     * Throws instead of returning, so a debug build fails at the call site of request.
     */
    private void checkManifestPermissions() {
        String[] registered = null;
        try {
            registered = mActivity.getPackageManager()
                    .getPackageInfo(mActivity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // In debug mode a manifest with no uses-permission entries makes every request throw, even
        // one with an empty list.
        if (registered == null || registered.length == 0) {
            throw new ManifestRegisterException();
        }
        for (String permission : mPermissions) {
            // The match is exact. A permission that was requested but not declared in the manifest
            // throws an exception that names it.
            if (!Arrays.asList(registered).contains(permission)) {
                throw new ManifestRegisterException(permission);
            }
        }
    }
}
