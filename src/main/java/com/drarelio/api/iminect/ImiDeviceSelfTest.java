/*
 * Runs a timed hardware self-test of the color, depth and IR streams and reports the results for
 * each stream. startSelfTest, called from the app, resets the native layer and opens the device
 * asynchronously. The open and device-state callbacks post messages to a private handler thread,
 * where every later step runs. On a successful open, startTest starts the color stream and then
 * either a combined depth+IR stream or a depth-only stream; each is counted by a CalculateFps
 * worker that posts TIME_UP once its window has passed after the first frame. upToTime records the
 * rate and stops the stream, and once every started stream has reported, TEST_COMPLETE releases
 * the device and hands the filled ImiDeviceTestData to the callback, while the bStarting, bStarted
 * and bClosing flags gate restarts, stops and teardown across threads.
 */
package com.drarelio.api.iminect;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.drarelio.api.iminect.ImiDevice.DeviceStateListener;
import com.drarelio.api.iminect.ImiDevice.ImiStreamType;
import com.drarelio.api.iminect.ImiDevice.OpenDeviceListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @file            ImiDeviceSelfTest.java
 * @brief           Class for device self-test.
 */
public class ImiDeviceSelfTest implements OpenDeviceListener, DeviceStateListener{

    /**
     * Log tag for every message this class writes.
     */
    private final String SelfTestTAG = "selfTest";

    /**
     * Results of the current run. Each startSelfTest replaces it with a new object and exit nulls
     * it; it is written both on the handler thread and by CalculateFps workers.
     */
    ImiDeviceTestData mTestData = null;
    /**
     * Message codes for MainMsgHandler. TEST_START, TEST_ABORT and TEST_COMPLETE are routed to
     * onSelfTest; every other code goes to the matching step method.
     */
    final private static int TEST_START = 0;
    final private static int TEST_ABORT = 1;
    final private static int TEST_COMPLETE = 2;
    final private static int OPEN_DEVICE_SUCCEED = 3;
    final private static int OPEN_DEVICE_FALIED = 4;
    final private static int START_STREAM_TEST = 5;
    final private static int STOP_TEST = 6;
    final private static int DISCONNECT = 7;
    final private static int TIME_UP = 8;

    /**
     * USB vendor and product IDs that getDeviceType compares against the attached devices.
     */
    final private static int IMI_DEVICE_VID_0x2DBB = 0x2dbb;
    final private static int IMI_DEVICE_PID_0x0004 = 0x0004;
    final private static int IMI_DEVICE_PID_0x0300 = 0x0300;
    final private static int IMI_DEVICE_PID_0x0303 = 0x0303;
    /**
     * Device type for which only a depth stream is tested; getDeviceType returns 0 for the
     * combined depth+IR case.
     */
    final private static int IMI_DEVICE_TYPE_DEPTH = 1;

    /**
     * Set once startTest has launched the streams, and cleared on completion, stop, disconnect or
     * exit.
     */
    private boolean bStarted = false;
    /**
     * Volatile because stopSelfTest and exit spin on it from the caller's thread while the handler
     * thread clears it.
     */
    private volatile boolean bStarting = false;
    /**
     * Set by stopSelfTest and cleared when stopTest finishes on the handler thread, so a second
     * stop or a new start in that gap is refused.
     */
    private boolean bClosing = false;
        
    private HandlerThread handlerThread = null;
    private ImiDeviceSelfTestCallback mCallback = null;

