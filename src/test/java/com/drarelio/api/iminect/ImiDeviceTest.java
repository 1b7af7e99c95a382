/*
 * Robolectric tests of the ImiDevice SDK against two shadow USB devices. Most tests attach the
 * devices, initialize ImiNect and open ImiDevice through a listener, then exercise streams, frame
 * modes, properties, frame grouping, closing and the self-test. Asynchronous results are awaited
 * on CountDownLatch-based listeners. USB permission answers are simulated by broadcasting to the
 * receiver the SDK registered. tearDown releases the self-test, the device and ImiNect in that
 * order, so static instances do not carry over between tests.
 */
package com.drarelio.api.iminect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.drarelio.api.iminect.ImiDevice.ImiFrame;
import com.drarelio.api.iminect.ImiDevice.ImiStreamType;
import com.drarelio.api.iminect.ImiDeviceSelfTest.ImiDeviceTestData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The SDK against shadow USB devices (a depth device and its colour camera, one serial number)
 * and the NativeMethods stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ImiDeviceTest.ShadowConnectionWithFd.class)
public class ImiDeviceTest {
    /** Robolectric's USB connections have no file descriptor; the SDK only opens a positive one. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowConnectionWithFd extends ShadowUsbDeviceConnection {
        @Implementation
        protected int getFileDescriptor() {
            return 42;
        }
    }

    /**
     * Collects the open outcome. The latch opens on either success or failure, so await returns
     * whichever comes first.
     */
    private static class OpenResult implements ImiDevice.OpenDeviceListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean success;
        volatile String failure;

        @Override
        public void onOpenDeviceSuccess() {
            success = true;
            done.countDown();
        }

        @Override
        public void onOpenDeviceFailed(String message) {
            // Only the first failure message is kept, in case the SDK reports more than one.
            if (failure == null) failure = message;
            done.countDown();
        }

