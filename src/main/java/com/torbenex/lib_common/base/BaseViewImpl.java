package com.torbenex.lib_common.base;

/**
 * View层接口基类，基类Activity/Fragment已实现其全部方法
 */
public interface BaseViewImpl extends IView {
}