    /**
     * Frame-counting workers: one for color, and one shared by whichever of depth, IR or depth+IR
     * is tested.
     */
    private CalculateFps calculateFpsColor = null;
    private CalculateFps calculateFpsDepthIr = null;
    private static ImiDeviceSelfTest mInstance = null;
    /**
     * Bit masks built from stream native values. needTestStreamFlag collects every stream started,
     * testStreamFlagComplete collects every stream whose TIME_UP has been handled, and the test
     * ends when the two are equal.
     */
    private int needTestStreamFlag = 0;
    private int testStreamFlagComplete = 0;
    private MainMsgHandler mainHandler = null;
    /**
     * Wall-clock start times from which the open cost, the start-stream costs and the first-frame
     * latencies are measured.
     */
    private long mOpenDeviceStartTime = 0;
    private long startColorStreamTime = 0;
    private long startDepthStreamTime = 0;
    private long startIrStreamTime = 0;
    /**
     * Measuring window in seconds taken from startSelfTest; it is multiplied by 1000 for the
     * millisecond delays.
     */
    private long mUpTime = 0;

    /**
     * Override onOpenDeviceSuccess in {@link OpenDeviceListener OpenDeviceListener}
     */        
    @Override
    public void onOpenDeviceSuccess() {
        // Once a disconnect has been seen the open result is ignored, because disconnect has
        // already posted TEST_COMPLETE.
        if(!mTestData.bDisconnectedDuringTest)
            mainHandler.sendEmptyMessage(OPEN_DEVICE_SUCCEED);
    }

    /**
     * Override onOpenDeviceFailed in {@link OpenDeviceListener OpenDeviceListener}
     * @param[out] message error information
     */      
    @Override
    public void onOpenDeviceFailed(String message) {
        // The raw message goes to the handler thread, where openDevicefailed extracts a numeric
        // error code from it.
        if(!mTestData.bDisconnectedDuringTest)
            mainHandler.sendMessage(mainHandler.obtainMessage(OPEN_DEVICE_FALIED ,message));
    }

    /**
     * Override onDeviceStateChanged in {@link DeviceStateListener DeviceStateListener}
     * @param[out] uri device uri
     * @param[out] state device state
     */          
    @Override
    public void onDeviceStateChanged(String uri, ImiDeviceState state) {
        // Only the first disconnect of a run is acted on; the flag blocks repeats and also mutes
        // any open callback that arrives later.
        if(state == ImiDeviceState.IMI_DEVICE_STATE_DISCONNECT && !mTestData.bDisconnectedDuringTest) {
            mTestData.bDisconnectedDuringTest = true;
            mainHandler.sendEmptyMessage(DISCONNECT);
        }
    }

    /**
     * @brief Interface definition for a callback to be invoked on
     *            self-test events.
     */
    public static interface ImiDeviceSelfTestCallback {
        /**
         * will be invoked when SelfTest start.
         */
        void onSelfTestStart();
        /**
         * will be invoked when device self-test complete.
         * @param[out] data test data for  device
         */
        void onSelfTestComplete(ImiDeviceTestData data);

        /**
         * will be invoked when device self-test abort.
         */
        void onSelfTestAbort();
    }

    /**
     * @brief Self-test result data class.
     */
    public static class ImiDeviceTestData {

        /**
         * The defaults, -1 for times and error codes and 0 for rates, remain when a step never
         * ran, for example after a failed open.
         */
        public boolean bDisconnectedDuringTest = false;
        public boolean bOpenSucceed = false;
        public long openDeviceCostTime = -1;
        public int openDeviceErrorCode = -1;
        public boolean bStartColorStreamSucceed = false;
        public long startColorStreamCostTime = -1;
        public int startColorStreamErrorCode = -1;
        public boolean bStartIrStreamSucceed = false;
        public long startIrStreamCostTime = -1;
        public int startIrStreamErrorCode = -1;
        public boolean bStartDepthStreamSucceed = false;
        public long startDepthStreamCostTime = -1;
        public int startDepthStreamErrorCode = -1;
        public long firstColorFrameTime = -1;
        public long firstDepthFrameTime = -1;
        public long firstIrFrameTime = -1;
        /**
         * Snapshot of the USB device map taken at start, used to choose which streams to test.
         */
        public HashMap<String,UsbDevice> deviceList = null;
        public long colorFps = 0;
        public long depthFps = 0;
        public long irFps = 0;
    }

