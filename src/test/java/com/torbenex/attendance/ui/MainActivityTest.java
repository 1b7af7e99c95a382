/*
 * Drives MainActivity under Robolectric: tab switching and the registration entry, a scan filling
 * the activation code, a registered device's MQTT traffic and offline count, and the depth camera
 * preview. start builds the activity, idles the main looper and clears the activity it launches
 * first, so getNextStartedActivity sees only what a test triggers. register obtains a real
 * configuration from BackendServer; the MQTT test stores it as the saved registration, so the
 * activity starts in its registered state and its session reaches the broker, where a second
 * client watches the device's topics.
 */
package com.torbenex.attendance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.drarelio.api.iminect.ImiDeviceTest;
import com.drarelio.api.iminect.ImiNect;
import com.torbenex.attendance.R;
import com.torbenex.attendance.TestServers;
import com.torbenex.attendance.data.EngConfigManager;
import com.torbenex.attendance.data.MQTTManager;
import com.torbenex.attendance.model.EngConfig;
import com.torbenex.attendance.network.ApiRequestBody;
import com.torbenex.attendance.network.ServerUtils;
import com.torbenex.attendance.utils.AESUtils;
import com.torbenex.lib_common.device.DeviceManager;
import com.torbenex.lib_common.utils.PreferenceTool;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // init asks for the overlay permission first.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 200 rounds of 50 ms, about 10 s, idling the main looper each round; the final assert
     * fails on timeout.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Registers this device with the backend stand-in, as RegisterActivity does, and answers the config. */
    static EngConfig register(String engId) {
        // The servers are started first because the call below goes over HTTP to BackendServer.
        TestServers.start();
        return ServerUtils.getCommonApi().register(ApiRequestBody.newBuilder()
                .put("engId", engId).put("deviceSn", DeviceManager.getInstance().getDeviceId()).build())
                .blockingFirst().getData();
    }

    @Test
    public void tabsSwitchPagesAndTheEntryOpensRegistration() {
        MainActivity activity = start();
        LinearLayout tabs = activity.findViewById(R.id.mainRadioGroup);
        ViewPager pager = activity.findViewById(R.id.id_mian_viewpager);
        // Exactly two tabs; clicking the second must move the pager to item 1 and move the
        // selection to it.
        assertEquals(2, tabs.getChildCount());
        tabs.getChildAt(1).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected() && !tabs.getChildAt(0).isSelected());

        activity.findViewById(R.id.tvRegister).performClick();
        // Without registration the entry is visible, and a click starts RegisterActivity.
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScanFromTheMeTabFillsTheActivationCode() {
        // The check is shared with MeActivityTest, applied here to the activity built by start.
        MeActivityTest.assertScanFillsTheCode(start());
    }

    @Test
    public void registeredTabClickPublishesAndHomeCountsStoredRecords() throws Exception {
        EngConfig config = register("E-main-tabs");
        // The device id is decrypted to build the topic filter the device publishes under.
        String device = AESUtils.decrypt(config.deviceId, "YOUR_APP_KEY_16B");
        List<String> received = new CopyOnWriteArrayList<>();
        MqttClient server = new MqttClient(System.getProperty("attendance.mqtt.url", "tcp://127.0.0.1:18883"), "server-" + device, new MemoryPersistence());
        server.connect();
        // Only the last topic segment is kept, so messages read as "report ..." or "faceScan ...".
        server.subscribe("/qr-face-gate/" + device + "/#", (topic, message) ->
                received.add(topic.substring(topic.lastIndexOf('/') + 1) + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));
        // A saved registration is restored as Application.onCreate does, and its session connects.
        PreferenceTool.putObject("eng_config", config);
        // init reads the "eng_config" saved just above, so MainActivity starts already registered.
        EngConfigManager.getInstance().init();
        MainActivity activity = start();
        // A restored registration hides the registration entry.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.tvRegister).getVisibility());
        // The device reports itself once its session is up.
        await(() -> received.stream().anyMatch(m -> m.startsWith("report ")));

        ((LinearLayout) activity.findViewById(R.id.mainRadioGroup)).getChildAt(1).performClick();
        // Clicking the second tab publishes a fixed test faceScan payload.
        await(() -> received.contains("faceScan 测试的考勤数据"));

        TextView count = activity.findViewById(R.id.tvOfflineNum);
        assertEquals("离线考勤记录：0", count.getText().toString());
        MQTTManager.getInstance().publicAttendanceMsg("u1");
        // publicAttendanceMsg stores a record, and the home page count moves from 0 to 1.
        await(() -> "离线考勤记录：1".equals(count.getText().toString()));
        server.disconnect();
        server.close();
    }

    @Test
    @Config(shadows = ImiDeviceTest.ShadowConnectionWithFd.class)
    public void theHomePageShowsTheDepthCameraColourPreview() throws Exception {
        // A depth device and its colour camera (one serial number), permission granted.
        for (int productId : new int[]{0x0300, 0x0201}) {
            // Two devices share serial SN0001, the depth unit and its colour camera, and are built
            // through the Builder with that serial reader.
            UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + productId, 0x2DBB, productId, 0, 0, 0, "maker", "A200", "1.0",
                    new UsbConfiguration[0], "SN0001", false, false, false, false, false)
                    .build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return "SN0001";
                        }
                    });
            // The true argument grants permission for the device, so no permission dialog is
            // involved.
            shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView preview = controller.get().findViewById(R.id.ivPreview);
        await(() -> preview.getDrawable() != null);
        // The preview bitmap is 640 pixels wide, taken from the colour stream.
        assertEquals(640, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        // Leaving the page closes the device and the SDK.
        controller.destroy();
        // Destroying the activity closes the device and shuts the SDK down; await polls until
        // ImiNect reports it is no longer initialized.
        await(() -> !ImiNect.isInitialized());
    }
}
