package com.torbenex.lib_common.base;

/**
 * 视图
 */

public interface IView extends IContext {
}
