package com.torbenex.lib_common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 渠道号：读取 AndroidManifest 中 application 的 meta-data "CHANNEL"，格式为 "渠道-扩展"
 */
public class ChannelUtil {

    private static final String KEY_CHANNEL = "CHANNEL";

    /**
     * Returns "" when the manifest carries no channel; DeviceManager then uses its default.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(KEY_CHANNEL) != null) {
                return String.valueOf(info.metaData.get(KEY_CHANNEL));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
