package com.torbenex.lib_common.utils;

import android.widget.Toast;

/**
 * Shows short toasts with the application context.
 */
public class ToastUtils {

    public static void showToast(String msg) {
        if (msg == null) {
            return;
        }
        Toast.makeText(ConstantUtils.getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