    /**
     * @brief Get the instance of {@link ImiDeviceSelfTest ImiDeviceSelfTest}
     */
    public static ImiDeviceSelfTest getInstance() {
        // Lazily creates the single instance. Because the constructor starts the handler thread,
        // the first call also does that work.
        if(mInstance == null)
            mInstance = new ImiDeviceSelfTest();
        return mInstance;
    }

    /**
     * @brief Destroy instance of {@link ImiDeviceSelfTest ImiDeviceSelfTest}
     * @see ImiDeviceSelfTest#getInstance
     */
    public static void destroy() {
        // exit waits for any start in progress, quits the handler thread and releases the device
        // before the reference is dropped, so the next getInstance builds a new instance and
        // thread.
        if(mInstance != null) {
            mInstance.exit();
        }
        mInstance = null;
    }

    /**
     * All message handling, and therefore every test step after startSelfTest, runs on this
     * dedicated looper thread at maximum priority.
     */
    private ImiDeviceSelfTest() {
        handlerThread = new HandlerThread("handlerThread");
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handlerThread.start();
        mainHandler = new MainMsgHandler(handlerThread.getLooper(), new WeakReference<ImiDeviceSelfTest>(this));
    }

    /**
     *@brief Start the device self test.
     *@param[in] upTime the device self test time length
     *@param[in] callback call ack of {@link ImiDeviceSelfTestCallback ImiDeviceSelfTestCallback} 
     *@return error code of {@link ImiErrorCode ImiErrorCode}
     *@see ImiDeviceSelfTestCallback
     */
    public int startSelfTest(long upTime,ImiDeviceSelfTestCallback callback) {
        //check param
        if(upTime < 3 ) {
            // A window shorter than 3 seconds is rejected before any state changes.
            ImiLog.d(SelfTestTAG,"time can not be less than 3");
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }
            
        if(callback == null) {
            ImiLog.d(SelfTestTAG,"callback can not be null");
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }
        // These three checks allow one run at a time: a start is refused while a stop is pending,
        // while the open is pending, or while streams are running.
        if(bClosing) {
            ImiLog.d(SelfTestTAG,"self test is closing!");
            return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
        }

        if(bStarting) {
            ImiLog.d(SelfTestTAG,"self test is starting!");
            return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
        }

        if(bStarted) {
            ImiLog.d(SelfTestTAG,"self test is started!");
            return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
        }

        // bStarting stays true until the handler thread runs startTest, openDevicefailed or
        // disconnect, or initialize fails. stopSelfTest and exit poll it before tearing down.
        bStarting = true;
        this.mCallback = callback;
        this.mUpTime = upTime;
        mTestData = new ImiDeviceTestData();
        // The application is obtained by reflection through the static
        // ActivityThread.currentApplication, so the caller passes no Context.
        Application application = getApplicationByReflection();
        UsbManager manager = (UsbManager)application.getSystemService(Context.USB_SERVICE);
        mTestData.deviceList = manager.getDeviceList();

        //close device
        if(ImiNect.isInitialized()) {
            ImiDevice.getInstance().close();
            ImiDevice.destroy();
            ImiNect.destroy();
        }
            
        // Posted before initialize so that the start callback is queued ahead of any open-result
        // message.
        mainHandler.sendEmptyMessage(TEST_START);

        // A nonzero result is returned to the caller unchanged. The open is asynchronous and
        // reports back through onOpenDeviceSuccess or onOpenDeviceFailed.
        int ret = ImiNect.initialize();
        if(ret == 0) { //success
            ImiDevice device = ImiDevice.getInstance();
            // The open-cost clock starts just before open; startTest subtracts it when the success
            // message is handled.
            mOpenDeviceStartTime = System.currentTimeMillis();
            device.open(application, 0, this);
            device.addDeviceStateListener(this);
        } else {
            // Clearing the flag here lets a retry through and releases stopSelfTest and exit from
            // their wait.
            bStarting = false;
        }

        return ret;
    }

