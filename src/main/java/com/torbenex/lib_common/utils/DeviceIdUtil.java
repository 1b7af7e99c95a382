package com.torbenex.lib_common.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备唯一标识
 */
public class DeviceIdUtil {

    /**
     * The ANDROID_ID of this device, "" when the system has none.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }
}
