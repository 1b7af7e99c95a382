/*
 * Keeps the application context set by init in a static field and offers small Context helpers: a
 * debuggable-flag check, opening the dialer, launching another installed app and comparing dotted
 * version strings. init must run before getAppContext or isAppDebug, and before the first
 * ImageLoader.getInstance, whose constructor reads the context.
 */
package com.torbenex.lib_common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Objects;

public class ConstantUtils {

    /**
     * Only ever set to the application context, so the static reference does not keep an Activity
     * alive.
     */
    private static Context context;

    /**
     * This must be the initialization method
     */
    public static void init(Context context) {
        ConstantUtils.context = context.getApplicationContext();
    }

    public static Context getAppContext() {
        // Fails fast with this message when init has not run.
        Objects.requireNonNull(context, "u should init first");
        return context;
    }

    public static boolean isAppDebug() {
        String pkName = context.getPackageName();
        if (pkName == null || pkName.trim().length() == 0) {

            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            0);
            // True only when the installed package carries FLAG_DEBUGGABLE; a lookup failure is
            // printed and gives false.
            return info != null
                    && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void makeACall(Context context, String number) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call;
            // failures are printed and swallowed.
            context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static boolean actionStart(Context context, String pkg) {

        boolean exe;
        try {
            // Any exception from the lookup or the start yields false.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            context.startActivity(intent);
            exe = true;
        } catch (Exception e) {
            e.printStackTrace();
            exe = false;
        }
        return exe;
    }


    /**
     * 比较版本号
     *
     * @param version1 版本号 1
     * @param version2 版本号 2
     */

    public static boolean compareVersion(String version1, String version2) {
        // True only when version1 is newer; equal, empty or non-numeric input gives false, the
        // last through the caught NumberFormatException.
        try {
            // 注意此处为正则匹配，不能用"."；
            if (!TextUtils.isEmpty(version1) && !TextUtils.isEmpty(version2)) {
                if (version1.equals(version2)) {
                    return false;
                }
                // Drops the first V or v, so "V1.2" compares as "1.2".
                String version1Replace = version1.replaceFirst("V|v", "");
                String version2Replace = version2.replaceFirst("V|v", "");

                String[] version1Array = version1Replace.split("\\.");
                String[] version2Array = version2Replace.split("\\.");

                int i = 0;
                // 获取小版本号
                int minLen = Math.min(version1Array.length, version2Array.length);
                // The loop stops at the first differing segment, compared as integers: "1.10" vs
                // "1.9" gives diff 10 - 9 = 1, so true.
                int diff = 0;
                // 循环判断每位的大小

                while (i < minLen && (diff = Integer.parseInt(version1Array[i])
                        - Integer.parseInt(version2Array[i])) == 0) {
                    i++;
                }
                if (diff == 0) {
                    for (int j = i; j < version1Array.length; j++) {
                        if (Integer.parseInt(version1Array[j]) > 0) {
                            return true;
                        }
                    }
                    for (int j = i; j < version2Array.length; j++) {
                        if (Integer.parseInt(version2Array[j]) > 0) {
                            return false;
                        }
                    }
                    return false;
                } else {
                    if (diff > 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
