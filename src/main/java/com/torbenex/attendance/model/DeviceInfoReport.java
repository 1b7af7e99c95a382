/*
 * Serializable device report holding message metadata and a nested block of software and disk
 * properties.
 */
package com.torbenex.attendance.model;

import com.torbenex.attendance.BuildConfig;
import com.torbenex.attendance.utils.SDCardUtils;

import java.io.Serializable;

public class DeviceInfoReport implements Serializable {
    public String messageId;
    public String deviceId;
    public String processSign;
    public long timestamp;
    public Properties properties = new Properties();

    public static class Properties implements Serializable {
        public String softwareVersion = BuildConfig.VERSION_NAME;
        /**
         * Disk figures are read when Properties is created, and used space is total minus free SD
         * size; for example, total 32000 and free 12000 give "20000".
         */
        public String totalDisk = String.valueOf(SDCardUtils.getSDTotalSize());
        public String usedDisk = String.valueOf(SDCardUtils.getSDTotalSize()-SDCardUtils.getSDFreeSize());
    }
}
