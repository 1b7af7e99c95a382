/*
 * Lets presenters and helpers reach a Context and show toasts or loading dialogs without knowing
 * the concrete activity or fragment.
 */
package com.torbenex.lib_common.base;

import android.content.Context;

public interface IContext {

    Context getContext();

    Context getApplicationContext();

    void showLoadingDialog();

    void showLoadingDialog(String loadingMsg);

    void showToast(int msgResId);

    void showToast(String msg);

    void dismissLoadingDialog();

    String string(int resId, Object... formatArgs);
}