    /**
     * @brief Stop the device self test.
     */    
    public void stopSelfTest() {
        // If a stop is already pending, this call does nothing.
        if(bClosing) {
            ImiLog.d(SelfTestTAG,"self test is closing!");
            return ;
        }

        if(bStarting) {
            ImiLog.d(SelfTestTAG,"self test is starting wait for a while!");
        }
        // Busy-waits in 200 ms steps until the handler thread has handled the open result, so
        // STOP_TEST cannot overtake startTest and leave streams running.
        while(bStarting) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Set here and cleared by stopTest, so startSelfTest refuses new runs until teardown is
        // done.
        bClosing = true;
        mainHandler.sendEmptyMessage(STOP_TEST);
    }

    /**
     * Runs on the handler thread for STOP_TEST. Pending TIME_UP messages are removed first so
     * upToTime cannot run against released workers. The workers are joined before the device is
     * closed, and TEST_ABORT then reports the abort to the callback.
     */
    private void stopTest() {
        if(mainHandler != null && mainHandler.hasMessages(TIME_UP))
            mainHandler.removeMessages(TIME_UP);
        if(calculateFpsColor != null) {
            calculateFpsColor.onStop();
            calculateFpsColor = null;
        }
        if(calculateFpsDepthIr != null) {
            calculateFpsDepthIr.onStop();
            calculateFpsDepthIr = null;
        }

        needTestStreamFlag  = 0;
        testStreamFlagComplete = 0;

        if(ImiNect.isInitialized()) {
            ImiDevice.getInstance().close();
            ImiDevice.destroy();
            ImiNect.destroy();
        }

        bStarted = false;
        bClosing = false;
        mainHandler.sendEmptyMessage(TEST_ABORT);
    }

    /**
     * Called from destroy on the caller's thread after waiting for any pending start. Unlike
     * stopTest it sends no callback, and it also quits the handler thread and drops the result and
     * callback references.
     */
    private void exit() {
        if(bStarting) {
            ImiLog.d(SelfTestTAG,"self test is starting wait for a while!");
        }
        while(bStarting) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        bStarted = false;
        if(mainHandler != null &&  mainHandler.hasMessages(TIME_UP)) {
            mainHandler.removeMessages(TIME_UP);
            mainHandler = null;
        }

        // Quitting the looper discards messages still queued, so a TEST_COMPLETE or TEST_ABORT not
        // yet handled is never delivered.
        if(handlerThread != null && handlerThread.isAlive()) {
            handlerThread.quit();
            handlerThread = null;
        }

        if(calculateFpsColor != null) {
            calculateFpsColor.onStop();
            calculateFpsColor = null;
        }

        if(calculateFpsDepthIr != null) {
            calculateFpsDepthIr.onStop();
            calculateFpsDepthIr = null;
        }

        mTestData = null;
        mCallback = null;
        needTestStreamFlag  = 0;
        testStreamFlagComplete = 0;

        if(ImiNect.isInitialized()) {
            ImiDevice.getInstance().close();
            ImiDevice.destroy();
            ImiNect.destroy();
        }
    }

    /**
     * Forwards lifecycle messages to the callback. With no callback nothing happens, including the
     * device release in the TEST_COMPLETE branch.
     */
    private void onSelfTest(int type) {
        if(mCallback != null) {
            switch(type) {
                case TEST_START:
                    mCallback.onSelfTestStart();
                    break;
                case TEST_COMPLETE: {
                    // On completion the device is released and the stream masks are reset before
                    // the result object is handed to the callback, so the device is already free
                    // when the callback runs.
                    if(ImiNect.isInitialized()) {
                        ImiDevice.getInstance().close();
                        ImiDevice.destroy();
                        ImiNect.destroy();
                    }

                    bStarted = false;
                    needTestStreamFlag = 0;
                    testStreamFlagComplete = 0;
                    mCallback.onSelfTestComplete(mTestData);
                }
                    break;
                case TEST_ABORT:
                    mCallback.onSelfTestAbort();
                    break;
            }
        }
    }

