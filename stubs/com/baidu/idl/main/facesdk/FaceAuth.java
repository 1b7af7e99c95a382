/*
 * Stand-in for com.baidu.idl.main.facesdk.FaceAuth, the licence activation of a licensed face SDK that
 * can't be had here. No licence can be issued, so every activation is refused.
 */
package com.baidu.idl.main.facesdk;

import android.content.Context;

import com.baidu.idl.main.facesdk.callback.Callback;

public class FaceAuth {

    /** Code reported when no licence can be activated. */
    public static final int LICENSE_NOT_AVAILABLE = -1;

    /**
     * Activates the licence key online. Always refused: the callback gets a non-zero code.
     */
    public void initLicenseOnLine(Context context, String licenseKey, Callback callback) {
        callback.onResponse(LICENSE_NOT_AVAILABLE, "face SDK licence not available");
    }
}