        OpenResult await() throws InterruptedException {
            // Bounds the wait at 10 seconds, so a listener that is never called fails the test
            // instead of hanging it.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * Only completion matters to these tests, so the start and abort callbacks do nothing.
     */
    private static class SelfTestResult implements ImiDeviceSelfTest.ImiDeviceSelfTestCallback {
        final CountDownLatch done = new CountDownLatch(1);
        volatile ImiDeviceTestData data;

        @Override
        public void onSelfTestStart() {
        }

        @Override
        public void onSelfTestComplete(ImiDeviceTestData data) {
            this.data = data;
            done.countDown();
        }

        @Override
        public void onSelfTestAbort() {
        }

        /** Waits, moving the handler clock on so the test's timed steps come due. */
        ImiDeviceTestData await() throws InterruptedException {
            // Each round waits 100 ms of real time and then moves the clock 500 ms. At most 100
            // rounds give about 10 s of real waiting and 50 s of handler time.
            for (int i = 0; i < 100 && !done.await(100, TimeUnit.MILLISECONDS); i++) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            }
            assertNotNull(data);
            return data;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private UsbDevice depth;
    private UsbDevice camera;

    /**
     * Builds a device at the given bus path with no configurations, reporting the serial SN0001
     * both in the builder and through the serial reader.
     */
    private UsbDevice attach(String name, int vendorId, int productId, boolean permitted) {
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "A200", "1.0",
                new UsbConfiguration[0], "SN0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN0001";
                    }
                });
        // permitted decides what the shadow manager answers to hasPermission for this device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    private void attachDevices(boolean permitted) {
        // Both devices share one vendor ID and differ only in product ID and bus path.
        depth = attach("/dev/bus/usb/001/002", 0x2DBB, 0x0300, permitted);
        camera = attach("/dev/bus/usb/001/003", 0x2DBB, 0x0201, permitted);
    }

    /** Answers the pending USB permission request as the system would. */
    private void answerPermission(UsbDevice device, boolean granted) {
        // The SDK's exact action string is not fixed here, so any registered action ending in
        // .USB_PERMISSION gets an answer.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            for (int i = 0; i < wrapper.getIntentFilter().countActions(); i++) {
                String action = wrapper.getIntentFilter().getAction(i);
                if (action.contains(".USB_PERMISSION")) {
                    app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
                }
            }
        }
        // Runs the queued broadcast on the main looper now, so the SDK's receiver has handled it
        // before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shortcut for tests that need an opened device. The failure message becomes the assertion
     * text, so a failed open explains itself.
     */
    private ImiDevice open(int streamFlags) throws InterruptedException {
        attachDevices(true);
        ImiNect.initialize();
        ImiDevice device = ImiDevice.getInstance();
        OpenResult result = new OpenResult();
        device.open(app, streamFlags, result);
        assertTrue(result.await().failure, result.success);
        return device;
    }

    @Before
    public void setUp() {
        // Silences SDK logging during tests; tearDown turns it back on.
        ImiLog.setLogEnable(false);
    }

    @After
    public void tearDown() {
        // Destroyed first, since the self-test tests never call ImiNect.initialize themselves.
        ImiDeviceSelfTest.destroy();
        // Close and destroy run only while ImiNect reports initialized.
        if (ImiNect.isInitialized()) {
            ImiDevice.getInstance().close();
            ImiDevice.destroy();
            ImiNect.destroy();
        }
        ImiLog.setLogEnable(true);
    }

    @Test
    public void openAsksPermissionThenOpensAndReportsSuccess() throws Exception {
        attachDevices(false);
        ImiNect.initialize();
        ImiDevice device = ImiDevice.getInstance();
        OpenResult result = new OpenResult();
        device.open(app, ImiStreamType.COLOR.toNative(), result);
        // The latch still at 1 shows that open waits for the permission answer instead of failing
        // at once.
        assertEquals(1, result.done.getCount());

        // Both devices are granted in the manager, but only the depth device gets a broadcast
        // answer, so one answer has to be enough for the open to continue.
        usbManager.grantPermission(depth);
        usbManager.grantPermission(camera);
        answerPermission(depth, true);

        assertTrue(result.await().failure, result.success);
        assertEquals(0x2DBB, device.getAttribute().getVendorId());
        // A colour frame within 200 ms shows that the COLOR flag passed to open was honoured.
        assertNotNull(device.readNextFrame(ImiStreamType.COLOR, 200));
    }

    @Test
    public void depthDeviceOfTheSecondVendorOpensWithItsCamera() throws Exception {
        // The depth device and its camera have different vendor IDs here, and the shared serial is
        // what pairs them.
        depth = attach("/dev/bus/usb/001/002", 0x0AC8, 0x0301, true);
        camera = attach("/dev/bus/usb/001/003", 0x05A3, 0x9331, true);
        ImiNect.initialize();
        OpenResult result = new OpenResult();

        ImiDevice.getInstance().open(app, ImiStreamType.COLOR.toNative(), result);

        assertTrue(result.await().failure, result.success);
    }

    @Test
    public void openWithoutPermissionReportsFailure() throws Exception {
        attachDevices(false);
        ImiNect.initialize();
        OpenResult result = new OpenResult();
        ImiDevice.getInstance().open(app, ImiStreamType.COLOR.toNative(), result);

        // A refusal for the depth device alone has to end the open with a failure.
        answerPermission(depth, false);

        assertFalse(result.await().success);
        assertTrue(result.failure, result.failure.contains("Device Permission denied"));
    }

    @Test
    public void colourAndDepthStreamsDeliverFramesOfTheSetMode() throws Exception {
        // Flags 0 open without choosing a stream, so the depth mode can still be set before
        // starting.
        ImiDevice device = open(0);
        ImiFrameMode depthMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT, 320, 240, 30);
        assertEquals(0, device.setFrameMode(ImiStreamType.DEPTH, depthMode));

        assertEquals(0, device.startStream(ImiStreamType.COLOR.toNative() | ImiStreamType.DEPTH.toNative()));

        ImiFrame depthFrame = device.readNextFrame(ImiStreamType.DEPTH, 200);
        assertEquals(ImiStreamType.DEPTH.toNative(), depthFrame.getType());
        assertEquals(320, depthFrame.getWidth());
        // 16-bit depth at 320 × 240 needs 320 × 240 × 2 = 153600 bytes.
        assertEquals(320 * 240 * 2, depthFrame.getData().capacity());
        ImiFrame colorFrame = device.readNextFrame(ImiStreamType.COLOR, 200);
        assertEquals(ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_RGB24.toNative(), colorFrame.getmPixelFormat());
        // Colour keeps a mode the test never set: RGB24 at 640 × 480 is 640 × 480 × 3 = 921600
        // bytes.
        assertEquals(640 * 480 * 3, colorFrame.getData().capacity());
        assertEquals(320, device.getCurrentFrameMode(ImiStreamType.DEPTH).getResolutionX());
    }

    @Test
    public void streamRulesRefuseBadMasksConflictsAndModeChangesWhileRunning() throws Exception {
        ImiDevice device = open(ImiStreamType.DEPTH.toNative());

        // 256 lies outside the accepted stream mask and is rejected as an invalid parameter, not
        // as unsupported.
        assertEquals(ImiErrorCode.IMI_INVALID_PARAM.toNative(), device.startStream(256));
        assertEquals(ImiErrorCode.IMI_NOT_SUPPORTED.toNative(), device.startStream(ImiStreamType.IR.toNative()));
        assertEquals(ImiErrorCode.IMI_NOT_SUPPORTED.toNative(), device.startStream(ImiStreamType.DEPTH_IR.toNative()));
        // Opened with DEPTH, the depth mode can no longer be changed.
        assertEquals(ImiErrorCode.IMI_NOT_PERMITTED.toNative(), device.setFrameMode(ImiStreamType.DEPTH,
                new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT, 320, 240, 30)));
    }

    @Test
    public void hotStopOfAnOpenedDepthStreamGivesTheCommandResult() throws Exception {
        ImiDevice device = open(ImiStreamType.DEPTH.toNative());

        assertEquals(0, device.hotStartOrStopStream(ImiStreamType.DEPTH.toNative(), false));
    }

    @Test
    public void groupedFramesAreRead() throws Exception {
        ImiDevice device = open(ImiStreamType.COLOR.toNative());
        device.setEnableGroup(true);

        ImiDevice.ImiGroupFrames group = null;
        // Polls at most 30 times with 100 ms each, about 3 s, because a group may not be ready on
        // the first read.
        for (int i = 0; i < 30 && group == null; i++) {
            group = device.readNextGroupFrames(100);
        }

        assertNotNull(group);
        assertEquals(ImiDevice.ImiGroupFrameType.COLOR, group.frameType);
        assertEquals(640, group.colorFrame.getWidth());
    }

    @Test
    public void propertyIsSetAndReadBack() throws Exception {
        ImiDevice device = open(0);

        // A result of 0 means success, as the later error codes show by contrast.
        assertEquals(0, device.setProperty(257, 1500));

        assertEquals(1500, device.getProperty(257));
    }

    @Test
    public void exposureTimeNeedsManualModeAndBacklightNeedsAutomatic() throws Exception {
        ImiDevice device = open(0);

        // Order matters: 161 is refused until 160 is set to 1, and after that 162 is refused.
        assertEquals(ImiErrorCode.IMI_NOT_PERMITTED.toNative(), device.setProperty(161, 100));
        assertEquals(0, device.setProperty(160, (byte) 1));
        assertEquals(0, device.setProperty(161, 100));
        assertEquals(ImiErrorCode.IMI_NOT_PERMITTED.toNative(), device.setProperty(162, 1));
    }

    @Test
    public void closeAndDestroyReleaseTheDevice() throws Exception {
        ImiDevice device = open(ImiStreamType.COLOR.toNative());

        assertEquals(0, device.close());
        ImiDevice.destroy();
        ImiNect.destroy();

        // After destroy, reads and getters give null rather than throwing.
        assertNull(device.readNextFrame(ImiStreamType.COLOR, 10));
        assertNull(device.getAttribute());
        assertNull(ImiDevice.getInstance());
    }

    @Test
    public void selfTestCompletesWithItsData() throws Exception {
        attachDevices(true);
        SelfTestResult result = new SelfTestResult();

        // Runs without ImiNect.initialize or open, so the self-test has to open the attached
        // devices on its own.
        assertEquals(0, ImiDeviceSelfTest.getInstance().startSelfTest(3, result));

        ImiDeviceTestData data = result.await();
        assertTrue(data.bOpenSucceed);
        assertTrue(data.bStartColorStreamSucceed);
        assertTrue(data.bStartDepthStreamSucceed);
        // A positive rate for both streams shows that frames actually arrived during the test.
        assertTrue(data.colorFps > 0 && data.depthFps > 0);
        assertFalse(data.bDisconnectedDuringTest);
    }

    @Test
    public void selfTestEndsWhenTheDeviceIsDetached() throws Exception {
        attachDevices(true);
        SelfTestResult result = new SelfTestResult();
        ImiDeviceSelfTest selfTest = ImiDeviceSelfTest.getInstance();
        selfTest.startSelfTest(3, result);
        // Waits up to 100 × 20 ms = 2 s for the test to start, so the detach happens during the
        // test and not before it.
        for (int i = 0; i < 100 && !selfTest.started(); i++) {
            Thread.sleep(20);
        }

        // The device leaves the manager before the broadcast, so the SDK finds it gone when it
        // checks.
        shadowOf(usbManager).removeUsbDevice(depth);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, depth));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(result.await().bDisconnectedDuringTest);
        assertFalse(selfTest.started());
    }
}