    public boolean started() {
        return  bStarted;
    }

    /**
     * Acts only while the open is still pending. getErrorCode turns the message into a code, and
     * TEST_COMPLETE then reports a result with bOpenSucceed still false.
     */
    private void openDevicefailed(String message) {
        if(bStarting) {
            bStarting = false;
            mTestData.openDeviceErrorCode = getErrorCode(message);
            mainHandler.sendEmptyMessage(TEST_COMPLETE);
        }
    }

    /**
     * Starts one stream and times the startStream call, after re-applying the stream's current
     * frame mode. On success a CalculateFps worker starts counting with the given window. On
     * failure TIME_UP is posted at once, so the stream still counts toward completion and its rate
     * keeps the default.
     */
    private void startStreamTest(ImiStreamType streamType,long time) {
        ImiDevice device = ImiDevice.getInstance();
        ImiFrameMode currentMode = device.getCurrentFrameMode(streamType);
        device.setFrameMode(streamType, currentMode);
        if(streamType == ImiStreamType.COLOR) {
            startColorStreamTime = System.currentTimeMillis(); //start color stream
            int startStreamError = device.startStream(streamType.toNative());
            mTestData.bStartColorStreamSucceed = startStreamError == 0;
            mTestData.startColorStreamCostTime = System.currentTimeMillis() - startColorStreamTime;
            mTestData.startColorStreamErrorCode = startStreamError;
            if(startStreamError == 0) {
                calculateFpsColor = new CalculateFps(device, ImiStreamType.COLOR, time);
                calculateFpsColor.onStart();
            } else {
                mainHandler.sendMessage(mainHandler.obtainMessage(TIME_UP,streamType));
            }
        } else if(streamType == ImiStreamType.DEPTH) {
            startDepthStreamTime = System.currentTimeMillis(); //start depth stream
            int startStreamError = device.startStream(streamType.toNative());
            mTestData.bStartDepthStreamSucceed = (startStreamError == 0);
            mTestData.startDepthStreamCostTime = System.currentTimeMillis() - startDepthStreamTime;
            mTestData.startDepthStreamErrorCode = startStreamError;
            if(startStreamError == 0) {
                calculateFpsDepthIr = new CalculateFps(device, ImiStreamType.DEPTH, time);
                calculateFpsDepthIr.onStart();
            } else {
                mainHandler.sendMessage(mainHandler.obtainMessage(TIME_UP,streamType));
            }
        } else if(streamType == ImiStreamType.IR) {
            startIrStreamTime = System.currentTimeMillis();
            int startStreamError = device.startStream(streamType.toNative());
            mTestData.bStartIrStreamSucceed = startStreamError == 0;
            mTestData.startIrStreamCostTime = System.currentTimeMillis() - startIrStreamTime;
            mTestData.startIrStreamErrorCode = startStreamError;
            if(startStreamError == 0) {
                calculateFpsDepthIr = new CalculateFps(device, ImiStreamType.IR, time);
                calculateFpsDepthIr.onStart();
            } else {
                mainHandler.sendMessage(mainHandler.obtainMessage(TIME_UP,streamType));
            }
        } else if(streamType == ImiStreamType.DEPTH_IR) {
            // Depth and IR share one combined stream, so both get the same start time, cost, error
            // code and success flag.
            startDepthStreamTime = System.currentTimeMillis();
            startIrStreamTime = startDepthStreamTime;
            int startStreamError = device.startStream(streamType.toNative());
            mTestData.bStartDepthStreamSucceed = (startStreamError == 0);
            mTestData.bStartIrStreamSucceed = startStreamError == 0;
            mTestData.startIrStreamCostTime = mTestData.startDepthStreamCostTime = (System.currentTimeMillis() - startDepthStreamTime);
            mTestData.startDepthStreamErrorCode = mTestData.startIrStreamErrorCode = startStreamError;
            if(startStreamError == 0) {
                calculateFpsDepthIr = new CalculateFps(device, ImiStreamType.DEPTH_IR, time);
                calculateFpsDepthIr.onStart();
            } else {
                mainHandler.sendMessage(mainHandler.obtainMessage(TIME_UP,streamType));
            }
        }
    }

