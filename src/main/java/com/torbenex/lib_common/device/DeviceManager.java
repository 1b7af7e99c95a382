/*
 * Holds one process-wide device identity: a channel parsed from the ext string given to init, and
 * a device id kept in memory and persisted through PreferenceTool. Call init first. It sets ext
 * and channel on every call, but reads the stored device id only when none is held. setDeviceId
 * updates both memory and storage, and the getters fall back to defaults when a value is empty.
 */
package com.torbenex.lib_common.device;

import android.content.Context;
import android.text.TextUtils;

import com.torbenex.lib_common.utils.PreferenceTool;

public class DeviceManager {
    private final static String SYSTEM = "1";
    private static final String KEY_DEVICE_ID = "key_device_id";
    private static final String KEY_CHANNEL_ID = "key_channel_id";
    private static final String DEFAULT_CHANNEL = "1";
    private String ext;
    private String deviceID;
    private String channel;

    private DeviceManager() {
    }

    public static DeviceManager getInstance() {
        return DeviceManager.Singleton.DEVICE_MANAGER;
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so the single
     * instance is created lazily without explicit locking.
     */
    private static final class Singleton {
        private static final DeviceManager DEVICE_MANAGER = new DeviceManager();
    }

    public void init(Context context, String ext) {
        this.ext = ext;
        channel = getChannelFromExt();
        // The outer check skips the lock once an id is held. The inner check, made under the class
        // lock, keeps concurrent init calls from reading preferences twice.
        if (TextUtils.isEmpty(deviceID)) {
            synchronized (DeviceManager.class) {
                if (deviceID == null) {
                    deviceID = PreferenceTool.getString(KEY_DEVICE_ID);
                }
            }
        }
    }

    public String getDeviceType() {
        return SYSTEM;
    }

    public String getChannel() {
        return TextUtils.isEmpty(channel) ? DEFAULT_CHANNEL : channel;
    }

    public void setDeviceId(String deviceId) {
        this.deviceID = deviceId;
        PreferenceTool.putString(KEY_DEVICE_ID, deviceId);
    }
    public String getDeviceId() {
        return TextUtils.isEmpty(deviceID) ? "" : deviceID;
    }


    // The channel is the part of ext before the first "-"
    private String getChannelFromExt() {
        if (!TextUtils.isEmpty(ext)) {
            String[] channels = ext.split("-");
            // ext "-" splits into zero parts, so the else branch returns "-" itself. "-abc" gives
            // "" as the channel, which getChannel turns into "1".
            if (channels.length >= 1) {
                return channels[0];
            } else {
                return ext;
            }
        }
        return null;
    }

}
