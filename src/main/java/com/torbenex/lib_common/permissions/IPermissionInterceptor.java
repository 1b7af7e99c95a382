package com.torbenex.lib_common.permissions;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Hooks around a permission request. The defaults start the request and pass results to the
 * callback unchanged. Override them to add prompts or filtering.
 */
public interface IPermissionInterceptor {

    /**
     * 请求权限
     *
     * @param activity FragmentActivity对象
     * @param callback 权限回调接口
     * @param allPermissions 请求权限列表
     */
    default void requestPermissions(FragmentActivity activity, OnPermissionCallback callback, List<String> allPermissions) {
        // The request gets its own ArrayList copy of the caller's list.
        PermissionFragment.beginRequest(activity, new ArrayList<>(allPermissions), callback);
    }

    /**
     * 权限授予结果回调
     *
     * @param activity FragmentActivity对象
     * @param callback 权限回调接口
     * @param permissions 允许的权限列表
     * @param all 是否全部授予了
     */
    default void grantedPermissions(FragmentActivity activity, OnPermissionCallback callback, List<String> permissions, boolean all) {
        callback.onGranted(permissions, all);
    }

    /**
     * 权限被拒绝回调
     *
     * @param activity FragmentActivity对象
     * @param callback 权限回调接口
     * @param permissions 拒绝的权限列表
     * @param never 是否有某个权限被永久拒绝了
     */
    default void deniedPermissions(FragmentActivity activity, OnPermissionCallback callback, List<String> permissions, boolean never) {
        callback.onDenied(permissions, never);
    }
}