    /**
     * Runs for DISCONNECT. If a run is pending or active, pending timers are cancelled, workers
     * are stopped and TEST_COMPLETE is posted, so the callback receives the partial results with
     * bDisconnectedDuringTest set. With no run active, nothing is sent.
     */
    private void disconnect() {
        if(bStarted || bStarting) { //device disconnect when self test
            //stop
            if(mainHandler != null &&  mainHandler.hasMessages(TIME_UP))
                mainHandler.removeMessages(TIME_UP);
            
            if(calculateFpsColor != null)
                calculateFpsColor.onStop();
            if(calculateFpsDepthIr != null)
                calculateFpsDepthIr.onStop();
            needTestStreamFlag = 0;
            testStreamFlagComplete = 0; 
            bStarting = false;
            bStarted = false;
            mainHandler.sendEmptyMessage(TEST_COMPLETE);
        }

    }

    /**
     * Handles OPEN_DEVICE_SUCCEED by recording the open cost and launching the streams. Any
     * TIME_UP posted during this method is handled only after it returns on the same thread, by
     * which point needTestStreamFlag holds every started stream and bStarted is true.
     */
    private void startTest() {
        mTestData.openDeviceCostTime = (System.currentTimeMillis() - mOpenDeviceStartTime);
        mTestData.bOpenSucceed = true;
        mTestData.openDeviceErrorCode = 0;
        ImiDevice device = ImiDevice.getInstance();

        //first start color stream
        needTestStreamFlag |= ImiStreamType.COLOR.toNative();
        // Each window is upTime converted to milliseconds, counted from that stream's first frame;
        // for example, 5 s gives 5000 ms.
        startStreamTest(ImiStreamType.COLOR,mUpTime * 1000);

        //get device type 
        int deviceType = getDeviceType(mTestData.deviceList,device);
        // Type 0 tests the combined depth+IR stream. A depth-only device tests DEPTH instead and
        // fills the IR result fields with 999 in place of their defaults.
        if(deviceType == 0) {
            needTestStreamFlag |= ImiStreamType.DEPTH_IR.toNative();
            startStreamTest(ImiStreamType.DEPTH_IR,mUpTime * 1000);
        }else if(deviceType == IMI_DEVICE_TYPE_DEPTH) {
            mTestData.startIrStreamErrorCode = 999;
            mTestData.firstIrFrameTime = 999;
            mTestData.irFps = 999;
            needTestStreamFlag |= ImiStreamType.DEPTH.toNative();
            startStreamTest(ImiStreamType.DEPTH,mUpTime * 1000);
        }

        // Cleared only now, after all streams have been started, which releases callers waiting in
        // stopSelfTest or exit.
        bStarting = false;
        bStarted = true;
    }

