package com.torbenex.lib_common.permissions;

/**
 * 全局权限拦截器：申请与结果按接口默认方式处理，被拒绝时的提示由各页面的 onDenied 给出
 */
public final class PermissionInterceptor implements IPermissionInterceptor {
}
