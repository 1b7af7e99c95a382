package com.torbenex.lib_common.device;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.torbenex.lib_common.utils.PreferenceTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The channel the app starts with, the channel taken from "channel-ext", and the stored device id.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    @Test
    public void channelComesFromExtAndIdIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceManager manager = DeviceManager.getInstance();
        // The manifest carries no channel, so the start leaves the default.
        assertEquals("1", manager.getChannel());
        manager.init(context, "7-xyz");
        assertEquals("7", manager.getChannel());
        manager.init(context, "-abc");
        assertEquals("1", manager.getChannel());

        manager.setDeviceId("AB12CD34");
        assertEquals("AB12CD34", PreferenceTool.getString("key_device_id"));
        manager.init(context, "");
        assertEquals("AB12CD34", manager.getDeviceId());
    }
}