    /**
     * Handles TIME_UP for one stream: it reads the rate, joins the worker, stops the native stream
     * and marks the stream done. For example, with color and depth+IR under test, the first
     * TIME_UP leaves the masks unequal and the second makes them equal and posts TEST_COMPLETE.
     */
    private void upToTime(ImiStreamType type) {
        //time up
        if(type == ImiStreamType.COLOR) {
            if(calculateFpsColor != null) {
                mTestData.colorFps = calculateFpsColor.getFps();
                calculateFpsColor.onStop();
            }
        } else if(type == ImiStreamType.DEPTH) {
            if(calculateFpsDepthIr != null) {
                mTestData.depthFps = calculateFpsDepthIr.getFps();
                calculateFpsDepthIr.onStop();
            }
        } else if(type == ImiStreamType.IR) {
            if(calculateFpsDepthIr != null) {
                mTestData.irFps = calculateFpsDepthIr.getFps();
                calculateFpsDepthIr.onStop();
            }
        } else if(type == ImiStreamType.DEPTH_IR) {
            if(calculateFpsDepthIr != null) {
                // The combined stream yields a single frame count, so depth and IR report the same
                // rate.
                mTestData.depthFps = mTestData.irFps = calculateFpsDepthIr.getFps();
                calculateFpsDepthIr.onStop();
            }
        }
        ImiDevice device = ImiDevice.getInstance();
        device.stopStream(type.toNative());

        testStreamFlagComplete |= type.toNative();

        if(testStreamFlagComplete == needTestStreamFlag) {
            // Drops any leftover TIME_UP so that no stream is processed again after completion.
            mainHandler.removeMessages(TIME_UP);
            // No completion is sent if a stop or disconnect has already ended the run and cleared
            // bStarted.
            if(bStarted)
                mainHandler.sendEmptyMessage(TEST_COMPLETE);
        }
    }

    /**
     * Returns null if the reflective call throws; the exception is only printed.
     */
    private static Application getApplicationByReflection() {
        Application application = null;
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            application = (Application)method.invoke(null,(Object[])null);
            return application;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return application;
    }

    /**
     * Removes every non-digit character and negates the number that remains. For example, "err 2
     * code 5" becomes "25" and then -25. A null message maps to -1.
     */
    private int getErrorCode(String message) {
        if(message == null)
            return -1;
        Pattern p = Pattern.compile("[^0-9]");
        Matcher m = p.matcher(message);
        return -Integer.parseInt(m.replaceAll("").trim());
    }

    /**
     * Scans every attached USB device and returns 0 or IMI_DEVICE_TYPE_DEPTH. Devices from other
     * vendors are skipped; when several devices match, the last one iterated decides. With no
     * matching device the result stays 0.
     */
    private int getDeviceType(HashMap<String,UsbDevice> usbMap,ImiDevice device) {
        int deviceType = 0;
        UsbDevice usbDevice = null;
        int vid = 0;
        int pid = 0;
        for (Iterator<UsbDevice> iterator = usbMap.values().iterator(); iterator.hasNext();) {
            usbDevice =  iterator.next();
            vid = usbDevice.getVendorId();
            pid = usbDevice.getProductId();
            if(vid == IMI_DEVICE_VID_0x2DBB) {
                if(pid == IMI_DEVICE_PID_0x0004) {
                    deviceType = IMI_DEVICE_TYPE_DEPTH;
                } else if(pid == IMI_DEVICE_PID_0x0300) {
                    // For this product ID the type depends on the opened device's serial number: a
                    // serial containing the given marker keeps type 0, and any other serial means
                    // depth-only.
                    if(device.getAttribute().getSerialNumber().contains("A200CPLV3")) {
                        deviceType = 0;
                    } else {
                        deviceType = IMI_DEVICE_TYPE_DEPTH;
                    }
                } else if(pid == IMI_DEVICE_PID_0x0303) {
                    deviceType = IMI_DEVICE_TYPE_DEPTH;
                }
            }
        }
        
        return deviceType;
    }

    /**
     * Worker thread that counts frames of one stream. It polls readNextFrame, starts the clock and
     * the TIME_UP timer on the first frame, and records the first-frame latency into the shared
     * result object.
     */
    public class CalculateFps extends Thread {
        private volatile boolean mShouldRun = false;
        private final long mCalcuTime;
        private final ImiStreamType mStreamType;
        private final ImiDevice mDevice;

        long startTime = 0; 
        long endTime = 0;
        private int mCount = 0;
        /**
         * calcuTime is the counting window in milliseconds, measured from the first frame.
         */
        public CalculateFps(ImiDevice device,ImiStreamType streamType,long calcuTime) {
            this.mDevice = device;
            mStreamType = streamType;
            mCalcuTime = calcuTime;
        }

