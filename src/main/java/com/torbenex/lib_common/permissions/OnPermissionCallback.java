package com.torbenex.lib_common.permissions;

import java.util.List;

/**
 * Only onGranted must be implemented. Denials are ignored unless onDenied is overridden.
 */
public interface OnPermissionCallback {
    /**
     * 允许权限的回调
     * @param permissions 权限列表
     * @param all 是否申请的权限都有授予
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * 拒绝权限的回调
     * @param permissions 权限列表
     * @param never 是否有某些权限被拒绝了
     */
    default void onDenied(List<String> permissions, boolean never) {}
}