        /**
         * Divides the frames counted by the seconds elapsed since the first frame and rounds; for
         * example, 151 frames over 5.0 s gives 30.2, which rounds to 30. With no frame, mCount is
         * 0 and the result is 0.
         */
        public int getFps() { 
            endTime = System.currentTimeMillis(); 
            float seconds = (float) ((endTime - startTime) / 1000.0);
            return Math.round(seconds > 0.0f ? mCount / seconds : 0.0f);
        } 

        public boolean isRun() {
            return mShouldRun;
        }

        /**
         * The flag guard makes a repeated onStart harmless while the worker runs. Callers
         * construct a new worker for each stream start.
         */
        public void onStart() {
            if(!mShouldRun) {
                mShouldRun = true;
                this.start();
            }
        }

        /**
         * Blocks the caller until run sees the cleared flag and returns, which happens after at
         * most one more read or sleep, so the stream can be stopped afterwards.
         */
        public void onStop() {
            if(mShouldRun) {
                mShouldRun = false;
                try {
                    this.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            super.run();
            while(mShouldRun) {
                // Each successful read adds one frame. When no frame arrives, the loop sleeps 20
                // ms before polling again.
                if(mDevice.readNextFrame(mStreamType, 25) != null) {
                    mCount ++;
                    // The first frame both starts the rate clock and schedules TIME_UP, so the
                    // window runs from the first frame rather than from startStream.
                    if(mCount == 1) {
                        startTime = System.currentTimeMillis(); 
                        mainHandler.sendMessageDelayed(mainHandler.obtainMessage(TIME_UP,mStreamType), mCalcuTime);
                        if(mStreamType == ImiStreamType.COLOR) {
                            mTestData.firstColorFrameTime = System.currentTimeMillis() - startColorStreamTime;
                        } else if(mStreamType == ImiStreamType.DEPTH_IR) {
                            // First-frame latency is measured from the stream start time set in
                            // startStreamTest.
                            mTestData.firstDepthFrameTime = mTestData.firstIrFrameTime = (System.currentTimeMillis() - startDepthStreamTime);
                        } else if(mStreamType == ImiStreamType.DEPTH) {
                            mTestData.firstDepthFrameTime = System.currentTimeMillis() - startDepthStreamTime;
                        } else if(mStreamType == ImiStreamType.IR) {
                            mTestData.firstIrFrameTime = System.currentTimeMillis() - startIrStreamTime;
                        }
                    }
                } else {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Routes each message code to the matching step on the single handler thread, so the steps
     * never run concurrently with each other.
     */
    class MainMsgHandler extends Handler {

        private final ImiDeviceSelfTest imiDeviceSelfTest;
        
        public MainMsgHandler(Looper looper,WeakReference<ImiDeviceSelfTest> weakReference) {
            super(looper);
            // The instance is resolved from the weak reference once, here, and kept in a final
            // field.
            imiDeviceSelfTest = weakReference.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(imiDeviceSelfTest != null) {
                switch (msg.what) {
                    case TEST_START:
                    case TEST_ABORT:
                    case TEST_COMPLETE:
                        imiDeviceSelfTest.onSelfTest(msg.what);
                        break;
                    case OPEN_DEVICE_SUCCEED:
                        imiDeviceSelfTest.startTest();
                        break;
                    case OPEN_DEVICE_FALIED:
                        imiDeviceSelfTest.openDevicefailed((String)msg.obj);
                        break;
                    case START_STREAM_TEST:
                        // START_STREAM_TEST uses half the configured window; for example, 10 s
                        // gives 5000 ms.
                        imiDeviceSelfTest.startStreamTest((ImiStreamType)msg.obj,mUpTime * 1000 / 2);
                        break;
                    case STOP_TEST:
                        imiDeviceSelfTest.stopTest();
                        break;
                    case TIME_UP: //time up disable stream
                        imiDeviceSelfTest.upToTime((ImiStreamType)msg.obj);
                        break;
                    case DISCONNECT:
                        imiDeviceSelfTest.disconnect();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
