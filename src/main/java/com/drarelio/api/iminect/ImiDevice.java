/*
 * Drives one USB depth device, a device interface plus an optional UVC color camera, through
 * NativeMethods: it pairs the two USB halves by serial number, requests permission for each, opens
 * them on pooled runnables, starts, stops and reads streams, and reads or writes properties by
 * numeric ID. Callers take an instance from getInstance or getDeviceList, call open with stream
 * flags and a listener, read single frames, multi-frames or timestamp-matched groups, then close.
 * The open, close and stream flags, two error-code fields and the CountDownLatch fields are shared
 * by the caller thread, permission callbacks, pool runnables and the group timer.
 */
package com.drarelio.api.iminect;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/*
 * Imi Device Object
 */
/**
 * Wraps one device handle and an optional camera handle. Both stay -1 until a handle is assigned.
 * Most getters return null while the device is closed or still opening.
 * Coordinates the device and camera halves on worker runnables. Each runnable records its result
 * code, then counts down a shared latch, and AwaitThread turns the combined outcome into one
 * listener callback.
 */
public class ImiDevice {
    /**
     * Filled from ImiNect.get_DriverInfo() by getInstance and getDeviceList. Its driver type sends
     * file and network drivers down the URI-based open path, and makes initStream and startStream
     * reject IR and DEPTH_IR on any driver other than USB.
     */
    private static ImiDriverInfo m_driverInfo;
    /**
     * Singleton built by getInstance with a null wrapper and b_Instance set; destroy() tears it
     * down and clears this field. Instances from getDeviceList are separate objects and are never
     * stored here.
     */
    private static ImiDevice m_Device;

    //private class member
    private Context m_context = null;
    /**
     * Replaced with a new helper by setContext on every USB open and destroyed by close().
     * Listener registration goes through it, so addDeviceStateListener and
     * removeDeviceStateListener return false whenever it is null, for example before the first
     * open.
     */
    private ImiUsbPermissionHelper m_UsbHelper = null;
    /**
     * Pairing of the device-side and camera-side UsbDevice. It comes from getDeviceList, or from
     * checkDevice() on the first open of the singleton; close() leaves it set, so a later open
     * reuses the same pairing.
     */
    private ImiUsbPermissionHelper.ImiDeviceWrapper m_Dw = null;
    /**
     * Listener of the latest open; the open runnables and AwaitThread report success or failure
     * through it after open() has already returned.
     */
    private OpenDeviceListener m_openlistener = null;

    /**
     * Stays -1 until a device handle is assigned. Streams other than UVC color are opened against
     * this handle.
     * -1 marks a handle that has not been obtained.
     */
    private long m_deviceHandle = -1;
    /**
     * Camera-side handle passed to every camera native call: frame sync, exposure area, stream
     * start and stop, frame reads and camera properties. close() puts it back to -1.
     */
    private long m_cameraHandle = -1;

    // 设备属性
    private ImiDeviceAttribute m_DeviceAttribute = null;
    /**
     * Set during open when the wrapper carries a UVC camera, reset by close(). When true, COLOR
     * runs on the camera handle, open uses two permissions and a two-count latch, and a start or
     * stop that mixes COLOR with device streams takes the latch-based path.
     */
    private boolean bSupportUVC = false;
    /**
     * Cleared by open for the IMI_A100S_PLUS type without UVC. Then COLOR frames are never
     * returned and the COLOR frame-mode and mirror calls refuse; close() sets it back to true.
     */
    private boolean bSupportColorStream = true;
    private static final long timediffmax=60000;
    private static final long timediffmin=20000;
    /**
     * Upper bound of the depth-minus-color timestamp gap that GetFramesTask accepts as a pair;
     * with depthcolortimediffmin it gives the window from -10000 to 20000.
     */
    private static final long depthcolortimediffmax=20000;
    /**
     * Used twice in GetFramesTask, first as an offset and then as the tolerance. irmath = ir -
     * color - 20000 matches when |irmath| <= 20000, so an IR timestamp from 0 to 40000 after the
     * color one pairs; ir 130000 and color 100000 give irmath 10000, a match.
     */
    private static final long ircolortimediff=20000;
    /**
     * Lower bound of the depth-minus-color window; a gap below it means the queued color frame is
     * newer than the depth frame.
     */
    private static final long depthcolortimediffmin=-10000;

    // 设备开启状态
    private boolean b_DeviceOpened = false;
    // 相机模块 开启状态
    private boolean b_CameraOpened = false;
    /**
     * Set inside open()'s synchronized block before permissions are requested. AwaitThread clears
     * it on the UVC path, OpenDeviceThread or the denial callback on the plain path. While set,
     * close() and stopStream refuse, and frame-mode, sync and stream-open failures record the
     * open-phase variants of their status codes.
     */
    private boolean b_DeviceOpenning = false;
    /**
     * Volatile because it is read from threads other than the one that sets it.
     * Volatile, but open() reads it inside the synchronized block, so the closing check and the
     * opening flag are evaluated together.
     */
    private volatile boolean b_DeviceClosing = false;

    /**
     * Guards the device permission callback: a second grant during the same open is ignored, so
     * OpenDeviceThread runs once and counts the latch down once. open() resets both permission
     * flags before requesting.
     */
    private boolean b_DevicePermissionGranted = false;
    /**
     * Same guard for the camera permission callback, keeping OpenCameraThread to one run per open.
     */
    private boolean b_CameraPermissionGranted = false;

    /**
     * Held while a mixed camera+device start waits on its latch; a second mixed start in that time
     * returns IMI_NOT_PERMITTED.
     */
    private boolean b_StreamStarting = false;
    // 流 stopping 状态
    private boolean b_StreamStopping = false;

    /**
     * Caller's setting from setFramesSync. syncFrames only turns sync on while this is true, but
     * may turn it off regardless; close() resets it to true.
     */
    private boolean b_EnableFramesSync = true;
    /**
     * Last state requested from the camera by syncFrames, recorded even when the native call
     * failed; syncFrames does nothing when asked for this same state again.
     */
    private boolean b_SyncFramesOn = false;
    /**
     * Set and cleared inside syncFrames' synchronized block around the native call.
     */
    private boolean b_SyncFramesExecuting = false;

    /**
     * Cached by setProperty and getProperty for ID 160. With 0, exposure reads and writes (161,
     * 163, 164) are refused; with 1, ID 162 is refused. The log messages treat 0 as automatic and
     * 1 as manual exposure. close() resets it to 0.
     */
    private int m_CameraAEMode = 0;

    /**
     * Code of the last camera-side open or color start, written by worker runnables before they
     * count a latch down and read after the wait. -1 means nothing has reported yet.
     */
    private int tmp_CameraErrorCode = -1;
    /**
     * Device-side counterpart of tmp_CameraErrorCode, written by the device open and device start
     * runnables.
     */
    private int tmp_DeviceErrorCode = -1;

    // 当前设备状态
    private ImiStatus m_Status = null;

    /**
     * True only for the getInstance singleton; destroy() acts only when it is set, and
     * openDeviceInTask gives up with a destroyed status when it is false.
     */
    private boolean b_Instance = false;

    /**
     * Kept so setContext can re-register it on each new USB helper; close() drops it, so it must
     * be added again after the next open.
     */
    private DeviceStateListener m_deviceStateListener = null;

    // 当前设备包装类
    private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;

    /**
     * Created with count 2 on the UVC open path. OpenDeviceThread and OpenCameraThread count it
     * down once each, denial callbacks count for a side that will never run, and AwaitThread waits
     * on it.
     */
    private CountDownLatch m_openDeviceLatch = null;
    /**
     * Created with count 2 for a mixed camera+device start; StartMixCameraDeviceStreamThread
     * counts it down twice.
     */
    private CountDownLatch m_startStreamLatch = null;
    // 数据流 stopStream 同步
    private CountDownLatch m_stopStreamLatch = null;

    /**
     * SFM maps a stream type to the frame type passed to imiOpenStream. FSM maps the frame type of
     * a read frame back to a stream type.
     */
    // Native frame type for each stream type
    private HashMap<ImiStreamType, ImiFrameType> SFM = new HashMap<>();
    /**
     * Reverse of SFM; ImiStream.readNextFrame uses it to stamp each frame with the native value of
     * the stream it came from.
     */
    private HashMap<ImiFrameType, ImiStreamType> FSM = new HashMap<>();
    /**
     * Display names used only in log lines.
     */
    private HashMap<ImiStreamType, String> streamNames = new HashMap<>();

    // 设备流列表
    /**
     * open() and close() look up the COLOR, DEPTH, IR, skeleton, DEPTH_IR and FLOOD_IR entries
     * directly, so this map must hold a stream for each of them.
     * Must hold an entry for every ImiStreamType before a start, because the checks call get() on
     * each type and then isOpened.
     */
    private HashMap<ImiStreamType, ImiStream> m_Streams = new HashMap<>();
    /**
     * Timer that runs GetFramesTask every 15 ms while group frames are enabled.
     */
    private Timer m_timer = null;

    /**
     * Set by setEnableGroup; readNextGroupFrames returns null while it is false.
     */
    private boolean bGroupFrame = false;
    /**
     * Color frames copied by GetFramesTask that wait to be paired with a depth or IR frame. It
     * holds at most seven; when a new frame would make eight, the oldest leaves as a color-only
     * group.
     */
    private Queue<ImiFrame> colorFrameQueue = new LinkedList<>();
    /**
     * Staging queue for finished groups; each GetFramesTask tick that reads a color frame moves
     * one group from here to groupFramesQueueFront.
     */
    private Queue<ImiGroupFrames> groupFramesQueueback = new LinkedList<>();
    /**
     * Pool of color data buffers handed back by pushbackFreeBuffer; GetFramesTask takes from it
     * before allocating. Locked on itself because the reader thread and the timer thread both
     * touch it.
     */
    private Queue<ByteBuffer> colorDataQueueFree = new LinkedList<>();
    /**
     * Pool of half-frame buffers for the depth and IR halves split from DEPTH_IR frames, locked on
     * itself like colorDataQueueFree.
     */
    private Queue<ByteBuffer> depthirDataQueueFree = new LinkedList<>();
    /**
     * Scratch array that receives each whole DEPTH_IR frame before the split; reallocated when the
     * frame capacity changes.
     */
    private byte[] depthirBuffer;
    //临时存储，仅用来返回用户
    private ImiGroupFrames groupFrames = new ImiGroupFrames();
    /**
     * Queue that readNextGroupFrames takes from. Its own monitor guards it, GetFramesTask notifies
     * a waiting reader after each offer, and it is capped at seven by dropping the oldest group
     * and recycling its buffers.
     */
    private Queue<ImiGroupFrames> groupFramesQueueFront = new LinkedList<>();

    /**
     * One group handed to the caller. depthIrFrame holds the depth frame for DEPTH_COLOR and the
     * IR frame for IR_COLOR, and stays null for COLOR-only groups.
     */
    public static class ImiGroupFrames {
        public ImiFrame depthIrFrame = null;
        public ImiFrame colorFrame = null;
        public ImiGroupFrameType frameType = ImiGroupFrameType.NONE;
    }
    /**
     * depthFrame 是深度帧
     * irFrame 是ir帧
     * colorFrame 是彩色帧
     */
    public static class ImiMultiFrames {
        public ImiFrame depthFrame = null;
        public ImiFrame irFrame = null;
        public ImiFrame colorFrame = null;

    }

    /**
     * Each value is a distinct bit, so a streamFlags argument is an OR of values; for example
     * COLOR|DEPTH is 0x03.
     */
    public enum ImiStreamType {

        /**
         * The Color stream
         */
        COLOR(0x00000001),
        /**
         * The Depth stream
         */
        DEPTH(0x00000002),
        /**
         * The IR stream
         */
        IR(0x00000004),
        /**
         * The depth and skeleton stream
         */
        DEPTH_SKELETON(0x00000008),
        /**
         * The user index and skeleton stream
         */
        USER_INDEX_SKELETON(0x00000010),
        /**
         * The skeleton stream
         */
        SKELETON(0x00000020),

        /**
         * Continues the bit sequence: 0x40 sits right after SKELETON's 0x20.
         * One stream that carries depth and IR together, with its own bit apart from DEPTH and IR.
         */
        DEPTH_IR(0x00000040),

        FLOOD_IR(0x00000080);

        /**
         * @param value an integer representing the value
         */
        ImiStreamType(final int value) {
            mValue = value;
        }

        // Member Variables
        private final int mValue;

        /**
         * returns the int value of enum
         *
         * @return int value of enum
         */
        public int toNative() {
            return mValue;
        }

        /**
         * returns the enum Type based on the value given
         *
         * @param value int value of the enum
         * @return the matching ImiStreamType
         * @throws NoSuchElementException If the value was not found
         */
        public static ImiStreamType fromNative(int value) {
            // Matches single values only; a combined flag such as 3 (COLOR|DEPTH) has no entry and
            // ends in NoSuchElementException.
            for (ImiStreamType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            throw new NoSuchElementException();
        }

    }

    /**
     * One shared result object that readNextMultiFrames returns on every call. The frame runnables
     * overwrite its fields, so a field not refreshed in a call still holds the frame from an
     * earlier call.
     */
    private ImiMultiFrames m_multiFrames = new ImiMultiFrames();

    /**
     * Lower bound of every streamFlags range check; with 0 here, an empty flag set passes the
     * check.
     */
    private final int MIN_STREAM_FLAGS;
    /**
     * OR of all eight bits, 0xFF; a value such as 0x100 fails the range check, while anything from
     * 0 to 255 passes.
     */
    private final int MAX_STREAM_FLAGS;
    // exposure times
    private int[] EXP_TIMES;
    /**
     * Start times for the elapsed-time log lines of the device and camera steps.
     */
    private long tmpDeviceTime;
    private long tmpCameraTime;
    /**
     * Four worker threads run the open, await, start/stop and frame-read runnables. On the UVC
     * open path AwaitThread holds one of them for up to 120 s while the device and camera open
     * runnables use two others.
     */
    private ExecutorService m_multiFrameThreadPool;
    /**
     * Timeout of the color read in readNextMultiFrames.
     */
    private int m_readMutilFrameTimeOut;
    /**
     * Timeout of the depth and IR reads in readNextMultiFrames: 1 ms when a color read runs
     * alongside, otherwise the caller's timeout.
     */
    private int m_readMutilFrameOtherTimeOut;
    /**
     * Sized to the number of streams read in one readNextMultiFrames call; each frame runnable
     * counts it down once.
     */
    private CountDownLatch m_multiLatch;
    /**
     * Set by ColorFrameThread when it stored a new color frame during the current
     * readNextMultiFrames call.
     */
    private boolean m_multiUpdateColor;
    /**
     * Set by the depth, DEPTH_IR and FLOOD_IR runnables when they stored a new frame during the
     * current call.
     */
    private boolean m_multiUpdateDepthorIR;

    /**
     * Builds the lookup tables and one ImiStream per stream type. dw is null for the singleton,
     * which makes open() look the device up later.
     */
    private ImiDevice(ImiUsbPermissionHelper.ImiDeviceWrapper dw)
    {
        MIN_STREAM_FLAGS = 0;
        MAX_STREAM_FLAGS = ImiStreamType.DEPTH.toNative() | ImiStreamType.COLOR.toNative() | ImiStreamType.IR.toNative()
                | ImiStreamType.DEPTH_SKELETON.toNative() | ImiStreamType.USER_INDEX_SKELETON.toNative()
                | ImiStreamType.SKELETON.toNative() | ImiStreamType.DEPTH_IR.toNative()
                | ImiStreamType.FLOOD_IR.toNative();
        // Each entry is about half of the one before it, from 5000 down to 1.
        EXP_TIMES = new int[]{5000, 2500, 1250, 625, 312, 156, 78, 39, 20, 10, 5, 2, 1};
        tmpDeviceTime = 0;
        tmpCameraTime = 0;
        m_multiFrameThreadPool = Executors.newFixedThreadPool(4);
        m_readMutilFrameTimeOut = 0;
        m_readMutilFrameOtherTimeOut = 5;
        m_multiLatch = null;
        m_multiUpdateColor = false;
        m_multiUpdateDepthorIR = false;

        // Fresh status object; its constructor also fills the shared statusMap table.
        m_Status = new ImiStatus();

        // Every stream type maps to the frame type of the same name; imiOpenStream,
        // imiSetFrameMode and the frame-mode queries address a stream on the device handle through
        // this map.
        SFM.put(ImiStreamType.COLOR, ImiFrameType.COLOR);
        SFM.put(ImiStreamType.DEPTH, ImiFrameType.DEPTH);
        SFM.put(ImiStreamType.IR, ImiFrameType.IR);
        SFM.put(ImiStreamType.DEPTH_SKELETON, ImiFrameType.DEPTH_SKELETON);
        SFM.put(ImiStreamType.USER_INDEX_SKELETON, ImiFrameType.USER_INDEX_SKELETON);
        SFM.put(ImiStreamType.SKELETON, ImiFrameType.SKELETON);
        SFM.put(ImiStreamType.DEPTH_IR, ImiFrameType.DEPTH_IR);
        SFM.put(ImiStreamType.FLOOD_IR, ImiFrameType.FLOOD_IR);

        FSM.put(ImiFrameType.COLOR, ImiStreamType.COLOR);
        FSM.put(ImiFrameType.DEPTH, ImiStreamType.DEPTH);
        FSM.put(ImiFrameType.IR, ImiStreamType.IR);
        FSM.put(ImiFrameType.DEPTH_SKELETON, ImiStreamType.DEPTH_SKELETON);
        FSM.put(ImiFrameType.USER_INDEX_SKELETON, ImiStreamType.USER_INDEX_SKELETON);
        FSM.put(ImiFrameType.SKELETON, ImiStreamType.SKELETON);
        FSM.put(ImiFrameType.DEPTH_IR, ImiStreamType.DEPTH_IR);
        FSM.put(ImiFrameType.FLOOD_IR, ImiStreamType.FLOOD_IR);

        streamNames.put(ImiStreamType.COLOR, "Color");
        streamNames.put(ImiStreamType.DEPTH, "Depth");
        streamNames.put(ImiStreamType.IR, "IR");
        streamNames.put(ImiStreamType.DEPTH_SKELETON, "DepthSK");
        streamNames.put(ImiStreamType.USER_INDEX_SKELETON, "Uindex");
        streamNames.put(ImiStreamType.SKELETON, "Skeleton");
        streamNames.put(ImiStreamType.DEPTH_IR, "Depth_IR");
        streamNames.put(ImiStreamType.FLOOD_IR, "Flood_IR");

        m_Streams.put(ImiStreamType.COLOR, new ImiStream(ImiStreamType.COLOR));
        m_Streams.put(ImiStreamType.DEPTH, new ImiStream(ImiStreamType.DEPTH));
        m_Streams.put(ImiStreamType.IR, new ImiStream(ImiStreamType.IR));
        m_Streams.put(ImiStreamType.DEPTH_SKELETON, new ImiStream(ImiStreamType.DEPTH_SKELETON));
        m_Streams.put(ImiStreamType.USER_INDEX_SKELETON, new ImiStream(ImiStreamType.USER_INDEX_SKELETON));
        m_Streams.put(ImiStreamType.SKELETON, new ImiStream(ImiStreamType.SKELETON));
        m_Streams.put(ImiStreamType.DEPTH_IR, new ImiStream(ImiStreamType.DEPTH_IR));
        m_Streams.put(ImiStreamType.FLOOD_IR, new ImiStream(ImiStreamType.FLOOD_IR));

        m_Dw = dw;
    }

    /**
     * Writes sysModel.ini in the app files directory. System/Model becomes Build.MODEL when
     * missing or different, and Cpu/bindSmallCpu becomes "false" when missing or anything other
     * than "true" or "false"; the file is then saved even if nothing changed. It needs
     * getApplicationByReflection to return an application.
     */
    private void updateSystemIniFile(){
        Context context = getApplicationByReflection();
        String configurationFilePath = context.getFilesDir().getAbsolutePath() + "/sysModel.ini";
        IniFile my_ini = new IniFile(new File(configurationFilePath));
        String model = (String) my_ini.get("System", "Model");
        if (null == model || !model.equals(Build.MODEL)) {
            my_ini.set("System", "Model", Build.MODEL);
        }
        String bindSmallCpu = (String) my_ini.get("Cpu", "bindSmallCpu");
        if (null == bindSmallCpu || (!bindSmallCpu.equals("true") && !bindSmallCpu.equals("false"))) {
            my_ini.set("Cpu", "bindSmallCpu", "false");
        }
        my_ini.save();
    }

    public interface DeviceStateListener
    {
        void onDeviceStateChanged(String deviceName, ImiDeviceState state);
    }

    public interface OpenDeviceListener
    {
	void onOpenDeviceSuccess();
	void onOpenDeviceFailed(String message);
    }

    /**
     * Registers with the current USB helper and remembers the listener so the next setContext
     * registers it again; returns false when no helper exists or the helper declines.
     */
    public boolean addDeviceStateListener(DeviceStateListener listener)
    {
        if (null != m_UsbHelper && m_UsbHelper.addDeviceListener(listener))
        {
            m_deviceStateListener = listener;
            return true;
        }

        return false;
    }

    /**
     * Unregisters from the current helper; the remembered listener is cleared only when the helper
     * accepts the removal.
     */
    public boolean removeDeviceStateListener(DeviceStateListener listener)
    {
        if (null != m_UsbHelper && m_UsbHelper.removeDeviceListener(listener))
        {
            m_deviceStateListener = null;
            return true;
        }

        return false;
    }

    /**
     * Reaches ActivityThread.currentApplication through reflection, which lets getDeviceList and
     * updateSystemIniFile get a Context without a parameter. Any failure prints the trace and
     * yields null.
     */
    private static Application getApplicationByReflection() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            return (Application) method.invoke(null, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null until ImiNect is initialized. The first call records the driver info and builds
     * the singleton without a wrapper, so its first open() has to find the device itself.
     */
    public static ImiDevice getInstance()
    {
        if (!ImiNect.isInitialized())
        {
            ImiLog.e("ImiNect not Initialized !!!");
            return null;
        }

        if (null == m_Device) {
            m_driverInfo = ImiNect.get_DriverInfo();
            m_Device = new ImiDevice(null);
            m_Device.b_Instance = true;
        }

        return m_Device;
    }

    /**
     * Lists paired devices without opening them. It gets the device-interface and camera UsbDevice
     * maps from a temporary helper, requires the first to be non-empty and both to be the same
     * size, and pairs entries by serial number; each pair becomes a new ImiDevice with its own
     * wrapper.
     */
    public static List<ImiDevice> getDeviceList()
    {
        if (!ImiNect.isInitialized())
        {
            ImiLog.e("ImiNect not Initialized !!!");
            return null;
        }

        Context context = getApplicationByReflection().getApplicationContext();

        m_driverInfo = ImiNect.get_DriverInfo();

        ImiUsbPermissionHelper usbHelper = new ImiUsbPermissionHelper(context);

        HashMap<String, UsbDevice> devices = usbHelper.getDeviceList(ImiDeviceFlags.IMI_DEVICE);
        HashMap<String, UsbDevice> cameras = usbHelper.getDeviceList(ImiDeviceFlags.IMI_CAMERA);

        // No device interface at all: the helper is released before returning null.
        if (0 >= devices.size()) {
            ImiLog.e("no device found");
            usbHelper.destroy();
            return null;
        }

        // Counts must match; two device interfaces and one camera return null before any pairing.
        if (devices.size() != cameras.size()) {
            ImiLog.e("mismatched number of devices");
            usbHelper.destroy();
            return null;
        }

        List<ImiDevice> deviceList = new ArrayList<>();

        Iterator<Map.Entry<String, UsbDevice>> it_entry1 = devices.entrySet().iterator();

        while (it_entry1.hasNext()) {
            Map.Entry<String, UsbDevice> curdev1 = it_entry1.next();
            Iterator<Map.Entry<String, UsbDevice>> it_entry2 = cameras.entrySet().iterator();
            while (it_entry2.hasNext()) {
                Map.Entry<String, UsbDevice> curdev2 = it_entry2.next();

                //比较 curdev1 和 curdev2 的序列号
                if (!curdev1.getValue().getSerialNumber().equals(curdev2.getValue().getSerialNumber())) {
                    continue;
                }

                ImiUsbPermissionHelper.ImiDeviceWrapper dw = new ImiUsbPermissionHelper.ImiDeviceWrapper(
                        usbHelper.getDeviceType(curdev1.getValue()), curdev1.getValue(), curdev2.getValue());
                deviceList.add(new ImiDevice(dw));

                ImiLog.e("matched " + curdev1.getKey() + " and " + curdev2.getKey());

                // Both matched entries are removed through their own iterators, so each camera
                // pairs with at most one device. With serials A and B on both sides, whichever
                // device is visited first takes its camera and the other finds its own among those
                // left.
                it_entry2.remove();
                it_entry1.remove();

                break;
            }
        }

        // The temporary helper is released while the wrappers keep their UsbDevice references.
        // When no serials match, the list comes back empty rather than null.
        usbHelper.destroy();

        return deviceList;
    }

    /**
     * Calls destroyImp on every listed device and empties the list; destroyImp makes no native
     * close call. Null or empty input does nothing.
     */
    public static void destroyDeviceList(List<ImiDevice> dl) {
        if (null != dl && 0 < dl.size()) {
            for (ImiDevice dev : dl) {
                dev.destroyImp();
            }

            dl.clear();
        }
    }

    /**
     * Needs ImiNect initialized and the device side open; the three paths from romPath go straight
     * to the native upgrade call, whose code is returned.
     */
    public int startUpgradeOffLine(ImiUpgradeRomPath romPath)
    {
        if (!ImiNect.isInitialized())
            return ImiErrorCode.IMI_NOT_INITIALIZED.toNative();

        if (!b_DeviceOpened)
            return ImiErrorCode.IMI_NOT_OPEN.toNative();

        return NativeMethods.imiDeviceStartUpgradeOffLine(m_deviceHandle, romPath.getFwRomPath(),romPath.getUvcColorRomPath(),
        		romPath.getBridgeFwRomPath());
    }

    /**
     * Drops the Java-side tables, queues, buffers and timer and shuts the pool down, which lets
     * already queued tasks finish. No native handle is closed. Afterwards m_Streams and SFM are
     * null, so the object can no longer open or read streams.
     */
    private void destroyImp()
    {
        if (null != SFM) {
            SFM.clear();
            SFM = null;
        }

        if (null != FSM) {
            FSM.clear();
            FSM = null;
        }

        if (null != streamNames) {
            streamNames.clear();
            streamNames = null;
        }

        if (null != m_Streams) {
            m_Streams.clear();
            m_Streams = null;
        }

        // The timer exists only while grouping is on, so it is cancelled only then.
        if (bGroupFrame) {
            bGroupFrame = false;
            m_timer.cancel();
            m_timer = null;
        }

        m_Status = null;

        m_Dw = null;

        if (null != colorFrameQueue) {
            colorFrameQueue.clear();
            colorFrameQueue = null;
        }

        if (null != groupFramesQueueback) {
            groupFramesQueueback.clear();
            groupFramesQueueback = null;
        }

        if (null != colorDataQueueFree) {
            colorDataQueueFree.clear();
            colorDataQueueFree = null;
        }

        if (null != depthirDataQueueFree) {
            depthirDataQueueFree.clear();
            depthirDataQueueFree = null;
        }

        groupFrames = null;

        depthirBuffer = null;

        if (null != groupFramesQueueFront) {
            groupFramesQueueFront.clear();
            groupFramesQueueFront = null;
        }
        m_multiFrames = null;
        if(null !=  m_multiFrameThreadPool && !m_multiFrameThreadPool.isShutdown()){
            m_multiFrameThreadPool.shutdown();
        }
        m_multiFrameThreadPool=null;

    }

    /**
     * Acts only on the getInstance singleton; the next getInstance builds a new one.
     */
    public static void destroy()
    {
        if (null != m_Device && m_Device.b_Instance) {
            m_Device.destroyImp();
            m_Device.b_Instance = false;
            m_Device = null;
        }
    }

	/**
	 * Runs at the start of every USB open: copies bundled assets into the files directory,
	 * replaces the USB helper, and registers any remembered state listener on the new helper. The
	 * old helper is closed unless an open is running, then destroyed.
	 */
	private void setContext(Context context) {
		m_context = context;

                pushConfig(m_context);

		if (null != m_UsbHelper) {
			if (false == b_DeviceOpenning)
                        {
                            m_UsbHelper.close();
                        }
                        m_UsbHelper.destroy();
                        m_UsbHelper = null;
		}

		m_UsbHelper = new ImiUsbPermissionHelper(m_context);

                if (null != m_deviceStateListener)
                    m_UsbHelper.addDeviceListener(m_deviceStateListener);
	}

    /**
     * @param context
     * @param streamFlags
     * @param listener
     * on openDeviceSuccess
     * <b>IMI_OK</b>
     * on openDeviceFailed
     * IMI_INVALID_PARAM
     * IMI_FAILURE
     * IMI_NOT_IMPLEMENTED
     * IMI_NOT_FOUND
     * IMI_NOT_PERMITTED
     * IMI_NOT_SUPPORTED
     */
    public void open(Context context, int streamFlags, OpenDeviceListener listener) {
        // With no listener there is nowhere to report, so only the runtime status records the
        // error.
        if (listener == null) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_listener_is_null, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            ImiLog.d("OpenDeviceListener listener is null");
            return;
        }
        if (context == null) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_context_is_null, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_INVALID_PARAM.toNative() + "]" + " context can not be null");
            return;
        }
        // Rejects values outside 0..255, such as -1 or 0x100.
        if (streamFlags < MIN_STREAM_FLAGS || streamFlags > MAX_STREAM_FLAGS) {
            ImiLog.w("params streamFlags is invalide");
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_streamFlags_invalid, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_INVALID_PARAM.toNative() + "]" + " streamFlags is invalid");
            return;
        }
		
        // The closing, opening and already-open checks and the setting of b_DeviceOpenning share
        // one lock, so two concurrent open() calls can't both get through.
        synchronized (this) {
            if (b_DeviceClosing) {
                ImiLog.w("Device is closing !");
                listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_FAILURE.toNative() + "]" + " device is closing");
                return;
            }
            if (b_DeviceOpenning) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_open_is_opening, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                ImiLog.w("Device is openning !");
                listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_FAILURE.toNative() + "]" +" device is opening");
                return;
            }
            // Already open counts as success: the device side is open and either there is no UVC
            // camera or it is open too, and the listener is told success again.
            if (b_DeviceOpened && (!bSupportUVC||b_CameraOpened)) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_open_was_opened, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                listener.onOpenDeviceSuccess();
                ImiLog.w("Device is already opened");
                return;
            }
            // setContext runs first because checkDevice below needs the new helper. open(int,
            // listener) returns true when it has handled a file or network driver, whether that
            // open worked or not.
            setContext(context);
            if(open(streamFlags, listener)) {
                return;
            }

            // The singleton has no wrapper yet, so the helper looks for the attached device.
            if (m_Dw == null) {
                m_Dw = m_UsbHelper.checkDevice();
            }

            if (m_Dw == null) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_open_no_device_found, ImiErrorCode.IMI_NOT_FOUND.toNative());
                ImiLog.d("@@@@@", "m_UsbHelper.checkDevice() return null");
                listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_FOUND.toNative() + "]" + " no device found");
                return;
            }
            // A camera-side UsbDevice in the wrapper switches this open to the UVC path with two
            // permissions.
            if(m_Dw.getUvcDev() != null){
                Log.d("JAVAAPI","support UVC");
                bSupportUVC = true;
            }
            //A100s+设备不支持Color流
            if (!bSupportUVC) {
                // Checked only without UVC: this device type gives no COLOR, so requesting it
                // fails here, and bSupportColorStream stays false for later calls.
                if (m_Dw.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A100S_PLUS) {
                    bSupportColorStream = false;
                    if (isFlagOn(streamFlags, ImiStreamType.COLOR)) {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_Color, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                        listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "]" + " this Device is not support Color Stream");
                        ImiLog.w("this Device is not support Color Stream");
                        return;
                    }
                }
                // Without UVC, device types other than IMI_A200 reject COLOR and IR together;
                // IMI_A200 gets the depth rules below instead.
                if (m_Dw.getDeviceType() != ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) {
                    //不支持Color+IR同流
                    if (isFlagOn(streamFlags, ImiStreamType.COLOR) && isFlagOn(streamFlags, ImiStreamType.IR)) {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_Color_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                        listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "]" + " this Device is not support Color and IR together");
                        ImiLog.w("this Device is not support Color and IR together");
                        return;
                    }
                }
            }
            // IMI_A200, with or without UVC, rejects DEPTH with IR and DEPTH with FLOOD_IR; flags
            // DEPTH|IR (0x06) fail here.
            if (m_Dw.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) {
                //不支持Depth+IR同流
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH) && isFlagOn(streamFlags, ImiStreamType.IR)) {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                    listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "]" + " this Device is not support Depth and IR together");
                    ImiLog.w("this Device is not support Depth and IR together");
                    return;
                }
                //不支持Depth+Flood_IR同流
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH) && isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                    listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "]" + " this Device is not support Depth and Flood_IR together");
                    ImiLog.w("this Device is not support Depth and Flood_IR together");
                    return;
                }
            }
            //以下流类型不能同时开启：Depth/DepthSK/UIndex/Skeleton/DepthIR
            if(isStreamFlagsInvalid(streamFlags)) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_Depth_5_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "]" + " this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
                ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
                return;
            }
            // From here close() is refused until the open reports; the permission guards are reset
            // for this attempt.
            b_DeviceOpenning = true;
            b_DevicePermissionGranted = false;
            b_CameraPermissionGranted = false;
        }
        // Runs outside the lock; the permission flow and the worker threads finish the open and
        // report to the listener.
        open(m_Dw, streamFlags, listener);
    }

    /**
     * True from an accepted open() until that open reports its result.
     */
    public boolean isOpenning() {
        return b_DeviceOpenning;
    }

    /**
     * 获取已连接设备的列表
     *
     * @return 已连接设备的列表
     */
    private ImiDeviceAttribute[] getImiDeviceList() {
        // List from the native driver; the file/network open path uses only its first entry.
        ImiDeviceAttribute[] list = NativeMethods.imiGetDeviceList();
        return list;
    }

    /**
     * Copies each top-level asset into the app files directory under the same name. Names
     * containing ".sh" anywhere, such as run.sh or a.shx, are skipped, and an existing file is
     * never overwritten. A failed asset listing returns quietly, and an entry that can't be opened
     * as a file is skipped.
     */
    private void pushConfig(Context ctx) {
        String[] fileList;
        try {
            fileList = ctx.getResources().getAssets().list("");
        } catch (IOException e) {
            return;
        }

        String destPath = ctx.getFilesDir().getAbsolutePath() + "/";
        for (int i = 0; i < fileList.length; i++) {
            try {
                String name = fileList[i];
                if (name.contains(".sh")) {
                    continue;
                }
                File file = new File(destPath + name);
                if (file.exists()) {
                    continue;
                }
                try (InputStream myInput = ctx.getAssets().open(name);
                     OutputStream myOutput = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = myInput.read(buffer)) > 0) {
                        myOutput.write(buffer, 0, length);
                    }
                }
            } catch (FileNotFoundException e) {

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles file and network drivers: opens the first URI from the native device list, caches
     * supported modes, starts all requested streams in one call and reports to the listener.
     * Returns true whenever it handled the open, success or failure, and false for other driver
     * types so the USB path runs.
     */
    private boolean open(int streamFlags, OpenDeviceListener listener)
    {
        if(m_driverInfo != null )
        {
            switch(m_driverInfo.getDriverType())
            {
                case IMI_DRIVER_FILE:
                case IMI_DRIVER_NET:
                    // These drivers take no IR or DEPTH_IR and at most one depth-like stream.
                    if(isFlagOn(streamFlags, ImiStreamType.IR)||
                            isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)||
                            isStreamFlagsInvalid(streamFlags))
                    {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_streams, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                        listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "]" + " not support streams");
                        return true;
                    }
                    ImiDeviceAttribute[] list = getImiDeviceList();
                    // An empty list, or a first entry without a URI, counts as no device.
                    if (list == null || list.length == 0 || TextUtils.isEmpty(list[0].getUri())) {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_no_device_found, ImiErrorCode.IMI_NOT_FOUND.toNative());
                        listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_FOUND.toNative() + "]" + " no device found");
                        return true;
                    }

                    try {
                        // Marked as opening so that stream starts record open-phase status codes.
                        b_DeviceOpenning = true;
                        int openCode = openDevice(list[0].getUri());
                        if (openCode == ImiErrorCode.IMI_OK.toNative()) {
                            m_DeviceAttribute = list[0];
                            b_DeviceOpened = true;
                            // Caches each stream's supported modes now; ImiStream.setFrameMode
                            // validates against that cache, and without it the mode applied in
                            // ImiStream.open would be rejected.
                            m_Streams.get(ImiStreamType.IR).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.DEPTH).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.DEPTH_SKELETON).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.SKELETON).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.DEPTH_IR).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
                            // All flags go to one startStream call; COLOR here runs on the device
                            // handle because bSupportUVC is still false on this path.
                            openCode = startStream(streamFlags);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_Device_openFailed, openCode);
                        }
                        if (openCode == ImiErrorCode.IMI_OK.toNative()) {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
                            listener.onOpenDeviceSuccess();
                        } else {
                            // b_DeviceOpenning must be cleared first, since close() refuses while
                            // it is set.
                            b_DeviceOpenning = false;
                            close();
                            listener.onOpenDeviceFailed("["+ openCode + "]" + " open device failed");
                        }
                    } catch (Exception e) {
                        listener.onOpenDeviceFailed("open device catch Exception = " + e.getMessage());
                    }

                    b_DeviceOpenning = false;
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Starts the USB open. With UVC: a two-count latch, a device permission request whose grant
     * requests camera permission and submits OpenDeviceThread, a camera grant that submits
     * OpenCameraThread, and AwaitThread waiting on the latch to report. Without UVC: only the
     * device permission, and OpenDeviceThread reports by itself.
     */
    private void open(ImiUsbPermissionHelper.ImiDeviceWrapper dw, final int streamFlags, final OpenDeviceListener listener) {
        m_openlistener = listener;
        // Kept for the device-type checks in stream start, stop, exposure and property calls.
        m_CurDeviceWrapper = dw;
        if(bSupportUVC){
            if (dw.getImiDev() != null) {
                // One count for the device side and one for the camera side.
                m_openDeviceLatch = new CountDownLatch(2);
                tmpDeviceTime = System.currentTimeMillis();
                m_UsbHelper.requestDevice(ImiDeviceFlags.IMI_DEVICE, dw.getImiDev(),
                        new ImiPermissionCallbacks() {
                            public void onDevicePermissionGranted(int requestId, UsbDevice device) {
                                // A repeated grant is ignored, so the device side never counts the
                                // latch down twice.
                                if(b_DevicePermissionGranted){
                                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_Device_already_PermissionGranted, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                                    ImiLog.w("Device is already PermissionGranted");
                                    return;
                                }
                                b_DevicePermissionGranted = true;
                                ImiLog.d("Device PermissionGranted use "+(System.currentTimeMillis()-tmpDeviceTime));
                                tmpDeviceTime = System.currentTimeMillis();
                                // Both timers restart here, so the camera timing log measures from
                                // the device grant.
                                tmpCameraTime = tmpDeviceTime;

                                ImiLog.d("request IMI_CAMERA " + dw.getUvcDev().getDeviceName());
                                // The camera request is made only after the device grant, so the
                                // two permission prompts come one after the other.
                                m_UsbHelper.requestDevice(ImiDeviceFlags.IMI_CAMERA, dw.getUvcDev(),
                                        new ImiPermissionCallbacks() {
                                            public void onDevicePermissionGranted(int requestId, UsbDevice device) {
                                                if(b_CameraPermissionGranted){
                                                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_Camera_already_PermissionGranted, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                                                    ImiLog.w("Camera is already PermissionGranted");
                                                    return;
                                                }
                                                b_CameraPermissionGranted = true;
                                                ImiLog.d("Camera PermissionGranted use "+(System.currentTimeMillis()-tmpCameraTime));
                                                tmpCameraTime = System.currentTimeMillis();
                                                // The requestId of the camera grant is passed as
                                                // OpenCameraThread's fd.
                                                m_multiFrameThreadPool.execute(new OpenCameraThread(ImiDevice.this, requestId,device,streamFlags));
                                            }

                                            public void onDevicePermissionDenied() {
                                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_Camera_PermissionDenied, ImiErrorCode.IMI_NOT_PERMITTED.toNative());
                                                ImiLog.w("Camera Permission denied");
                                                // The listener is told here, and AwaitThread reports
                                                // a failure again once the device side has counted
                                                // down.
                                                listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_PERMITTED.toNative() + "]" + " Camera Permission denied");
                                                // Counts for the camera side, which will never run.
                                                m_openDeviceLatch.countDown();
                                            }
                                        });

                                // Submitted after the camera request call, so the device side
                                // opens while the camera permission is pending; the device grant's
                                // requestId becomes the fd.
                                m_multiFrameThreadPool.execute(new OpenDeviceThread(ImiDevice.this, requestId,device,streamFlags));
                            }

                            public void onDevicePermissionDenied() {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_Device_PermissionDenied, ImiErrorCode.IMI_NOT_PERMITTED.toNative());
                                ImiLog.w("Device Permission denied");
                                listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_PERMITTED.toNative() + "]" + " Device Permission denied");
                                // release both the device and the camera wait
                                m_openDeviceLatch.countDown();
                                m_openDeviceLatch.countDown();
                            }
                        });
                // Submitted at once; it waits up to 120 s for both sides or for the denial counts.
                m_multiFrameThreadPool.execute(new AwaitThread(this, m_openDeviceLatch, streamFlags));
            }
        }else {
            if (dw.getImiDev() != null) {
                tmpDeviceTime = System.currentTimeMillis();
                m_UsbHelper.requestDevice(ImiDeviceFlags.IMI_DEVICE, dw.getImiDev(),
                        new ImiPermissionCallbacks() {
                            public void onDevicePermissionGranted(int requestId, UsbDevice device) {
                                if(b_DevicePermissionGranted){
                                    ImiLog.w("Device is already PermissionGranted");
                                    return;
                                }
                                b_DevicePermissionGranted = true;
                                ImiLog.d("Device PermissionGranted use "+(System.currentTimeMillis()-tmpDeviceTime));
                                tmpDeviceTime = System.currentTimeMillis();
                                // The plain path has no latch; OpenDeviceThread clears the opening
                                // flag and reports by itself.
                                m_multiFrameThreadPool.execute(new OpenDeviceThread(ImiDevice.this, requestId,device,streamFlags));
                            }

                            public void onDevicePermissionDenied() {
                                listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_PERMITTED.toNative() + "]" + " Device Permission denied");
                                // With no AwaitThread on this path, the denial callback ends the
                                // opening state itself.
                                b_DeviceOpenning = false;
                            }
                        });
            }
        }
    }

    //region private methods

    //region manage device status
    private void openDeviceInTask(final ImiDevice imidevice, final int fd, final UsbDevice device, final int nstreamFlags){

        // Device-side open run on the AsyncTask pool, with the same steps as OpenDeviceThread plus
        // a check that this object is still the singleton before the opened device is used.
        new ImiLoaderTask()
        {
            @Override
            protected int doTask() throws IOException {
                ImiLog.d( "ImiLoaderTask openimidevice");
                int ret = -1;
                try {
                    // openDevice returns -1 without a native call when fd is not positive or the
                    // device name is empty.
                    ret = imidevice.openDevice(device.getVendorId(), device.getProductId(), fd, device.getDeviceName());
                }catch (IllegalStateException ie){
                    ImiLog.e("IllegalStateException open device");
                    // ret stays -1 after the exception, so the failure branch below runs as well.
                    m_openlistener.onOpenDeviceFailed("[" + -1+ "] InTask open device catch Exception = " + ie.getMessage());
                }
                if (ret == 0) {
                    // A non-singleton object records a destroyed status and returns without
                    // counting the latch down or reporting.
                    if (b_Instance) {
                        ImiLog.d( "Device Opened use " + (System.currentTimeMillis() - tmpDeviceTime));
                        b_DeviceOpened = true;
                        tmpDeviceTime = System.currentTimeMillis();
                        // Fills each stream's supported-mode cache and current mode before any
                        // start, so the starts below can validate and apply their modes.
                        m_Streams.get(ImiStreamType.IR).getSupportFrameMode();
                        m_Streams.get(ImiStreamType.DEPTH).getSupportFrameMode();
                        m_Streams.get(ImiStreamType.DEPTH_SKELETON).getSupportFrameMode();
                        m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).getSupportFrameMode();
                        m_Streams.get(ImiStreamType.SKELETON).getSupportFrameMode();
                        m_Streams.get(ImiStreamType.DEPTH_IR).getSupportFrameMode();
                        m_Streams.get(ImiStreamType.FLOOD_IR).getSupportFrameMode();

                        m_Streams.get(ImiStreamType.IR).getCurrentFrameMode();
                        m_Streams.get(ImiStreamType.DEPTH).getCurrentFrameMode();
                        m_Streams.get(ImiStreamType.DEPTH_SKELETON).getCurrentFrameMode();
                        m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).getCurrentFrameMode();
                        m_Streams.get(ImiStreamType.SKELETON).getCurrentFrameMode();
                        m_Streams.get(ImiStreamType.DEPTH_IR).getCurrentFrameMode();
                        m_Streams.get(ImiStreamType.FLOOD_IR).getCurrentFrameMode();

                        // With UVC the color modes come from the camera side and are fetched after
                        // the camera opens.
                        if(!bSupportUVC){
                            m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();
                        }

                        // Property 1 is the serial number as a String, or null on failure, in
                        // which case an empty string is used.
                        Object sSN = getProperty(1);
                        String dSN = (sSN != null) ? (String) sSN  : "";
                        m_DeviceAttribute = new ImiDeviceAttribute(
                                device.getVendorId(),
                                (short) device.getProductId(),
                                device.getDeviceId(),
                                dSN,
                                device.getDeviceName());
                        // With UVC each device stream starts alone, so no call here mixes COLOR
                        // with device streams or takes the latch path; COLOR is started by the
                        // camera task. Only the last start's code stays in ret, and the isStreamOn
                        // check at the end catches an earlier failure.
                        if (bSupportUVC) {
                            if (isFlagOn(nstreamFlags, ImiStreamType.IR)) {
                                ret = imidevice.startStream(ImiStreamType.IR.toNative());
                            }
                            if (isFlagOn(nstreamFlags, ImiStreamType.DEPTH)) {
                                ret = imidevice.startStream(ImiStreamType.DEPTH.toNative());
                            }
                            if (isFlagOn(nstreamFlags, ImiStreamType.DEPTH_SKELETON)) {
                                ret = imidevice.startStream(ImiStreamType.DEPTH_SKELETON.toNative());
                            }
                            if (isFlagOn(nstreamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
                                ret = imidevice.startStream(ImiStreamType.USER_INDEX_SKELETON.toNative());
                            }
                            if (isFlagOn(nstreamFlags, ImiStreamType.SKELETON)) {
                                ret = imidevice.startStream(ImiStreamType.SKELETON.toNative());
                            }
                            if (isFlagOn(nstreamFlags, ImiStreamType.DEPTH_IR)) {
                                ret = imidevice.startStream(ImiStreamType.DEPTH_IR.toNative());
                            }
                            if (isFlagOn(nstreamFlags, ImiStreamType.FLOOD_IR)) {
                                ret = imidevice.startStream(ImiStreamType.FLOOD_IR.toNative());
                            }
                        }else{
                            // Without UVC, COLOR comes from the device handle and every flag
                            // starts in one call.
                            ret = imidevice.startStream(nstreamFlags);
                        }

                    }else{
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_ImiDevice_was_destroyed,ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                        ImiLog.d("ImiDevice Instance was destroyed");
                        return ret;
                    }
                }else {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_Device_openFailed,ret);
                    ImiLog.e("Device open failed ret = " + ret);
                }
                // Published before the latch count so the waiting task reads it after its wait.
                tmp_DeviceErrorCode = ret;
                if(bSupportUVC){
                    // the camera task and awaitInTask finish the UVC open sequence
                    m_openDeviceLatch.countDown();
                }else {
                    b_DeviceOpenning = false;
                    // Success needs the device side open and every requested stream running.
                    if (!(b_DeviceOpened && isStreamOn(nstreamFlags))) {
                        int errCode = tmp_DeviceErrorCode;
                        String Msg = "open device failed";
                        ImiLog.e("OPEN failed");
                        // Closes whatever opened; b_DeviceOpenning was cleared just before, so
                        // close() proceeds.
                        imidevice.close();
                        if(errCode == ImiErrorCode.IMI_DEVICE_BUSY.toNative()) {
                            Msg = new String("device busy");
                        } else if(errCode == ImiErrorCode.IMI_INVALID_DEVICE.toNative()){
                            Msg = new String("Device is not UVC-compliant");
                        } else if(errCode == ImiErrorCode.IMI_INVALID_MODE.toNative()){
                            Msg = new String("Mode not supported");
                        }
                        m_openlistener.onOpenDeviceFailed("[" + ret + "]" + Msg);
                    }else{
                        m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR,0);
                        m_openlistener.onOpenDeviceSuccess();
                    }
                }
                return ret;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Camera-side open run on the AsyncTask pool, with the same steps as OpenCameraThread.
     */
    private void openCameraInTask(final ImiDevice imicamera, final int fd, final UsbDevice device, final int nstreamFlags){

        new ImiLoaderTask()
        {
            @Override
            protected int doTask() throws IOException {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                int ret = -1;
                String devName = device.getDeviceName();
                ImiLog.d("ImiLoaderTask openimicamera " + devName);
                String[] temp;
                String delimeter = "/";
                // Android USB device names look like /dev/bus/usb/001/002; the last two parts give
                // bus 1 and device 2, since parseInt drops the leading zeros.
                temp = (!TextUtils.isEmpty(devName)) ? devName.split(delimeter) : null;
                int busNum = 0;
                int devNum = 0;
                if (temp != null) {
                    busNum = Integer.parseInt(temp[temp.length - 2]);
                    devNum = Integer.parseInt(temp[temp.length - 1]);
                }
                try {
                    // Records fd in a file before the native camera open.
                    SetSonixFwFd(fd);
                    ImiLog.d( "imicamera.openCamera before");
                    ret = imicamera.openCamera(device.getVendorId(), device.getProductId(), fd, busNum, devNum, getUSBFSName(devName));
                    ImiLog.d( "imicamera.openCamera after");
                }catch (IllegalStateException ie){
                    ImiLog.e("IllegalStateException open camera");
                    // ret is still -1 at this point, so -1 is the code in the message.
                    m_openlistener.onOpenDeviceFailed("[" + ret + "] InTask open camera catch Exception = " + ie.getMessage());
                }

                if (ret == 0) {
                    ImiLog.d( "Camera Opened use " + (System.currentTimeMillis() - tmpCameraTime));
                    tmpCameraTime = System.currentTimeMillis();
                    b_CameraOpened = true;
                    m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
                    m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();

                    // With UVC and COLOR alone, startStream opens the color stream directly rather
                    // than through the mixed path.
                    if(isFlagOn(nstreamFlags,ImiStreamType.COLOR)){
                        ret = imicamera.startStream(ImiStreamType.COLOR.toNative());
                    }
                }else {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_Camera_openFailed,ret);
                    ImiLog.e("Camera open failed ret = " + ret);
                }
                // Stored and counted down on every outcome, so the waiting task never depends on
                // this side beyond its own timeout.
                tmp_CameraErrorCode = ret;
                m_openDeviceLatch.countDown();
                return ret;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * AsyncTask-pool version of AwaitThread: waits up to 120 s on the open latch, then reports one
     * outcome.
     */
    private void awaitInTask(final ImiDevice imidevice,final CountDownLatch latch,int nstreamFlags){

        new ImiLoaderTask()
        {
            @Override
            protected int doTask() throws IOException {
                ImiLog.d("!!ImiLoaderTask awaitInTask");
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    // A timeout returns false, which is ignored; the state checks below decide.
                    latch.await(120, TimeUnit.SECONDS);
                    // Cleared before imidevice.close(), which refuses while an open is in
                    // progress.
                    b_DeviceOpenning = false;
                    ImiLog.d("!!end open");
                    if (b_DeviceOpened && b_CameraOpened && isStreamOn(nstreamFlags)) {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
                        m_openlistener.onOpenDeviceSuccess();
                    } else {
                        String msg = "open device failed";
                        int errCodeCamera = tmp_CameraErrorCode;
                        int errCodeDevice = tmp_DeviceErrorCode;
                        ImiLog.e("awaitInTask OPEN failed");
                        imidevice.close();
                        // The first matching case picks the message: busy, not UVC-compliant,
                        // invalid mode, code -9 on either side, then which side's stream start
                        // failed.
                        if((errCodeCamera == ImiErrorCode.IMI_DEVICE_BUSY.toNative()) || (errCodeDevice == ImiErrorCode.IMI_DEVICE_BUSY.toNative())) {
                            msg = new String("device busy");
                        } else if((errCodeCamera == ImiErrorCode.IMI_INVALID_DEVICE.toNative()) || (errCodeDevice == ImiErrorCode.IMI_INVALID_DEVICE.toNative())){
                            msg = new String("Device is not UVC-compliant");
                        } else if((errCodeCamera == ImiErrorCode.IMI_INVALID_MODE.toNative()) || (errCodeDevice == ImiErrorCode.IMI_INVALID_MODE.toNative())){
                            msg = new String("Mode not supported");
                        }else if ((errCodeCamera == -9) || (errCodeDevice == -9)){
                            msg = new String("UVC pipe error");
                        }else if ((b_CameraOpened && b_DeviceOpened) && ((errCodeCamera != 0) && (errCodeDevice != 0))){
                            msg = new String("start Camera+Device stream failed");
                        } else if ((errCodeCamera != 0) && b_CameraOpened){
                            msg = new String("start Camera stream failed");
                        } else if ((errCodeDevice != 0) && b_DeviceOpened){
                            msg = new String("start Device stream failed");
                        }
                        // The camera code goes in the brackets when both codes are non-zero.
                        if (errCodeCamera != 0){
                                m_openlistener.onOpenDeviceFailed("[" + errCodeCamera+ "] " + msg);
                        } else if (errCodeDevice != 0){
                                m_openlistener.onOpenDeviceFailed("[" + errCodeDevice + "] " + msg);
                        } else {
                                m_openlistener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_FAILURE.toNative() + "] " + msg);
                        }
                    }
                } catch (InterruptedException e) {
                    ImiLog.e("awaitInTask OPEN failed catch " + e.toString());
                }
                return 0;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes fd as decimal text into a newly created text file, in ImiNect's configure data path
     * when one is set (creating the directory) and in the app files directory otherwise. An
     * existing file is deleted first, so the file only ever holds the latest fd.
     */
    private void SetSonixFwFd(int fd){

        ImiLog.d("set Sonix fd = " + fd);
        File fwDir = null;
        if(ImiNect.getConfigureDataPath() != null){
            try {
                fwDir = new File(ImiNect.getConfigureDataPath());
                if (!fwDir.exists()) {
                    fwDir.mkdirs();
                }
            }catch (Exception e){
                ImiLog.d("@@@@@ set Sonix fd file path error ");
                e.printStackTrace();
            }
        }else{
            fwDir = m_context.getFilesDir();
        }

        File fwfdTxt = new File(fwDir, "sonixfwfd.txt");

        try {
            if(fwfdTxt.exists()){
                ImiLog.d("sonixfwfd.txt exsit and delete");
                fwfdTxt.delete();
            }
            if(fwfdTxt.createNewFile()){
                ImiLog.d("create sonixfwfd.txt success");
                // Mode "rwd" writes file content to storage synchronously; the file is new, so
                // seeking to its length starts at 0.
                try (RandomAccessFile raf = new RandomAccessFile(fwfdTxt, "rwd")) {
                    raf.seek(fwfdTxt.length());
                    // Locale.ROOT keeps ASCII digits whatever the default locale; fd 42 is written
                    // as "42".
                    byte[] bytes = String.format(Locale.ROOT,"%d",fd).getBytes();
                    raf.write(bytes);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the device name without its last two path parts, or null for fewer than three parts.
     * For "/dev/bus/usb/001/002" the split gives ["", dev, bus, usb, 001, 002], and the loop joins
     * the parts before the last two into "/dev/bus/usb".
     */
    private String getUSBFSName(String aDevName){
        String busName = null;
        String delimeter = "/";
        String[] dtmp = null;
        dtmp = (!TextUtils.isEmpty(aDevName)) ? aDevName.split(delimeter) : null;
        if ((dtmp != null) && (dtmp.length > 2)){
            StringBuilder temp = new StringBuilder(dtmp[0]);
            for (int i = 1; i < (dtmp.length - 2); i++){
                temp.append("/");
                temp.append(dtmp[i]);
            }
            busName = temp.toString();
        }
        return busName;
    }

    //endregion

    //region open/close

    private int openDevice(int vid, int pid, int fd,String aDevName){
        // Opens the device interface from an fd: -1 for a non-positive fd or an empty name,
        // otherwise the native result mapped by checkReturnStatus. This object is handed to the
        // native side.
        if((fd > 0) &&
                (!TextUtils.isEmpty(aDevName))) {
            int nDeviceFlag = ImiDeviceFlags.IMI_DEVICE.toNative();
            return NativeMethods.checkReturnStatus(
                    NativeMethods.imiOpenDevice2(
                            vid,
                            pid,
                            fd,
                            aDevName,
                            this,
                            nDeviceFlag ));
        }
        return -1;
    }


    /**
     * Opens a device by URI for the file/network path; an empty URI gives IMI_INVALID_PARAM.
     */
    private int openDevice(String sUri) {
        if( TextUtils.isEmpty(sUri) ) {
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }
        int nDeviceFlag = ImiDeviceFlags.IMI_DEVICE.toNative();
        return NativeMethods.checkReturnStatus(
                NativeMethods.imiOpenDevice(
                        sUri,
                        this,
                        nDeviceFlag ));
    }

    /**
     * Returns the native code unmapped, unlike openDevice.
     */
    private int openCamera(int vid, int pid, int fd,int busNum, int devAddr, String usbfsName){
        return NativeMethods.nativeOpenCamera2(this, vid, pid, fd, busNum, devAddr, usbfsName);
    }

    //endregion
    //region device property
    private int syncFrames(boolean syncOn){
        // Switches frame sync between camera and device. It acts only when the requested state
        // differs from b_SyncFramesOn, and turning it on also needs b_EnableFramesSync, else
        // IMI_NOT_PERMITTED. With sync off after setFramesSync(false), syncFrames(true) returns
        // IMI_NOT_PERMITTED while syncFrames(false) returns 0 with no native call.
        synchronized (this){
            int ret;
            if(!b_SyncFramesExecuting && (b_SyncFramesOn != syncOn)){
                if(b_EnableFramesSync || b_SyncFramesOn){
                    b_SyncFramesExecuting = true;
                    ret = NativeMethods.nativeSetFramesSync(m_cameraHandle,syncOn);
                    // A failure is recorded as an open-phase or startStream status depending on
                    // whether an open is running; b_SyncFramesOn still takes the requested value.
                    if(ret != 0){
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_SyncFrames_Failed, ret);
                        }else{
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_SyncFrames_Failed, ret);
                        }
                    }
                    ImiLog.d("syncFrames " + syncOn + " ret = " + ret);
                    b_SyncFramesOn = syncOn;
                    b_SyncFramesExecuting = false;
                    return ret;
                }else{
                    ImiLog.d("FramesSync is Off");
                    return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
                }
            }
        }
        return 0;
    }

    /**
     * Works only for the IMI_A200 type with the color stream running; otherwise returns -1 with no
     * native call. The corners go to the camera handle as given.
     */
    public int setExposureArea(int x1, int y1, int x2, int y2){
        int ret = -1;
        if((m_CurDeviceWrapper != null) && (m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) && m_Streams.get(ImiStreamType.COLOR).isOpened()){
            ret = NativeMethods.nativeSetExposureArea(m_cameraHandle, x1, y1, x2, y2);
        }
        ImiLog.d("SetExposureArea  ret = " + ret);
        return ret;
    }

    /**
     * Same conditions as setExposureArea; -1 when they are not met.
     */
    public int clearExposureArea(){
        int ret = -1;
        if((m_CurDeviceWrapper != null) && (m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) && m_Streams.get(ImiStreamType.COLOR).isOpened()){
            ret = NativeMethods.nativeClearExposureArea(m_cameraHandle);
        }
        ImiLog.d("ClearExposureArea  ret = " + ret);
        return ret;
    }
    //endregion

    //endregion

    /**
	 *
	 * Close device
	 * @return Return zero means success, otherwise means fail.
	 *
	 */
	public int close()
	{
		// Only the state checks run under the lock; once b_DeviceClosing is set, open() and a
		// second close() refuse, so the rest can run unlocked.
		synchronized (this) 
		{
			if(b_DeviceClosing)
			{
				ImiLog.w("Device is closing !");
				return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
			}
			
			if(b_DeviceOpenning)
			{
				ImiLog.w("Device is openning !");
				return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
			}
			
			b_DeviceClosing = true;

			// Nothing open (no device side, and no open UVC camera): only the helper is released
			// and the result is IMI_NOT_OPEN.
			if(!b_DeviceOpened && (!bSupportUVC || !b_CameraOpened))
			{
				if(m_UsbHelper != null)
				{
					m_UsbHelper.close();
					m_UsbHelper.destroy();
					m_UsbHelper = null;
				}
				
				b_DeviceClosing = false;
				return ImiErrorCode.IMI_NOT_OPEN.toNative();
			}
		}
		
		
		// The state listener is forgotten, so setContext will not register it again on the next
		// open.
		m_deviceStateListener = null;
		long tmp = System.currentTimeMillis();
		// Every stream stops first; the native camera and device closes follow, camera before
		// device.
		stopStream(MAX_STREAM_FLAGS);
		ImiLog.d("stopStream all use " + (System.currentTimeMillis() - tmp));
		if(b_CameraOpened)
		{
			tmpCameraTime = System.currentTimeMillis();
			// The result is only logged; close() returns 0 whatever the native closes report.
			int ret = NativeMethods.nativeCloseCamera(m_cameraHandle);

			if (ret == 0) 
			{
                ImiLog.d("Camera Closed use " + (System.currentTimeMillis() - tmpCameraTime));
			} 
			else
			{
                ImiLog.e("Camera Close failed ret = " + ret);
			}
		}
		
		if(b_DeviceOpened)
		{
            tmpDeviceTime = System.currentTimeMillis();
            int ret = NativeMethods.checkReturnStatus(NativeMethods.imiCloseDevice(m_deviceHandle));

            if (ret == ImiErrorCode.IMI_OK.toNative()) 
            {
				ImiLog.d("Device Closed use " + (System.currentTimeMillis() - tmpDeviceTime));
			} 
            else 
            {
                ImiLog.e("Device Close failed ret = " + ret);
			}
		}
		
		m_context = null;

		if(m_UsbHelper != null)
		{
			if(!b_DeviceOpenning)
			{
				m_UsbHelper.close();
			}
			
			m_UsbHelper.destroy();
			m_UsbHelper = null;
		}
		
		m_CurDeviceWrapper = null;
		
		// Every per-open flag and code returns to its initial value so the next open starts from
		// the same state as a new object.
		bSupportColorStream = true;
		b_EnableFramesSync = true;
		b_SyncFramesOn = false;
		b_SyncFramesExecuting = false;
		m_CameraAEMode = 0;
		tmp_CameraErrorCode = -1;
		tmp_DeviceErrorCode = -1;
		
		m_DeviceAttribute = null;
		m_deviceHandle = -1;
		b_DeviceOpened = false;
		m_cameraHandle = -1;
		b_CameraOpened = false;
		bSupportUVC = false;
		
		// Each stream loses its handle, cached supported modes and chosen mode, going back to the
		// 640x480 at 30 fps defaults (480x640 for FLOOD_IR).
		for(ImiStream stream:m_Streams.values()){
			stream.reset();
		}
		m_openDeviceLatch = null;
		m_startStreamLatch = null;
		m_stopStreamLatch = null;
		
		b_DeviceClosing = false;
		// Stops the group timer in case stopStream returned before its own setEnableGroup(false),
		// for example when no stream was running.
		setEnableGroup(false);
		ImiLog.d("close end");
		
		return 0;
	}
	
	/**
	 * AsyncTask-pool task that opens the requested device streams and counts m_startStreamLatch
	 * down once. Among the depth-like flags only the first in the order DEPTH, DEPTH_SKELETON,
	 * USER_INDEX_SKELETON, SKELETON is opened; IR, DEPTH_IR and FLOOD_IR are each opened when
	 * flagged.
	 */
	private void startDeviceStreamInTask(ImiDevice device, final int streamFlags)
	{
		new ImiLoaderTask()
		{
			@Override
			protected int doTask() throws IOException
			{
				ImiLog.d("ImiLoaderTask startDeviceStream");
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				int ret = -1;
				
				try
				{
					// only one depth-like stream is opened
					if(isFlagOn(streamFlags, ImiStreamType.DEPTH))
					{
						ret = m_Streams.get(ImiStreamType.DEPTH).open();
					}
					else if(isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON))
					{
						ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
					}
					else if(isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON))
					{
						ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
					}
					else if(isFlagOn(streamFlags, ImiStreamType.SKELETON))
					{
						ret = m_Streams.get(ImiStreamType.SKELETON).open();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.IR))
					{
						ret = m_Streams.get(ImiStreamType.IR).open();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR))
					{
						ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.FLOOD_IR))
					{
						ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
					}
				}
				catch(IllegalStateException e)
				{
					ImiLog.e("IllegalStateException start Device stream");
				}
				
				// Only the last open's code is kept; it stays -1 when no flag matched.
				tmp_DeviceErrorCode = ret;
				m_startStreamLatch.countDown();
				return ret;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Opens COLOR alone, stores its code in tmp_CameraErrorCode and counts the start latch down
	 * once.
	 */
	private void startCameraStreamInTask(ImiDevice device)
	{
		new ImiLoaderTask()
		{
			@Override
			protected int doTask() throws IOException
			{
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				ImiLog.d("ImiLoaderTask startColorStream");
				int ret;
				
				try
				{
					ret = m_Streams.get(ImiStreamType.COLOR).open();
				}
				catch(IllegalStateException e)
				{
					ImiLog.e("IllegalStateException start Camera stream");
					ret = -1;
				}
				
				tmp_CameraErrorCode = ret;
				m_startStreamLatch.countDown();
				return ret;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Closes every flagged device stream, depth-like ones included without precedence, and counts
	 * m_stopStreamLatch down once; close codes are not kept.
	 */
	private void stopDeviceStreamInTask(ImiDevice device, final int streamFlags)
	{
		new ImiLoaderTask()
		{
			@Override
			protected int doTask() throws IOException
			{
				ImiLog.d("ImiLoaderTask stopDepthStream");
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				int ret = -1;
				
				try
				{
					if(isFlagOn(streamFlags, ImiStreamType.DEPTH))
					{
						ret = m_Streams.get(ImiStreamType.DEPTH).close();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON))
					{
						ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).close();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON))
					{
						ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).close();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.SKELETON))
					{
						ret = m_Streams.get(ImiStreamType.SKELETON).close();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.IR))
					{
						ret = m_Streams.get(ImiStreamType.IR).close();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR))
					{
						ret = m_Streams.get(ImiStreamType.DEPTH_IR).close();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.FLOOD_IR))
					{
						ret = m_Streams.get(ImiStreamType.FLOOD_IR).close();
					}
				}
				catch(IllegalStateException e)
				{
					ImiLog.e("IllegalStateException stop Device stream");
				}
				
				m_stopStreamLatch.countDown();
				return ret;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Closes COLOR and counts the stop latch down once.
	 */
	private void stopCameraStreamInTask(ImiDevice device)
	{
		new ImiLoaderTask()
		{
			@Override
			protected int doTask() throws IOException
			{
				ImiLog.d("ImiLoaderTask stopColorStream");
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				int ret;
				
				try
				{
					ret = m_Streams.get(ImiStreamType.COLOR).close();
				}
				catch(IllegalStateException e)
				{
					ImiLog.e("IllegalStateException stop Camera stream");
					ret = -1;
				}
				
				m_stopStreamLatch.countDown();
				return ret;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Converts a stream frame mode to the camera form. Only YUV422, RGB24, YUV420SP and MJPEG have
	 * camera counterparts; any other format, a depth format for example, becomes RGB888. Size and
	 * frame rate carry over.
	 */
	private ImiCameraFrameMode FrameModeToCameraFrameMode(ImiFrameMode mode)
	{
		ImiCameraPixelFormat format = ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_RGB888;
		
		switch(mode.getFormat())
		{
			case IMI_PIXEL_FORMAT_IMAGE_YUV422:
				format = ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_YUYV;
				break;
			case IMI_PIXEL_FORMAT_IMAGE_RGB24:
				format = ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_RGB888;
				break;
			case IMI_PIXEL_FORMAT_IMAGE_YUV420SP:
				format = ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_YUV420SP;
				break;
			case IMI_PIXEL_FORMAT_IMAGE_MJPEG:
				format = ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_MJPEG;
				break;
			default:
				break;
		}
		
		return new ImiCameraFrameMode(format, mode.getResolutionX(), mode.getResolutionY(), mode.getFramerate());
	}
	
	/**
	 * Inverse mapping; a camera format outside the four known ones becomes RGB24.
	 */
	private ImiFrameMode CameraFrameModeToFrameMode(ImiCameraFrameMode mode)
	{
		ImiPixelFormat format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_RGB24;
		
		switch(mode.getPixelFormat())
		{
			case IMI_CAMERA_PIXEL_FORMAT_YUYV:
				format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_YUV422;
				break;
			case IMI_CAMERA_PIXEL_FORMAT_RGB888:
				format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_RGB24;
				break;
			case IMI_CAMERA_PIXEL_FORMAT_YUV420SP:
				format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_YUV420SP;
				break;
			case IMI_CAMERA_PIXEL_FORMAT_MJPEG:
				format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_MJPEG;
				break;
			default:
				break;
		}
		
		return new ImiFrameMode(format, mode.getWidth(), mode.getHeight(), mode.getFps());
	}
	
	/**
	 * Stream values are single positive bits, so any shared bit gives a positive AND; flags 0x06
	 * with IR (0x04) gives 4, true.
	 */
	private boolean isFlagOn(int flags, ImiStreamType type)
	{
		return (flags & type.toNative()) > 0;
	}
	
	private boolean isFlagOff(int flags, ImiStreamType type)
	{
		return (flags & type.toNative()) == 0;
	}
	
	// true when every stream requested in flags is opened
	private boolean isStreamOn(int flags)
	{
		// An empty flag set passes every clause, so isStreamOn(0) is true. For COLOR|DEPTH with
		// depth open and color not, the COLOR clause fails and the result is false.
		return (isFlagOff(flags, ImiStreamType.DEPTH)
				|| isFlagOn(flags, ImiStreamType.DEPTH) && m_Streams.get(ImiStreamType.DEPTH).isOpened())
			&& (isFlagOff(flags, ImiStreamType.COLOR)
				|| isFlagOn(flags, ImiStreamType.COLOR) && m_Streams.get(ImiStreamType.COLOR).isOpened())
			&& (isFlagOff(flags, ImiStreamType.IR)
				|| isFlagOn(flags, ImiStreamType.IR) && m_Streams.get(ImiStreamType.IR).isOpened())
			&& (isFlagOff(flags, ImiStreamType.DEPTH_SKELETON)
				|| isFlagOn(flags, ImiStreamType.DEPTH_SKELETON) && m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened())
			&& (isFlagOff(flags, ImiStreamType.USER_INDEX_SKELETON)
				|| isFlagOn(flags, ImiStreamType.USER_INDEX_SKELETON) && m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened())
			&& (isFlagOff(flags, ImiStreamType.SKELETON)
				|| isFlagOn(flags, ImiStreamType.SKELETON) && m_Streams.get(ImiStreamType.SKELETON).isOpened())
			&& (isFlagOff(flags, ImiStreamType.DEPTH_IR)
				|| isFlagOn(flags, ImiStreamType.DEPTH_IR) && m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())
			&& (isFlagOff(flags, ImiStreamType.FLOOD_IR)
				|| isFlagOn(flags, ImiStreamType.FLOOD_IR) && m_Streams.get(ImiStreamType.FLOOD_IR).isOpened());
	}
	
	// true when every stream requested in flags is closed
	private boolean isStreamOff(int flags)
	{
		// Same shape as isStreamOn with the open test negated; isStreamOff(0) is also true.
		return (isFlagOff(flags, ImiStreamType.DEPTH)
				|| isFlagOn(flags, ImiStreamType.DEPTH) && !m_Streams.get(ImiStreamType.DEPTH).isOpened())
			&& (isFlagOff(flags, ImiStreamType.COLOR)
				|| isFlagOn(flags, ImiStreamType.COLOR) && !m_Streams.get(ImiStreamType.COLOR).isOpened())
			&& (isFlagOff(flags, ImiStreamType.IR)
				|| isFlagOn(flags, ImiStreamType.IR) && !m_Streams.get(ImiStreamType.IR).isOpened())
			&& (isFlagOff(flags, ImiStreamType.DEPTH_SKELETON)
				|| isFlagOn(flags, ImiStreamType.DEPTH_SKELETON) && !m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened())
			&& (isFlagOff(flags, ImiStreamType.USER_INDEX_SKELETON)
				|| isFlagOn(flags, ImiStreamType.USER_INDEX_SKELETON) && !m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened())
			&& (isFlagOff(flags, ImiStreamType.SKELETON)
				|| isFlagOn(flags, ImiStreamType.SKELETON) && !m_Streams.get(ImiStreamType.SKELETON).isOpened())
			&& (isFlagOff(flags, ImiStreamType.DEPTH_IR)
				|| isFlagOn(flags, ImiStreamType.DEPTH_IR) && !m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())
			&& (isFlagOff(flags, ImiStreamType.FLOOD_IR)
				|| isFlagOn(flags, ImiStreamType.FLOOD_IR) && !m_Streams.get(ImiStreamType.FLOOD_IR).isOpened());
	}
	
	// more than one depth-like stream requested at once is invalid
	private boolean isStreamFlagsInvalid(int flags)
	{
		// Counts requested depth-like streams, FLOOD_IR included. DEPTH|FLOOD_IR (0x82) counts 2
		// and is invalid; DEPTH|IR|COLOR counts 1 and passes.
		int count = isFlagOn(flags, ImiStreamType.DEPTH) ? 1 : 0;
		
		if(isFlagOn(flags, ImiStreamType.DEPTH_SKELETON))
		{
			count++;
		}
		
		if(isFlagOn(flags, ImiStreamType.USER_INDEX_SKELETON))
		{
			count++;
		}
		
		if(isFlagOn(flags, ImiStreamType.SKELETON))
		{
			count++;
		}
		
		if(isFlagOn(flags, ImiStreamType.DEPTH_IR))
		{
			count++;
		}
		
		return (isFlagOn(flags, ImiStreamType.FLOOD_IR) ? count + 1 : count) > 1;
	}
	
	/**
	 * Only stores the setting; it takes effect at the next syncFrames(true) when a stream starts,
	 * and doesn't switch off a sync that is already on.
	 */
	public int setFramesSync(boolean b_EnableFramesSync)
	{
		this.b_EnableFramesSync = b_EnableFramesSync;
		return 0;
	}
	
	public boolean isFramesSyncEnable()
	{
		return b_EnableFramesSync;
	}
	
	/**
	 * Enabling creates a new Timer that runs GetFramesTask at once and then every 15 ms; disabling
	 * cancels it. Calls that don't change the state do nothing, and the queues are left as they
	 * are.
	 */
	public void setEnableGroup(boolean enable)
	{
		if(enable && !bGroupFrame)
		{
			m_timer = new Timer();
			m_timer.schedule(new GetFramesTask(), 0L, 15L);
			bGroupFrame = true;
		}
		else if(!enable && bGroupFrame)
		{
			m_timer.cancel();
			bGroupFrame = false;
		}
	}
	
	/**
	 * Called by startStream so groups from an earlier session are not mixed with new ones; the
	 * free buffer pools are kept for reuse.
	 */
	private void clearGroupBuffers()
	{
		colorFrameQueue.clear();
		groupFramesQueueback.clear();
		groupFramesQueueFront.clear();
	}
	
	public boolean isGroupFramesEnable()
	{
		return bGroupFrame;
	}
	
	/**
	 * Sends a start or stop packet for one running device stream through raw property 4095,
	 * choosing the mode byte by precedence: FLOOD_IR (5) over DEPTH_IR (4) over DEPTH (1) over IR
	 * (3), each only if flagged and open. IR|DEPTH with both open gives 1. With none, it returns
	 * IMI_INVALID_OPERATION and leaves COLOR alone even if flagged.
	 */
	public int hotStartOrStopStream(int streamFlags, boolean start)
	{
		int ret = ImiErrorCode.IMI_INVALID_OPERATION.toNative();
		int mode;
		
		if(isFlagOn(streamFlags, ImiStreamType.IR) && m_Streams.get(ImiStreamType.IR).isOpened())
		{
			mode = 3;
		}
		else
		{
			mode = 0;
		}
		
		if(isFlagOn(streamFlags, ImiStreamType.DEPTH) && m_Streams.get(ImiStreamType.DEPTH).isOpened())
		{
			mode = 1;
		}
		
		if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR) && m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())
		{
			mode = 4;
		}
		
		if(isFlagOn(streamFlags, ImiStreamType.FLOOD_IR) && m_Streams.get(ImiStreamType.FLOOD_IR).isOpened())
		{
			mode = 5;
		}
		
		if(mode > 0)
		{
			// raw command packet sent through the generic property interface
			ByteBuffer buffer = ByteBuffer.allocateDirect(10);
			buffer.order(ByteOrder.nativeOrder());
			buffer.put((byte) 1);
			buffer.put((byte) 0);
			buffer.put((byte) 50);
			buffer.put((byte) 2);
			buffer.put((byte) 0);
			buffer.put((byte) 4);
			buffer.put((byte) mode);
			buffer.put((byte) (start ? 5 : 4));
			buffer.put((byte) -1);
			buffer.put((byte) -1);
			// The packet reaches imiSetDevProperty unchanged through setProperty's 4095 case.
			ret = setProperty(4095, buffer);
			
			// When COLOR is flagged and open as well, the camera start/stop result replaces the
			// device result.
			if(isFlagOn(streamFlags, ImiStreamType.COLOR) && m_Streams.get(ImiStreamType.COLOR).isOpened())
			{
				return NativeMethods.nativeStartOrStopCameraStream(m_cameraHandle, start);
			}
			
			return ret;
		}
		
		return ret;
	}

    /**
     * Same validation and start sequence as startStream with two differences: an out-of-range flag
     * set records the open-phase status while an open runs, and the group queues are not cleared.
     * It records no status for starts made while opening or closing.
     */
    private int initStream(int stream_flags) {
        if ((stream_flags < MIN_STREAM_FLAGS) || stream_flags > MAX_STREAM_FLAGS) {
            if (b_DeviceOpenning) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_open_streamFlags_invalid, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            } else {
                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_streamFlags_invalid, ImiErrorCode.IMI_INVALID_PARAM.toNative());

            }
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }
        if (!b_DeviceOpened && !(bSupportUVC && b_CameraOpened)) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_device_not_opened, ImiErrorCode.IMI_NOT_OPEN.toNative());
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        if (isStreamOn(stream_flags)) {
            ImiLog.w("streams was already started");
            return ImiErrorCode.IMI_OK.toNative();
        }
        // A null wrapper, as on the file/network path, goes to the else branch and gets the
        // IMI_A200 depth/IR rules.
        if (null != m_CurDeviceWrapper && ImiUsbPermissionHelper.ImiDeviceType.IMI_A200 != m_CurDeviceWrapper.getDeviceType()) {
            if ((m_Streams.get(ImiStreamType.COLOR).isOpened() && isFlagOn(stream_flags, ImiStreamType.IR)) ||
                    m_Streams.get(ImiStreamType.IR).isOpened() && isFlagOn(stream_flags, ImiStreamType.COLOR)) {
                // color and IR together are not rejected here
            }
        } else {
            if (m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(stream_flags, ImiStreamType.IR) ||
                    m_Streams.get(ImiStreamType.IR).isOpened() && isFlagOn(stream_flags, ImiStreamType.DEPTH)) {

                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                ImiLog.w("this Device is not support Depth and IR together");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }
            if (m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(stream_flags, ImiStreamType.FLOOD_IR) ||
                    m_Streams.get(ImiStreamType.FLOOD_IR).isOpened() && isFlagOn(stream_flags, ImiStreamType.DEPTH)) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                ImiLog.w("this Device is not support Depth and FLOOD_IR together");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }
        }

        // Drivers other than USB can't start IR or DEPTH_IR.
        if (null != m_driverInfo && m_driverInfo.getDriverType() != ImiDriverType.IMI_DRIVER_USB && (isFlagOn(stream_flags, ImiStreamType.IR) || isFlagOn(stream_flags, ImiStreamType.DEPTH_IR))) {
            ImiLog.w("this Device is not support IR/Depth_IR");
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }
        if (isStreamFlagsInvalid(stream_flags)) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_5_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
            ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }
        // a depth-based stream cannot start while another depth-based stream is open
        if ((isFlagOn(stream_flags, ImiStreamType.DEPTH) &&
                (m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
                        m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                        m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
                        m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())) ||
                (isFlagOn(stream_flags, ImiStreamType.DEPTH_SKELETON) &&
                        (m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
                                m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())) ||
                (isFlagOn(stream_flags, ImiStreamType.USER_INDEX_SKELETON) &&
                        (m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())) ||
                (isFlagOn(stream_flags, ImiStreamType.SKELETON) &&
                        (m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())) ||
                (isFlagOn(stream_flags, ImiStreamType.DEPTH_IR) &&
                        (m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.SKELETON).isOpened()))
        ) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_5_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
            ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }
        int ret = -1;
        // Mixed start: UVC plus COLOR plus at least one device stream runs on one pool runnable
        // and is waited for; every other request opens streams one by one on this thread.
        if (bSupportUVC && (isFlagOn(stream_flags, ImiStreamType.DEPTH) || isFlagOn(stream_flags, ImiStreamType.DEPTH_SKELETON) ||
                isFlagOn(stream_flags, ImiStreamType.USER_INDEX_SKELETON) || isFlagOn(stream_flags, ImiStreamType.SKELETON)
                || isFlagOn(stream_flags, ImiStreamType.IR) || isFlagOn(stream_flags, ImiStreamType.DEPTH_IR) || isFlagOn(stream_flags, ImiStreamType.FLOOD_IR)) && isFlagOn(stream_flags, ImiStreamType.COLOR)) {
            if (b_StreamStarting) {
                ImiLog.w("Stream is starting !");

                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }
            if (!b_DeviceOpened || !b_CameraOpened) {
                return ImiErrorCode.IMI_NOT_OPEN.toNative();
            }
            b_StreamStarting = true;
            m_startStreamLatch = new CountDownLatch(2);
            m_multiFrameThreadPool.execute(new StartMixCameraDeviceStreamThread(this, stream_flags));

            try {
                m_startStreamLatch.await(20, TimeUnit.SECONDS);
                if (isStreamOn(stream_flags)) {//open stream ok
                    ret = 0;
                    // A200 with color and a depth-type stream: sync the frames
                    if (null != m_CurDeviceWrapper &&
                            ImiUsbPermissionHelper.ImiDeviceType.IMI_A200 == m_CurDeviceWrapper.getDeviceType() &&
                            (isFlagOn(stream_flags, ImiStreamType.DEPTH) || isFlagOn(stream_flags, ImiStreamType.DEPTH_SKELETON) ||
                                    isFlagOn(stream_flags, ImiStreamType.USER_INDEX_SKELETON) || isFlagOn(stream_flags, ImiStreamType.SKELETON)
                                    || isFlagOn(stream_flags, ImiStreamType.IR) || isFlagOn(stream_flags, ImiStreamType.DEPTH_IR) || isFlagOn(stream_flags, ImiStreamType.FLOOD_IR)) && isFlagOn(stream_flags, ImiStreamType.COLOR)) {
                        if (isFlagOn(stream_flags, ImiStreamType.DEPTH_IR) && m_DeviceAttribute.isPortraitDevice()) {
                            ImiLog.d("portrait  deivce open depth_ir stream no need set sync");
                        } else {
                            syncFrames(true);
                        }

                    }


                }
            } catch (InterruptedException e) {
                ImiLog.e("startStream:InterruptedException catch Exception = " + e.getMessage());
            }
            b_StreamStarting = false;
        } else {
            if (isFlagOn(stream_flags, ImiStreamType.IR)) {
                ret = m_Streams.get(ImiStreamType.IR).open();
                if (0 != ret) {
                    return ret;
                }
            }
            if (isFlagOn(stream_flags, ImiStreamType.DEPTH)) {
                ret = m_Streams.get(ImiStreamType.DEPTH).open();
                if (0 != ret) {
                    return ret;
                }
            }
            if (isFlagOn(stream_flags, ImiStreamType.COLOR)) {
                ret = m_Streams.get(ImiStreamType.COLOR).open();
                if (0 != ret) {
                    return ret;
                }
            }
            if (isFlagOn(stream_flags, ImiStreamType.DEPTH_SKELETON)) {
                ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
                if (0 != ret) {
                    return ret;
                }
            }
            if (isFlagOn(stream_flags, ImiStreamType.USER_INDEX_SKELETON)) {
                ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
                if (0 != ret) {
                    return ret;
                }
            }
            if (isFlagOn(stream_flags, ImiStreamType.SKELETON)) {
                ret = m_Streams.get(ImiStreamType.SKELETON).open();
                if (0 != ret) {
                    return ret;
                }
            }
            if (isFlagOn(stream_flags, ImiStreamType.DEPTH_IR)) {
                ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
                if (0 != ret) {
                    return ret;
                }
            }
            if (isFlagOn(stream_flags, ImiStreamType.FLOOD_IR)) {
                ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
                if (0 != ret) {
                    return ret;
                }
            }
            if (!b_DeviceOpenning) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
            }
        }
        return ret;
    }

    /**
     * Validates the flags against the range, the open state, the device type, the driver type and
     * the streams already running, then starts them. Requests already running return IMI_OK at
     * once. A UVC request mixing COLOR with device streams runs on the pool and is judged by
     * isStreamOn after at most 20 s; any other opens streams here, stopping at the first failure
     * and leaving earlier ones open.
     */
    public int startStream(int stream_flags) {
        int ret = -1;
        if ((stream_flags < MIN_STREAM_FLAGS) || stream_flags > MAX_STREAM_FLAGS) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_streamFlags_invalid, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }
        // During an open or close only a status is recorded; the start still goes ahead.
        if (b_DeviceOpenning || b_DeviceClosing) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_streamFlags_invalid, ImiErrorCode.IMI_INVALID_OPERATION.toNative());
        }
        // Either the device side or a UVC camera being open is enough to get past this check.
        if (!b_DeviceOpened && !(bSupportUVC && b_CameraOpened)) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_device_not_opened, ImiErrorCode.IMI_NOT_OPEN.toNative());
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        // Also catches flags 0, which isStreamOn reports as on.
        if (isStreamOn(stream_flags)) {
            ImiLog.w("streams was already started");
            return ImiErrorCode.IMI_OK.toNative();
        }
        // A null wrapper, as on the file/network path, skips this branch and gets the IMI_A200
        // rules below.
        if (null != m_CurDeviceWrapper && ImiUsbPermissionHelper.ImiDeviceType.IMI_A200 != m_CurDeviceWrapper.getDeviceType()) {
            if ((m_Streams.get(ImiStreamType.COLOR).isOpened() && isFlagOn(stream_flags, ImiStreamType.IR)) ||
                    m_Streams.get(ImiStreamType.IR).isOpened() && isFlagOn(stream_flags, ImiStreamType.COLOR)) {
                // color and IR together are not rejected here
            }
        } else {
            // Conflicts are judged against streams already running too: with DEPTH running, a
            // later request for IR fails here.
            if (m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(stream_flags, ImiStreamType.IR) ||
                    m_Streams.get(ImiStreamType.IR).isOpened() && isFlagOn(stream_flags, ImiStreamType.DEPTH)) {

                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                ImiLog.w("this Device is not support Depth and IR together");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }
            if (m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(stream_flags, ImiStreamType.FLOOD_IR) ||
                    m_Streams.get(ImiStreamType.FLOOD_IR).isOpened() && isFlagOn(stream_flags, ImiStreamType.DEPTH)) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                ImiLog.w("this Device is not support Depth and FLOOD_IR together");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }
        }

        if (null != m_driverInfo && m_driverInfo.getDriverType() != ImiDriverType.IMI_DRIVER_USB && (isFlagOn(stream_flags, ImiStreamType.IR) || isFlagOn(stream_flags, ImiStreamType.DEPTH_IR))) {
            ImiLog.w("this Device is not support IR/Depth_IR");
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }
        if (isStreamFlagsInvalid(stream_flags)) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_5_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
            ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }
        // a depth-based stream cannot start while another depth-based stream is open
        if ((isFlagOn(stream_flags, ImiStreamType.DEPTH) &&
                (m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
                        m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                        m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
                        m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())) ||
                (isFlagOn(stream_flags, ImiStreamType.DEPTH_SKELETON) &&
                        (m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
                                m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())) ||
                (isFlagOn(stream_flags, ImiStreamType.USER_INDEX_SKELETON) &&
                        (m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())) ||
                (isFlagOn(stream_flags, ImiStreamType.SKELETON) &&
                        (m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())) ||
                (isFlagOn(stream_flags, ImiStreamType.DEPTH_IR) &&
                        (m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.SKELETON).isOpened()))
        ) {
            // For example, DEPTH_IR requested while SKELETON runs ends here.
            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_5_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
            ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }
        clearGroupBuffers();
        // Mixed case, for example COLOR|DEPTH on a UVC device.
        if (bSupportUVC && (isFlagOn(stream_flags, ImiStreamType.DEPTH) || isFlagOn(stream_flags, ImiStreamType.DEPTH_SKELETON) ||
                isFlagOn(stream_flags, ImiStreamType.USER_INDEX_SKELETON) || isFlagOn(stream_flags, ImiStreamType.SKELETON)
                || isFlagOn(stream_flags, ImiStreamType.IR) || isFlagOn(stream_flags, ImiStreamType.DEPTH_IR) || isFlagOn(stream_flags, ImiStreamType.FLOOD_IR)) && isFlagOn(stream_flags, ImiStreamType.COLOR)) {
            if (b_StreamStarting) {
                ImiLog.w("Stream is starting !");

                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }
            // The mixed path needs both halves open, a stricter test than the one at the top.
            if (!b_DeviceOpened || !b_CameraOpened) {
                return ImiErrorCode.IMI_NOT_OPEN.toNative();
            }
            b_StreamStarting = true;
            // The single runnable counts this latch down twice, once for each side.
            m_startStreamLatch = new CountDownLatch(2);
            m_multiFrameThreadPool.execute(new StartMixCameraDeviceStreamThread(this, stream_flags));

            try {
                // A timeout returns false and is ignored; isStreamOn decides, and ret stays -1
                // when any requested stream is missing.
                m_startStreamLatch.await(20, TimeUnit.SECONDS);
                if (isStreamOn(stream_flags)) {//open stream ok
                    ret = 0;
                    // A200 with color and a depth-type stream: sync the frames
                    if (null != m_CurDeviceWrapper &&
                            ImiUsbPermissionHelper.ImiDeviceType.IMI_A200 == m_CurDeviceWrapper.getDeviceType() &&
                            (isFlagOn(stream_flags, ImiStreamType.DEPTH) || isFlagOn(stream_flags, ImiStreamType.DEPTH_SKELETON) ||
                                    isFlagOn(stream_flags, ImiStreamType.USER_INDEX_SKELETON) || isFlagOn(stream_flags, ImiStreamType.SKELETON)
                                    || isFlagOn(stream_flags, ImiStreamType.IR) || isFlagOn(stream_flags, ImiStreamType.DEPTH_IR) || isFlagOn(stream_flags, ImiStreamType.FLOOD_IR)) && isFlagOn(stream_flags, ImiStreamType.COLOR)) {
                        // Portrait devices starting DEPTH_IR skip the sync; m_DeviceAttribute is
                        // set during open, before any start.
                        if (isFlagOn(stream_flags, ImiStreamType.DEPTH_IR) && m_DeviceAttribute.isPortraitDevice()) {
                            ImiLog.d("portrait  deivce open depth_ir stream no need set sync");
                        } else {
                            // syncFrames' result is not returned; a failure shows only in
                            // m_Status.
                            syncFrames(true);
                        }

                    }


                }
            } catch (InterruptedException e) {
                ImiLog.e("startStream:InterruptedException catch Exception = " + e.getMessage());
            }
            b_StreamStarting = false;
        } else {
            // Sequential order: IR, DEPTH, COLOR, DEPTH_SKELETON, USER_INDEX_SKELETON, SKELETON,
            // DEPTH_IR, FLOOD_IR. With DEPTH|COLOR and a color failure, DEPTH stays open and the
            // color code is returned.
            if (isFlagOn(stream_flags, ImiStreamType.IR)) {
                ret = m_Streams.get(ImiStreamType.IR).open();
                if (0 != ret) {
                    return ret;
                }
            }
            if (isFlagOn(stream_flags, ImiStreamType.DEPTH)) {
                ret = m_Streams.get(ImiStreamType.DEPTH).open();
                if (0 != ret) {
                    return ret;
                }
            }
            if (isFlagOn(stream_flags, ImiStreamType.COLOR)) {
                ret = m_Streams.get(ImiStreamType.COLOR).open();
                if (0 != ret) {
                    return ret;
                }
            }
            if (isFlagOn(stream_flags, ImiStreamType.DEPTH_SKELETON)) {
                ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
                if (0 != ret) {
                    return ret;
                }
            }
            if (isFlagOn(stream_flags, ImiStreamType.USER_INDEX_SKELETON)) {
                ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
                if (0 != ret) {
                    return ret;
                }
            }
            if (isFlagOn(stream_flags, ImiStreamType.SKELETON)) {
                ret = m_Streams.get(ImiStreamType.SKELETON).open();
                if (0 != ret) {
                    return ret;
                }
            }
            if (isFlagOn(stream_flags, ImiStreamType.DEPTH_IR)) {
                ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
                if (0 != ret) {
                    return ret;
                }
            }
            if (isFlagOn(stream_flags, ImiStreamType.FLOOD_IR)) {
                ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
                if (0 != ret) {
                    return ret;
                }
            }
            // Outside an open, a fully successful start clears m_Status; during an open the open
            // flow sets it when it reports.
            if (!b_DeviceOpenning) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
            }
        }
        // On the mixed path this is -1 unless every requested stream came up.
        return ret;
    }

    /**
     * 关闭指定的数据流
     * @return 0 success，否则为错误码
     */
    public int stopStream(int streams) {
        // Range check first; unlike startStream, a bad range records no status.
        if (streams < MIN_STREAM_FLAGS || streams > MAX_STREAM_FLAGS) {
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }

        // Refused during an open; close() has its own check for that.
        if (b_DeviceOpenning) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_is_opening, ImiErrorCode.IMI_INVALID_OPERATION.toNative());
            return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
        }

        if (!b_DeviceOpened && (!bSupportUVC || !b_CameraOpened)) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }

        // True for flags 0, and for flags naming only streams that are already stopped.
        if (isStreamOff(streams)) {
            ImiLog.w("streams was already stoped");
            return ImiErrorCode.IMI_OK.toNative();
        }

        int result = -1;

        // Any stop that gets past the checks turns group frames off; they have to be enabled again
        // after streams restart.
        setEnableGroup(false);
        // UVC 彩色流与深度类流同时关闭时，分两个线程并行关闭
        if (bSupportUVC
                && (isFlagOn(streams, ImiStreamType.DEPTH)
                || isFlagOn(streams, ImiStreamType.DEPTH_SKELETON)
                || isFlagOn(streams, ImiStreamType.USER_INDEX_SKELETON)
                || isFlagOn(streams, ImiStreamType.SKELETON)
                || isFlagOn(streams, ImiStreamType.IR)
                || isFlagOn(streams, ImiStreamType.DEPTH_IR)
                || isFlagOn(streams, ImiStreamType.FLOOD_IR))
                && isFlagOn(streams, ImiStreamType.COLOR)) {
            // Refused while another mixed stop is waiting on its latch.
            if (b_StreamStopping) {
                ImiLog.w("Stream is stopping !");
                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }
            if (!b_DeviceOpened || !b_CameraOpened) {
                return ImiErrorCode.IMI_NOT_OPEN.toNative();
            }

            b_StreamStopping = true;
            m_stopStreamLatch = new CountDownLatch(2);
            // On IMI_A200, sync is turned off before the streams stop, unless a portrait device is
            // stopping DEPTH_IR.
            if (m_CurDeviceWrapper != null
                    && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) {
                if (m_Streams.get(ImiStreamType.COLOR).isOpened()) {
                    if (!isFlagOn(streams, ImiStreamType.DEPTH_IR) || !m_DeviceAttribute.isPortraitDevice()) {
                        syncFrames(false);
                    } else {
                        ImiLog.d("portrait  deivce close depth_ir stream no need set sync");
                    }
                }
            }

            // Camera and device streams stop in parallel on the pool, each counting the two-count
            // latch down once.
            m_multiFrameThreadPool.execute(new StopCameraStreamThread(this));

            m_multiFrameThreadPool.execute(new StopDeviceStreamThread(this, streams));

            try {
                // Succeeds only when every flagged stream is closed within 20 s; otherwise -1.
                m_stopStreamLatch.await(20, TimeUnit.SECONDS);
                if (isStreamOff(streams)) {
                    result = 0;
                }
            } catch (InterruptedException e) {
                ImiLog.e("stopStream:InterruptedException catch Exception = "
                        + e.getMessage());
            }

            b_StreamStopping = false;
            return result;
        }

        // Sequential stop: every flagged stream is closed and only the last close's code is
        // returned; streams already closed give IMI_OK.
        if (isFlagOn(streams, ImiStreamType.DEPTH)) {
            result = m_Streams.get(ImiStreamType.DEPTH).close();
        }
        if (isFlagOn(streams, ImiStreamType.IR)) {
            result = m_Streams.get(ImiStreamType.IR).close();
        }
        if (isFlagOn(streams, ImiStreamType.COLOR)) {
            result = m_Streams.get(ImiStreamType.COLOR).close();
        }
        if (isFlagOn(streams, ImiStreamType.DEPTH_SKELETON)) {
            result = m_Streams.get(ImiStreamType.DEPTH_SKELETON).close();
        }
        if (isFlagOn(streams, ImiStreamType.USER_INDEX_SKELETON)) {
            result = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).close();
        }
        if (isFlagOn(streams, ImiStreamType.SKELETON)) {
            result = m_Streams.get(ImiStreamType.SKELETON).close();
        }
        if (isFlagOn(streams, ImiStreamType.DEPTH_IR)) {
            result = m_Streams.get(ImiStreamType.DEPTH_IR).close();
        }
        if (isFlagOn(streams, ImiStreamType.FLOOD_IR)) {
            result = m_Streams.get(ImiStreamType.FLOOD_IR).close();
        }
        return result;
    }

    /**
     * Returns a group's data buffers to the pools so GetFramesTask refills them instead of
     * allocating; frames or data that are null add nothing.
     */
    private void pushbackFreeBuffer(ImiGroupFrames groupframes) {
        if (groupframes.colorFrame != null && groupframes.colorFrame.getData() != null ) {
            synchronized (colorDataQueueFree) {
                colorDataQueueFree.offer(groupframes.colorFrame.getData());
            }
        }
        if (groupframes.depthIrFrame != null && groupframes.depthIrFrame.getData() != null) {
            synchronized (depthirDataQueueFree) {
                depthirDataQueueFree.offer(groupframes.depthIrFrame.getData());
            }
        }
    }

    /**
     * Takes the next group from the front queue, waiting up to timeout ms when it is empty. Every
     * call returns the same groupFrames object, and the buffers it held since the previous call go
     * back to the pools, so one result must be finished with before the next call.
     */
    public ImiGroupFrames readNextGroupFrames(int timeout) throws InterruptedException {
        if (!bGroupFrame) {
            ImiLog.w("group frame is not enabled!");
            return null;
        }
        ImiGroupFrames lastFrame = null;
        synchronized (groupFramesQueueFront) {
            lastFrame = groupFramesQueueFront.poll();
            if (lastFrame == null) {
                // Object.wait(0) waits until notified, so a timeout of 0 blocks until
                // GetFramesTask offers a group; a wakeup that still finds the queue empty returns
                // null.
                groupFramesQueueFront.wait(timeout);
                lastFrame = groupFramesQueueFront.poll();
            }
        }
        if (lastFrame != null) {
            groupFrames.frameType = lastFrame.frameType;

            // 归还上一次返回给用户的数据缓冲
            pushbackFreeBuffer(groupFrames);
            groupFrames.colorFrame = lastFrame.colorFrame;
            groupFrames.depthIrFrame = lastFrame.depthIrFrame;
            return groupFrames;
        }
        return null;
    }

    /**
     *  从各个数据流（每种一路）中读取下一个数据帧，读取超时等待
     * @param streamType 参见ImiStreamType定义
     * @param timeout 读取超时等待  单位：毫秒
     * @return 下一个帧对象/null;
     */
    public ImiFrame readNextFrame(ImiStreamType streamType, int timeout) {
        // Device-side types get null after a 10 ms sleep while the device side is closed, so a
        // polling loop doesn't spin.
        if (!b_DeviceOpened && (streamType == ImiStreamType.DEPTH
                || streamType == ImiStreamType.IR
                || streamType == ImiStreamType.DEPTH_SKELETON
                || streamType == ImiStreamType.USER_INDEX_SKELETON
                || streamType == ImiStreamType.SKELETON
                || streamType == ImiStreamType.DEPTH_IR
                || streamType == ImiStreamType.FLOOD_IR)) {
            SystemClock.sleep(10);
            return null;
        }
        // COLOR depends on the camera with UVC and on the device side without; a device without
        // color always gets null. A UVC device whose camera failed to open returns null for COLOR
        // while DEPTH still reads.
        if (streamType == ImiStreamType.COLOR) {
            if ((bSupportUVC && !b_CameraOpened) || (!bSupportUVC && !b_DeviceOpened)
                    || !bSupportColorStream) {
                SystemClock.sleep(10);
                return null;
            }
        }
        // m_Streams is null after destroyImp.
        if (m_Streams == null || m_Streams.get(streamType) == null) {
            SystemClock.sleep(10);
            return null;
        }
        // null on timeout or on a failed native read.
        return m_Streams.get(streamType).readNextFrame(timeout);

    }

    /**
     *
     * 读取多帧信息
     */
    public ImiMultiFrames readNextMultiFrames(int timeout) {
        // Reads the latest frame of each open COLOR, DEPTH, DEPTH_IR and FLOOD_IR stream in
        // parallel on the pool into the shared m_multiFrames; IR and skeleton streams are not read
        // here. Freshness is judged by the color frame when color is open, otherwise by any depth
        // or IR frame, and without that update the result is null.
        if (!b_DeviceOpened && !b_CameraOpened) {
            SystemClock.sleep(10);
            return null;
        }
        if (m_Streams == null) {
            SystemClock.sleep(10);
            return null;
        }

        // 0: 以彩色帧是否更新为准；1: 以深度/红外帧是否更新为准
        int waitStreamCount = 0;
        int count = 0;
        ImiStream colorstream = m_Streams.get(ImiStreamType.COLOR);
        ImiStream depthStream = m_Streams.get(ImiStreamType.DEPTH);
        ImiStream depthirStream = m_Streams.get(ImiStreamType.DEPTH_IR);
        ImiStream floodirStream = m_Streams.get(ImiStreamType.FLOOD_IR);
        // The latch count equals the number of runnables submitted below, one per open stream.
        if (b_CameraOpened && colorstream != null && colorstream.isOpened()) {
            count++;
        }
        if (b_DeviceOpened && depthStream != null && depthStream.isOpened()) {
           count++;
        }
        if (b_DeviceOpened && depthirStream != null && depthirStream.isOpened()) {
            count++;
        }
        if (b_DeviceOpened && floodirStream != null && floodirStream.isOpened()) {
            count++;
        }
        if (count == 0) {
            SystemClock.sleep(10);
            return null;
        }
        m_multiLatch = new CountDownLatch(count);

        m_readMutilFrameTimeOut = timeout;
        m_multiUpdateColor = false;
        m_multiUpdateDepthorIR = false;
        // Device-side reads wait the full timeout unless a color read runs, in which case they
        // wait 1 ms. For timeout 33 with color and depth open: color waits up to 33 ms, depth 1
        // ms, and the latch up to 66 ms.
        m_readMutilFrameOtherTimeOut = timeout;
        //彩色流处理
        if (b_CameraOpened && colorstream != null && colorstream.isOpened()) {
            m_readMutilFrameOtherTimeOut = 1;
            m_multiFrameThreadPool.execute(new ColorFrameThread());
        } else {
            // Without color, freshness is judged by the depth/IR flag.
            waitStreamCount = 1;
        }
        //深度流处理
        if (b_DeviceOpened && depthStream != null && depthStream.isOpened()) {
            m_multiFrameThreadPool.execute(new DepthFrameThread());
        }
        //IR流处理
        if (b_DeviceOpened && depthirStream != null && depthirStream.isOpened()) {
            m_multiFrameThreadPool.execute(new DepthIRFrameThread());
        }
        if (b_DeviceOpened && floodirStream != null && floodirStream.isOpened()) {
            m_multiFrameThreadPool.execute(new FloodIRFrameThread());
        }
        try {
            // Waits at most twice the timeout; an interruption or timeout is swallowed and the
            // freshness flags decide.
            m_multiLatch.await(timeout * 2, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        }
        // Returns null when the deciding stream produced nothing, even if the others did.
        if (waitStreamCount == 0) {
            if (!m_multiUpdateColor) {
                return null;
            }
        } else {
            if (!m_multiUpdateDepthorIR) {
                return null;
            }
        }
        return m_multiFrames;
    }

    /**
     * 0 rather than -1 while the device side is closed.
     */
    public long getDeviceHandle() {
        if (!b_DeviceOpened) {
            return 0;
        }
        return m_deviceHandle;
    }

    /**
     * 0 for a closed device side and for the UVC color stream, which has no device stream handle.
     */
    public long getStreamHandle(ImiStreamType streamType) {
        if (!b_DeviceOpened) {
            return 0;
        }
        if (streamType == ImiStreamType.COLOR && bSupportUVC) {
            return 0;
        }
        return m_Streams.get(streamType).getHandle();
    }

    public int setImageRegistration(boolean enable) {
        if (!b_DeviceOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        return NativeMethods.checkReturnStatus(NativeMethods.imiSetImageRegistration(m_deviceHandle, enable));
    }

    public int setIRFaceAEEnable(boolean enable) {
        if (!b_DeviceOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        return NativeMethods.checkReturnStatus(NativeMethods.imiSetIRFaceAEEnable(m_deviceHandle, enable));
    }

    public int setOutput8BitIrData(boolean enable) {
        if (!b_DeviceOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        return NativeMethods.checkReturnStatus(NativeMethods.imiSetOutput8BitIrData(m_deviceHandle, enable));
    }

    /**
     * Applies the angle to the device, then to the camera only if the device call succeeded. With
     * the device side closed the result stays IMI_FAILURE, even when a UVC camera is open.
     */
    public int setRotationAngle(ImiRotationAngle angle) {
        int result = ImiErrorCode.IMI_FAILURE.toNative();
        if (b_DeviceOpened) {
            result = NativeMethods.checkReturnStatus(
                    NativeMethods.imiSetRotationAngle(m_deviceHandle, angle.toNative()));
        }
        if (result != ImiErrorCode.IMI_OK.toNative()) {
            return result;
        }
        if (b_CameraOpened) {
            result = NativeMethods.checkReturnStatus(
                    NativeMethods.nativeSetRotationAngle(m_cameraHandle, angle.toNative()));
        }
        return result;
    }

    public int setRGB2Gray(boolean enable) {
        if (!b_CameraOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        return NativeMethods.checkReturnStatus(NativeMethods.nativeSetRGB2Gray(m_cameraHandle, enable));
    }

    /**
     * false also when the device side is closed, so false alone doesn't tell the two apart.
     */
    public boolean isRegistrationEnable() {
        if (!b_DeviceOpened) {
            return false;
        }
        return NativeMethods.imiIsImageRegistrationEnable(m_deviceHandle);
    }

    /**
     * Only 0..255 is accepted, so 300 returns IMI_INVALID_PARAM; the value is written as a
     * two-byte short in native order.
     */
    public int setIRDist(short mode) {
        if (!b_DeviceOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        if (mode < 0 || mode > 255) {
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(2);
        buffer.order(ByteOrder.nativeOrder());
        // The short view shares the direct buffer's memory, so the parent buffer carries the value
        // to the native call.
        buffer.asShortBuffer().put(mode);
        // 7: IR 距离属性
        return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, 7, buffer));
    }

    /**
     * -1 both when the device side is closed and when the native read fails.
     */
    public short getIRDist() {
        if (!b_DeviceOpened) {
            return -1;
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(2);
        buffer.order(ByteOrder.nativeOrder());
        int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, 7, buffer);
        if (ret == 0) {
            buffer.order(ByteOrder.nativeOrder());
            ShortBuffer sbuffer = buffer.asShortBuffer();
            sbuffer.position(0);
            ret = sbuffer.get(0);
            return (short) ret;
        }
        return -1;
    }

    /**
     * Applies one timeout to two properties, 4129 on the device and 783 on the camera, and returns
     * -1 if either fails. 783 needs UVC, so a device without a UVC camera always gets -1 even when
     * 4129 succeeds. The int is boxed to Integer, which both cases require.
     */
    public int setDataOutPutTimeOut(int timeout) {
        int iRet = 0;
        int ret1 = setProperty(4129, timeout);
        int ret2 = setProperty(783, timeout);
        ImiLog.d("ret1 = " + ret1 + " ret2 " + ret2);
        if (ret1 != 0 || ret2 != 0) {
            iRet = -1;
        }
        return iRet;
    }

/**
 * @return 0 on success, otherwise an error code
 */
public int setProperty(int propertyID,Object objPropertyValue)
{
	// Either the device side or a UVC camera must be open. Each case checks the boxed type
	// exactly: a Short property given 5 receives an Integer and fails with IMI_INVALID_PARAM, so
	// (short) 5 is needed.
	if(!b_DeviceOpened && !(b_CameraOpened && bSupportUVC))
	{
		return ImiErrorCode.IMI_NOT_OPEN.toNative();
	}
	
	// The ID picks the buffer layout and whether the device or the camera handle receives it;
	// unknown IDs end in IMI_NOT_SUPPORTED.
	switch (propertyID)
	{
	    // write boolean property as one byte
	    case 3:
	    case 6:
	    case 9:
	    case 51:
	    case 52:
	    case 55:
	    case 65:
	    case 87:
	    case 112:
	    case 113:
	    case 128:
	    case 144:
	    case 153:
	    case 258:
	    case 261:
	    case 266:
	    case 1513:
	    case 4165:
	    {
	        if (objPropertyValue instanceof Boolean == false) {
	            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
	        }

	        ByteBuffer buffer = ByteBuffer.allocateDirect(1);
	        buffer.order(ByteOrder.nativeOrder());
	        // true is written as 1 and false as 0.
	        buffer.put(((Boolean)objPropertyValue) ? (byte)1 : (byte)0);
	        return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle,propertyID,buffer));
	    }

	    // write property by int
	    case 257:
	    case 4129:
	    {
	        if (objPropertyValue instanceof Integer == false) {
	            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
	        }
	        int iVal = (Integer)objPropertyValue;
	        ByteBuffer buffer = ByteBuffer.allocateDirect(4);
	        buffer.order(ByteOrder.nativeOrder());
	        // asIntBuffer takes the byte order the parent has when the view is made, so the order
	        // set just before applies.
	        buffer.asIntBuffer().put(iVal);
	        return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle,propertyID,buffer));
	    }

	    // write property by byte
	    case 83:
	    case 84:
	    case 85:
	    case 520:
	    case 521:
	    case 522:
	    {
	        if (objPropertyValue instanceof Byte == false) {
	            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
	        }

	        ByteBuffer buffer = ByteBuffer.allocateDirect(1);
	        buffer.order(ByteOrder.nativeOrder());
	        buffer.put((Byte)objPropertyValue);
	        return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle,propertyID,buffer));
	    }

	    // Extrinsic：
	    case 262:
	    {
	        if (objPropertyValue instanceof ImiRtIntrinsic ==false) {
	            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
	        }

			ImiRtIntrinsic imiRtIntrinsic = (ImiRtIntrinsic)objPropertyValue;
			// 48 bytes: nine rotation floats followed by three translation floats.
			ByteBuffer buffer = ByteBuffer.allocateDirect(48);
			buffer.order(ByteOrder.nativeOrder());

			FloatBuffer buffer48 = buffer.asFloatBuffer();
			buffer48.position(0);

			buffer48.put(imiRtIntrinsic.getRotateParam1());
			buffer48.put(imiRtIntrinsic.getRotateParam2());
			buffer48.put(imiRtIntrinsic.getRotateParam3());
			buffer48.put(imiRtIntrinsic.getRotateParam4());
			buffer48.put(imiRtIntrinsic.getRotateParam5());
			buffer48.put(imiRtIntrinsic.getRotateParam6());
			buffer48.put(imiRtIntrinsic.getRotateParam7());
			buffer48.put(imiRtIntrinsic.getRotateParam8());
			buffer48.put(imiRtIntrinsic.getRotateParam9());

			buffer48.put(imiRtIntrinsic.getTransParam1());
			buffer48.put(imiRtIntrinsic.getTransParam2());
			buffer48.put(imiRtIntrinsic.getTransParam3());

			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle,propertyID,buffer));
	    }

	    // IR rectangle:
	    case 263:
	    {
	        if (objPropertyValue instanceof ImiIRRect == false) {
	            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
	        }

	        ImiIRRect rect = (ImiIRRect) objPropertyValue;
	        // 16 bytes: x, y, width and height as four ints.
	        ByteBuffer buffer = ByteBuffer.allocateDirect(16);
	        buffer.order(ByteOrder.nativeOrder());

	        IntBuffer buffer16 = buffer.asIntBuffer();
	        buffer16.position(0);

	        buffer16.put(rect.x);
	        buffer16.put(rect.y);
	        buffer16.put(rect.width);
	        buffer16.put(rect.height);
	        return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle,propertyID,buffer));
	    }

	    // Intrinsic:
	    case 29:
	    case 54:
	    case 96:
	    {
	        if (objPropertyValue instanceof ImiCameraIntrinsic == false) {
	            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
	        }

            ImiCameraIntrinsic imiCameraIntrinsic = (ImiCameraIntrinsic) objPropertyValue;
            // 36 bytes: nine floats in the order fx, fy, cx, cy, k1, k2, k3, p1, p2.
            ByteBuffer buffer = ByteBuffer.allocateDirect(36);
            buffer.order(ByteOrder.nativeOrder());

            FloatBuffer buffer36 = buffer.asFloatBuffer();
            buffer36.position(0);

            buffer36.put(imiCameraIntrinsic.getfxParam());
            buffer36.put(imiCameraIntrinsic.getfyParam());
            buffer36.put(imiCameraIntrinsic.getcxParam());
            buffer36.put(imiCameraIntrinsic.getcyParam());
            buffer36.put(imiCameraIntrinsic.getk1Param());
            buffer36.put(imiCameraIntrinsic.getk2Param());
            buffer36.put(imiCameraIntrinsic.getk3Param());
            buffer36.put(imiCameraIntrinsic.getp1Param());
            buffer36.put(imiCameraIntrinsic.getp2Param());
            return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle,propertyID,buffer));
	    }

	    // Mirror:
        case 19:
        {
            if (objPropertyValue instanceof Boolean == false) {
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            // UVC cameras mirror through the camera handle and the color stream follows
            if (bSupportUVC) {
                Boolean bMirror = (Boolean) objPropertyValue;
                // This status is the raw native code, not passed through checkReturnStatus. The
                // color stream's mirror flag changes only when it is 0, so getProperty(19) shows
                // the last successful call.
                int status = NativeMethods.nativeSetCameraMirrorCapability(m_cameraHandle, bMirror);
                if (status == 0) {
                    m_Streams.get(ImiStreamType.COLOR).setMirror(bMirror);
                }
                return status;
            }

            // Without UVC the mirror is a device property, refused when the device has no color
            // stream.
            if (!bSupportColorStream) {
                ImiLog.e("setProperty:this Device is not support Color stream");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }

            ByteBuffer buffer = ByteBuffer.allocateDirect(1);
            buffer.order(ByteOrder.nativeOrder());
            buffer.put(((Boolean)objPropertyValue) ? (byte)1 : (byte)0);
            return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyID, buffer));
        }

        // write inverted boolean property: true is written as 0
        case 4211:
        {
            if (objPropertyValue instanceof Boolean == false) {
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            ByteBuffer buffer = ByteBuffer.allocateDirect(1);
            buffer.order(ByteOrder.nativeOrder());
            buffer.put(((Boolean)objPropertyValue) ? (byte)0 : (byte)1);
            return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyID, buffer));
        }

        // write inverted boolean property to the camera: true is written as 0
        case 4212:
        {
            if (objPropertyValue instanceof Boolean == false) {
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            byte val = ((Boolean)objPropertyValue) ? (byte)0 : (byte)1;
            // Written to the camera under ID 4211, with the same inversion as case 4211.
            return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetByteProperty(m_cameraHandle, 4211, val));
        }

        // pass a raw buffer through
        case 4095:
        {
            if (objPropertyValue instanceof ByteBuffer == false) {
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            // The caller fills the buffer and sets its order; it goes out as given.
            ByteBuffer buffer = (ByteBuffer) objPropertyValue;
            return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyID, buffer));
        }

        // write property by uint8
        case 160:
        {
            // Camera-only; a device without a UVC camera gets IMI_NOT_SUPPORTED.
            if (!bSupportUVC) {
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }

            if (objPropertyValue instanceof Byte == false) {
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            byte val = (Byte) objPropertyValue;
            // Only 0 or 1; the value is cached in m_CameraAEMode after the camera accepts it, and
            // it gates IDs 161 and 162 below.
            if (val < 0 || val > 1) {
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            int status = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetByteProperty(m_cameraHandle, 0, val));
            if (status == 0) {
                m_CameraAEMode = val;
            }
            return status;
        }
	    // write property by int
        case 161: {
            if (!bSupportUVC) {
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }

            if (objPropertyValue instanceof Integer == false) {
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            // Refused while the cached mode is 0; the value goes to camera property 1.
            if (0 == m_CameraAEMode) {
                ImiLog.w("automatic exposure mode does not allow set exposure time");
                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }

            int iVal = (Integer)objPropertyValue;
            return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle, 1, iVal));
        }
	    // write property by int
        case 162:
        {
            if (!bSupportUVC) {
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }

            if (objPropertyValue instanceof Integer == false) {
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            // Refused while the cached mode is 1; the value goes to camera property 2.
            if (1 == m_CameraAEMode) {
                ImiLog.w("manual exposure mode does not allow set backlight compensation");
                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }

            int iVal = (Integer)objPropertyValue;
            return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle, 2, iVal));
        }
        // write camera property by int
        case 768:
        case 769:
        case 770:
        case 771:
        case 772:
        case 773:
        case 774:
        case 775:
        case 776:
        case 777:
        case 778:
        case 779:
        case 780:
        case 781:
        case 782:
        case 783:
        {
            // These IDs go to the camera unchanged with an int value.
            if (!bSupportUVC) {
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }

            if (objPropertyValue instanceof Integer == false) {
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            int value = (Integer)objPropertyValue;
            return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle,propertyID,value));
        }

         // write property by short
        case 256:
        case 512:
        case 513:
        case 514:
        case 515:
        case 516:
        case 517:
        case 518:
        case 519:
        case 523:
        case 524:
        case 525:
        case 526:
        {
            // A Short is required; an Integer fails even when it fits in 16 bits.
            if (objPropertyValue instanceof Short == false) {
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            Short value = (Short)objPropertyValue;
            ByteBuffer buffer = ByteBuffer.allocateDirect(2);
            buffer.order(ByteOrder.nativeOrder());
            buffer.asShortBuffer().put(value);
            return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle,propertyID,buffer));
        }

        // Also covers read-only IDs such as 1 and 264, which only getProperty handles.
        default:
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
	}
}

    /**
     * Reads a property by ID and returns it boxed as Byte, Short, Integer, Boolean, String or a
     * parameter object, depending on the ID, so the caller casts by ID. Returns null when neither
     * side is open, when the native read fails, or for an unknown ID.
     */
    public Object getProperty(int nPropertyID) {
        if((false == this.b_DeviceOpened) && ((false == this.bSupportUVC) || (false == b_CameraOpened))){
            return null;
        }

        switch(nPropertyID)
        {
            // Returned as a raw Byte, not a Boolean.
            case 83:
            case 264:
            {
                ByteBuffer buffer = ByteBuffer.allocateDirect(1);
                buffer.order(ByteOrder.nativeOrder());
                int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, nPropertyID, buffer);
                if(ret == 0)
                {
                    buffer.order(ByteOrder.nativeOrder());
                    buffer.position(0);
                    return buffer.get(0);
                }
                else
                {
                    return null;
                }
            }

            case 256:
            case 259:
            {
                ByteBuffer buffer = ByteBuffer.allocateDirect(2);
                buffer.order(ByteOrder.nativeOrder());
                int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, nPropertyID, buffer);
                if(ret == 0)
                {
                    buffer.order(ByteOrder.nativeOrder());
                    ShortBuffer shortBuffer = buffer.asShortBuffer();
                    shortBuffer.position(0);
                    return shortBuffer.get(0);
                }
                else
                {
                    return null;
                }
            }

            case 1:
            {
                // 65 bytes: a length byte and up to 64 bytes of serial text.
                ByteBuffer buffer = ByteBuffer.allocateDirect(65);
                buffer.order(ByteOrder.nativeOrder());
                int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, nPropertyID, buffer);
                if(ret == 0)
                {
                    buffer.order(ByteOrder.nativeOrder());
                    buffer.position(0);
                    // the first byte holds the length of the serial number that follows it
                    int nLenth = buffer.get(0);
                    buffer.position(1);
                    Charset charset = Charset.forName("UTF-8");
                    final CharBuffer decodedBuffer = charset.decode(buffer);
                    // The decoded text is cut to the length byte; for an 8-byte ASCII serial,
                    // substring(0, 8) keeps exactly it.
                    return new String(decodedBuffer.array()).substring(0,nLenth);
                }
                else
                {
                    return null;
                }
            }

            case 3:
            case 51:
            case 52:
            case 55:
            case 65:
            case 87:
            case 128:
            case 144:
            case 153:
            case 258:
            case 261:
            case 1513:
            case 4165:
            {
                ByteBuffer buffer = ByteBuffer.allocateDirect(1);
                buffer.order(ByteOrder.nativeOrder());
                int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, nPropertyID, buffer);
                if(ret == 0)
                {
                    buffer.order(ByteOrder.nativeOrder());
                    buffer.position(0);
                    // Any non-zero byte reads as true.
                    return buffer.get(0) != 0;
                }
                else
                {
                    return null;
                }
            }
            
            case 520:
            case 521:
            case 522:
            {
                ByteBuffer buffer = ByteBuffer.allocateDirect(1);
                buffer.order(ByteOrder.nativeOrder());
                int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, nPropertyID, buffer);
                if(ret == 0)
                {
                    buffer.order(ByteOrder.nativeOrder());
                    buffer.position(0);
                    
                    return buffer.get(0);
                }
                else
                {
                    return null;
                }
            }

            case 19:
            {
                // With UVC the mirror is the Java-side flag, true until a successful
                // setProperty(19, false).
                if(bSupportUVC){
                    return m_Streams.get(ImiStreamType.COLOR).isMirror();
                } else {
                    if (bSupportColorStream == false) {
                        ImiLog.e("getProperty:this Device is not support Color stream");
                        return null;
                    }
                    ByteBuffer buffer = ByteBuffer.allocateDirect(1);
                    buffer.order(ByteOrder.nativeOrder());
                    int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, nPropertyID, buffer);
                    if(ret == 0)
                    {
                        buffer.order(ByteOrder.nativeOrder());
                        buffer.position(0);
                        return buffer.get(0) != 0;
                    }
                    else
                    {
                        return null;
                    }
                }
            }

            case 54:
            {
                // Same nine-float layout as IDs 29 and 96.
                ByteBuffer buffer = ByteBuffer.allocateDirect(9*4);
                buffer.order(ByteOrder.nativeOrder());
                int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, nPropertyID, buffer);
                if(ret == 0)
                {
                    buffer.order(ByteOrder.nativeOrder());
                    FloatBuffer floatBuffer = buffer.asFloatBuffer();
                    floatBuffer.position(0);

                    return new ImiCameraIntrinsic(floatBuffer.get(0), floatBuffer.get(1), floatBuffer.get(2),
                            floatBuffer.get(3), floatBuffer.get(4), floatBuffer.get(5), floatBuffer.get(6),
                            floatBuffer.get(7), floatBuffer.get(8));
                }
                else
                {
                    return null;
                }
            }

            case 4194:
            {
                // 8 bytes read as four shorts for the temperature object.
                ByteBuffer buffer = ByteBuffer.allocateDirect(8);
                buffer.order(ByteOrder.nativeOrder());
                int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, nPropertyID, buffer);
                if(ret == 0)
                {
                    buffer.order(ByteOrder.nativeOrder());
                    ShortBuffer shortBuffer = buffer.asShortBuffer();
                    shortBuffer.position(0);
                    return new ImiDeviceTemperature(shortBuffer.get(0), shortBuffer.get(1), shortBuffer.get(2), shortBuffer.get(3));
                }
                else
                {
                    return null;
                }
            }

            case 257:
            case 260:
            {
                    ByteBuffer buffer = ByteBuffer.allocateDirect(4);
                    buffer.order(ByteOrder.nativeOrder());
                    int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, nPropertyID, buffer);
                    if(ret == 0)
                    {
                        buffer.order(ByteOrder.nativeOrder());
                        IntBuffer intBuffer = buffer.asIntBuffer();
                        intBuffer.position(0);
                        return intBuffer.get(0);
                    }
                    else
                    {
                        return null;
                    }

            }


            case 29:
            case 96:
            {
                ByteBuffer buffer = ByteBuffer.allocateDirect(9*4);
                buffer.order(ByteOrder.nativeOrder());
                int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, nPropertyID, buffer);
                if(ret == 0)
                {
                    buffer.order(ByteOrder.nativeOrder());
                    FloatBuffer floatBuffer = buffer.asFloatBuffer();
                    floatBuffer.position(0);

                    return new ImiCameraIntrinsic(floatBuffer.get(0), floatBuffer.get(1), floatBuffer.get(2),
                            floatBuffer.get(3), floatBuffer.get(4), floatBuffer.get(5), floatBuffer.get(6),
                            floatBuffer.get(7), floatBuffer.get(8));


                }
                else
                {
                    return null;
                }

            }

            case 262:
            {
                // Twelve floats, nine rotation then three translation, the layout setProperty(262)
                // writes.
                ByteBuffer buffer = ByteBuffer.allocateDirect(12*4);
                buffer.order(ByteOrder.nativeOrder());
                int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, nPropertyID, buffer);
                if(ret == 0)
                {
                    buffer.order(ByteOrder.nativeOrder());
                    FloatBuffer floatBuffer = buffer.asFloatBuffer();
                    floatBuffer.position(0);

                    return new ImiRtIntrinsic(floatBuffer.get(0), floatBuffer.get(1), floatBuffer.get(2),
                            floatBuffer.get(3), floatBuffer.get(4), floatBuffer.get(5), floatBuffer.get(6),
                            floatBuffer.get(7), floatBuffer.get(8), floatBuffer.get(9), floatBuffer.get(10),
                            floatBuffer.get(11));
                }
                else
                {
                    return null;
                }
            }


            case 265:
            {
                    // Eight floats for the camera parameter object.
                    ByteBuffer buffer = ByteBuffer.allocateDirect(8*4);
                    buffer.order(ByteOrder.nativeOrder());
                    int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, nPropertyID, buffer);
                    if(ret == 0)
                    {
                        buffer.order(ByteOrder.nativeOrder());
                        FloatBuffer floatBuffer = buffer.asFloatBuffer();
                        floatBuffer.position(0);
                        return new ImiCameraParaData(floatBuffer.get(0), floatBuffer.get(1), floatBuffer.get(2),
                                floatBuffer.get(3), floatBuffer.get(4), floatBuffer.get(5), floatBuffer.get(6),
                                floatBuffer.get(7));
                    }
                    else
                    {
                        return null;
                    }
            }

            case 512:
            case 513:
            case 514:
            case 515:
            case 516:
            case 517:
            case 518:
            case 519:
            case 523:
            case 524:
            case 525:
            case 526:
            {
                ByteBuffer buffer = ByteBuffer.allocateDirect(2);
                buffer.order(ByteOrder.nativeOrder());
                int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, nPropertyID, buffer);
                if(ret == 0)
                {
                    buffer.order(ByteOrder.nativeOrder());
                    ShortBuffer shortBuffer = buffer.asShortBuffer();
                    shortBuffer.position(0);
                    return shortBuffer.get(0);
                }
                else
                {
                    return null;
                }

            }

            case 160:
            {
                if(bSupportUVC)
                {
                    // Also refreshes m_CameraAEMode from the camera, so later gates use the mode
                    // the camera reports.
                    OutArg<Byte> oa = new OutArg<Byte>();
                    int status = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetByteProperty(m_cameraHandle,
                            0, oa));
                    if (status == 0) {
                        m_CameraAEMode = oa.mData;
                        return oa.mData;
                    }
                    else
                    {
                        return null;
                    }

                }
                return null;
            }

            case 161:
            {
                if(bSupportUVC)
                {
                    // Refused while the cached mode is 0; reads camera property 1.
                    if (m_CameraAEMode == 0){
                        ImiLog.w("automatic exposure mode does not allow get exposure time");
                        return null;
                    }
                    OutArg<Integer> oa = new OutArg<Integer>();
                    int status = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetIntProperty(m_cameraHandle,
                            1, oa));
                    if (status == 0) {
                        return oa.mData;

                    }
                    else
                    {
                        return null;
                    }
                }
                return null;
            }

            case 162:
            {
                if(bSupportUVC)
                {
                    // Refused while the cached mode is 1; reads camera property 2.
                    if (1 == m_CameraAEMode){
                        ImiLog.w("manual exposure mode does not allow get backlight compensation");
                        return null;
                    }

                    OutArg<Integer> oa = new OutArg<Integer>();
                    int status = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetIntProperty(m_cameraHandle,
                            2, oa));
                    if (status == 0) {
                        return oa.mData;
                    }
                    else
                    {
                        return null;
                    }
                }
                return null;
            }

            case 163:
            {
                if(bSupportUVC)
                {
                    // IDs 163 and 164 read camera properties 3 and 4 and share the mode-0 refusal
                    // and its log text.
                    if (m_CameraAEMode == 0){
                        ImiLog.w("automatic exposure mode does not allow get exposure time");
                        return null;
                    }

                    OutArg<Integer> oa = new OutArg<Integer>();
                    int status = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetIntProperty(m_cameraHandle,
                            3, oa));
                    if (status == 0) {
                        return oa.mData;
                    }
                    else
                    {
                        return null;
                    }
                }
                return null;
            }

            case 164:
            {
                if(bSupportUVC)
                {
                    if (m_CameraAEMode == 0){
                        ImiLog.w("automatic exposure mode does not allow get exposure time");
                        return null;
                    }

                    OutArg<Integer> oa = new OutArg<Integer>();
                    int status = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetIntProperty(m_cameraHandle,
                            4, oa));
                    if (status == 0) {
                        return oa.mData;
                    }
                    else
                    {
                        return null;
                    }
                }
                return null;
            }

            case 766:
            case 767:
            case 768:
            case 769:
            case 770:
            case 771:
            case 772:
            case 773:
            case 774:
            case 775:
            case 776:
            case 777:
            case 778:
            case 779:
            case 780:
            case 781:
            case 782:
            {
                // Camera int read for 766 to 782, a range that differs from setProperty's 768 to
                // 783.
                if(bSupportUVC)
                {
                    OutArg<Integer> oa = new OutArg<Integer>();
                    int status = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetIntProperty(m_cameraHandle,
                            nPropertyID, oa));
                    if (status == 0) {
                        return oa.mData;
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    return null;
                }

            }

            default:
                return null;
        }
    }

    /**
     * Reads raw property 4095 into the caller's buffer without an open-state check. On success the
     * buffer is put in native order, rewound to 0 and returned; otherwise null.
     */
    public Object getProperty(ByteBuffer output) {
        int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, 4095, output);
        if(ret == 0)
        {
            output.order(ByteOrder.nativeOrder());
            output.position(0);
            return output;
        }
        return null;
    }

    /**
     * null while the device side is closed or an open is still running.
     */
    public ImiDeviceAttribute getAttribute(){
        if (!b_DeviceOpened || b_DeviceOpenning) {
            return null;
        }
        return m_DeviceAttribute;
    }

    /**
     * The native status is not checked; the versions object is returned whatever the call reports.
     * The log line reads m_DeviceAttribute, which the open sets.
     */
    public ImiVersions getVersions(){
        if (!b_DeviceOpened || b_DeviceOpenning) {
            return null;
        }
        ImiVersions o_version = new ImiVersions();
        NativeMethods.checkReturnStatus(NativeMethods.imiGetVersion(m_deviceHandle, o_version));
        ImiLog.i(String.format(Locale.getDefault(),
                "SN(%s)vid(0x%04x)pid(0x%04x)sdk(%d.%d.%d)hw(%s)fw(%d.%d.%d)ufw(%s)bfw(%s)",
                m_DeviceAttribute.getSerialNumber(),
                m_DeviceAttribute.getVendorId(), m_DeviceAttribute.getProductId(),
                o_version.getSdkMajor(), o_version.getSdkMinor(), o_version.getSdkRevision(),
                o_version.getHwVersion(),
                o_version.getFwMajor(), o_version.getFwMinor(), o_version.getFwRevision(),
                o_version.getUvcColorVersion(), o_version.getBridgeFwVersion()));
        return o_version;
    }

    /**
     * The native status is not checked here either.
     */
    public ImiSupportCapacity getSupportCapacity(){
        if (!b_DeviceOpened || b_DeviceOpenning) {
            return null;
        }
        ImiSupportCapacity capacity = new ImiSupportCapacity();
        NativeMethods.checkReturnStatus(NativeMethods.imiGetSupportCapacity(m_deviceHandle, capacity));
        return capacity;
    }

    /**
     * Unlike the two above, returns null when the native call fails.
     */
    public ImiDeviceParamsStatus getDeviceParamsStatus(){
        if (!b_DeviceOpened || b_DeviceOpenning) {
            return null;
        }
        ImiDeviceParamsStatus status = new ImiDeviceParamsStatus();
        int ret = NativeMethods.checkReturnStatus(NativeMethods.imiGetDeviceParamsStatus(m_deviceHandle, status));
        if(ret == 0)
        {
            return status;
        }

        return null;
    }

    /**
     * A null mode or format is rejected here; ImiStream.setFrameMode does the state and support
     * checks.
     */
    public int setFrameMode(ImiStreamType type, ImiFrameMode mode){
        if (mode == null || mode.getFormat() == null) {
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }
        return m_Streams.get(type).setFrameMode(mode);
    }

    /**
     * null while the side that owns the stream is closed.
     */
    public ImiFrameMode getCurrentFrameMode(ImiStreamType type){
        return m_Streams.get(type).getCurrentFrameMode();
    }

    /**
     * The returned list is the stream's own cache, not a copy.
     */
    public ArrayList<ImiFrameMode> getSupportFrameMode(ImiStreamType type){
        return m_Streams.get(type).getSupportFrameMode();
    }

    public int[] getSupportedExposureAbsoluteTimes(){
        return EXP_TIMES;
    }

    /**
     * Maps the frame's stream type to a save type 0 to 5 in the order DEPTH, IR, COLOR,
     * USER_INDEX_SKELETON, FLOOD_IR, DEPTH_IR; DEPTH_SKELETON and SKELETON frames get
     * IMI_NOT_SUPPORTED.
     */
    public int saveFrameToRaw(ImiFrame frame){
        int type;
        if (frame.getType() == ImiStreamType.DEPTH.toNative()) {
            type = 0;
        } else if (frame.getType() == ImiDevice.ImiStreamType.IR.toNative()) {
            type = 1;
        } else if (frame.getType() == ImiDevice.ImiStreamType.COLOR.toNative()) {
            type = 2;
        } else if (frame.getType() == ImiDevice.ImiStreamType.USER_INDEX_SKELETON.toNative()) {
            type = 3;
        } else if (frame.getType() == ImiDevice.ImiStreamType.FLOOD_IR.toNative()) {
            type = 4;
        } else if (frame.getType() == ImiDevice.ImiStreamType.DEPTH_IR.toNative()) {
            type = 5;
        }
        else{
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }
        int ret = NativeMethods.imiSaveRawData(type, frame.getData(), frame.getWidth(), frame.getHeight(), frame.getSize());
        ImiLog.d("save " + streamNames.get(ImiStreamType.fromNative(frame.getType())) + " frame to raw file"
                + " = " + ret);
        return ret;
    }

    /**
     * DEPTH, IR, USER_INDEX_SKELETON and FLOOD_IR data become RGB888 first, USER_INDEX_SKELETON
     * through depth2RGB888 with its third argument true; COLOR and DEPTH_IR data are saved as they
     * are.
     */
    public int saveFrameToPicture(ImiFrame frame){
        int type;
        ByteBuffer imageData = frame.getData();
        if (frame.getType() == ImiStreamType.DEPTH.toNative()) {
            type = 0;
            imageData = Utils.depth2RGB888(frame, true, false);
        } else if (frame.getType() == ImiDevice.ImiStreamType.IR.toNative()) {
            type = 1;
            imageData = Utils.ir2RGB888(frame, false);
        } else if (frame.getType() == ImiDevice.ImiStreamType.COLOR.toNative()) {
            type = 2;
        } else if (frame.getType() == ImiDevice.ImiStreamType.USER_INDEX_SKELETON.toNative()) {
            type = 3;
            imageData = Utils.depth2RGB888(frame, true, true);
        } else if (frame.getType() == ImiDevice.ImiStreamType.FLOOD_IR.toNative()) {
            type = 4;
            imageData = Utils.ir2RGB888(frame, false);
        } else if (frame.getType() == ImiDevice.ImiStreamType.DEPTH_IR.toNative()) {
            type = 5;
        }
        else{
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }

        int ret = NativeMethods.imiSavePicture(type, imageData, frame.getWidth(), frame.getHeight());
        ImiLog.d("save " + streamNames.get(ImiStreamType.fromNative(frame.getType())) + " frame to picture file"
                + " = " + ret);
        return ret;
    }

    public ImiSkeletonJointOrientation getSkeletonJointOrientation(ImiVector4[] jointHierarchy){
        OutArg<ImiSkeletonJointOrientation> oa = new OutArg<ImiSkeletonJointOrientation>();
        // The native status is not checked; the caller gets whatever the native side put into the
        // OutArg.
        NativeMethods.imiGetSkeletonJointOrientation(jointHierarchy, oa );
        return oa.mData;
    }

    public ImiVector4 imiConvertCoordinateDepthToWorld(ImiVector4I depthPoint, int depthWidth, int depthHeight){
        OutArg<ImiVector4> oa = new OutArg<ImiVector4>();
        NativeMethods.imiConvertCoordinateDepthToWorld(depthPoint, depthWidth, depthHeight, oa);
        return oa.mData;
    }

    public ImiVector4I imiConvertCoordinateWorldToDepth(ImiVector4 worldPoint, int depthWidth, int depthHeight){
        OutArg<ImiVector4I> oa = new OutArg<ImiVector4I>();
        NativeMethods.imiConvertCoordinateWorldToDepth(worldPoint, depthWidth, depthHeight, oa);
        return oa.mData;
    }

    /**
     * The depth frame's stream value is mapped through SFM to the native frame type the conversion
     * takes.
     */
    public int imiConvertDepthToPointCloud(ImiFrame depthFrame, float fx, float fy, float cx, float cy,
                                           float depthRatio, FloatBuffer pointCloudData){
        int ret = NativeMethods.imiConvertDepthToPointCloud(depthFrame.getData(), SFM.get(ImiStreamType.fromNative(depthFrame.getType())).toNative(), depthFrame.getWidth(), depthFrame.getHeight(),
                fx, fy, cx, cy, depthRatio, pointCloudData);
        return ret;
    }

    public int imiGetLastError(){
        return NativeMethods.imiGetLastError();
    }

    public String imiGetErrorString(int errorCode){
        return NativeMethods.imiGetErrorString(errorCode);
    }

    /**
     * The live status object; later calls and worker threads overwrite it.
     */
    public ImiStatus getRuntimeStatus(){
        return m_Status;
    }

	 /**
	  * Reads one DEPTH frame for readNextMultiFrames and copies its data into the DEPTH stream's
	  * reusable buffer, so the frame handed out no longer points at the read buffer. The latch is
	  * counted down whether or not a frame came.
	  */
	 private class DepthFrameThread implements Runnable {

		@Override
		public void run() {

			ImiFrame imiFrame = readNextFrame(ImiStreamType.DEPTH,
					m_readMutilFrameOtherTimeOut);
			if (imiFrame != null) {

				ByteBuffer multilImiBuffer = m_Streams
						.get(ImiStreamType.DEPTH).m_multiBuffer;
				// Reallocated only when the size changes; the default 614,400 bytes fit a 640x480
				// frame at 2 bytes per pixel.
				if (multilImiBuffer == null
						|| multilImiBuffer.capacity() != imiFrame.getData()
								.capacity()) {
					m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer = ByteBuffer
							.allocateDirect(imiFrame.getData().capacity());
					multilImiBuffer = m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer;
				}

				((Buffer) multilImiBuffer).position(0);
				multilImiBuffer.order(ByteOrder.nativeOrder());
				multilImiBuffer.put(imiFrame.getData());
				((Buffer) multilImiBuffer).position(0);

				// The read frame object itself is stored, with its data pointed at the copy.
				m_multiFrames.depthFrame = imiFrame;
				m_multiFrames.depthFrame.setData(multilImiBuffer);
				m_multiUpdateDepthorIR = true;
			}

			m_multiLatch.countDown();

		}
	}

	/**
	 * Splits one DEPTH_IR frame into a depth frame and an IR frame for readNextMultiFrames: the
	 * first half goes into the DEPTH stream's buffer and the second into the IR stream's. A
	 * 1,228,800-byte frame gives two 614,400-byte halves.
	 */
	private class DepthIRFrameThread implements Runnable {

		@Override
		public void run() {

			ImiFrame imiFrame = readNextFrame(ImiStreamType.DEPTH_IR,
					m_readMutilFrameOtherTimeOut);
			if (imiFrame != null) {

				ByteBuffer tempBuffer = imiFrame.getData();

				ByteBuffer multilImiBuffer = m_Streams
						.get(ImiStreamType.DEPTH).m_multiBuffer;
				if (multilImiBuffer.capacity() != tempBuffer.capacity() / 2) {
					m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer = ByteBuffer
							.allocateDirect(tempBuffer.capacity() / 2);
					multilImiBuffer = m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer;
				}

				// The first half of the frame holds depth data, the second half IR data
				byte[] frameData = new byte[tempBuffer.capacity()];
                tempBuffer.get(frameData);
                ((Buffer) multilImiBuffer).position(0);
				multilImiBuffer.order(ByteOrder.nativeOrder());
                multilImiBuffer.put(frameData, 0, tempBuffer.capacity() / 2);
				((Buffer) multilImiBuffer).position(0);

				// Both new frames reuse the DEPTH_IR header with the size halved and their own
				// stream type.
				m_multiFrames.depthFrame = new ImiFrame(
						ImiStreamType.DEPTH.toNative(),
						imiFrame.getmPixelFormat(), imiFrame.getFrameNum(),
						imiFrame.getFps(), imiFrame.getWidth(),
						imiFrame.getHeight(), imiFrame.getSize() / 2,
						imiFrame.getTimeStamp(), multilImiBuffer, null,
						imiFrame.getRotationAngle().toNative(), imiFrame
								.getBitPerPixelType().toNative(), imiFrame
								.getPictureType().toNative());

				multilImiBuffer = m_Streams.get(ImiStreamType.IR).m_multiBuffer;
				if (multilImiBuffer == null
						|| multilImiBuffer.capacity() != tempBuffer.capacity() / 2) {
					m_Streams.get(ImiStreamType.IR).m_multiBuffer = ByteBuffer
							.allocateDirect(tempBuffer.capacity() / 2);
					multilImiBuffer = m_Streams.get(ImiStreamType.IR).m_multiBuffer;
				}

				((Buffer) multilImiBuffer).position(0);
				multilImiBuffer.order(ByteOrder.nativeOrder());
                multilImiBuffer.put(frameData, tempBuffer.capacity() / 2, tempBuffer.capacity() / 2);
				((Buffer) multilImiBuffer).position(0);

				m_multiFrames.irFrame = new ImiFrame(
						ImiStreamType.IR.toNative(), imiFrame.getmPixelFormat(),
						imiFrame.getFrameNum(), imiFrame.getFps(),
						imiFrame.getWidth(), imiFrame.getHeight(),
						imiFrame.getSize() / 2, imiFrame.getTimeStamp(),
						multilImiBuffer, null, imiFrame.getRotationAngle()
								.toNative(), imiFrame.getBitPerPixelType()
								.toNative(), imiFrame.getPictureType()
								.toNative());

				m_multiUpdateDepthorIR = true;
			}

			m_multiLatch.countDown();

		}
	}

	/**
	 * Same copy as DepthFrameThread for FLOOD_IR, stored as the IR frame of the result.
	 */
	private class FloodIRFrameThread implements Runnable {

		@Override
		public void run() {

			ImiFrame imiFrame = readNextFrame(ImiStreamType.FLOOD_IR,
					m_readMutilFrameOtherTimeOut);
			if (imiFrame != null) {

				ByteBuffer multilImiBuffer = m_Streams
						.get(ImiStreamType.FLOOD_IR).m_multiBuffer;
				if (multilImiBuffer == null
						|| multilImiBuffer.capacity() != imiFrame.getData()
								.capacity()) {
					m_Streams.get(ImiStreamType.FLOOD_IR).m_multiBuffer = ByteBuffer
							.allocateDirect(imiFrame.getData().capacity());
					multilImiBuffer = m_Streams.get(ImiStreamType.FLOOD_IR).m_multiBuffer;
				}

				((Buffer) multilImiBuffer).position(0);
				multilImiBuffer.order(ByteOrder.nativeOrder());
				multilImiBuffer.put(imiFrame.getData());
				((Buffer) multilImiBuffer).position(0);

				m_multiFrames.irFrame = imiFrame;
				m_multiFrames.irFrame.setData(multilImiBuffer);
				m_multiUpdateDepthorIR = true;
			}

			m_multiLatch.countDown();

		}
	}

	
	/**
	 * Timer task run every 15 ms while grouping is on. Each tick copies one COLOR frame into the
	 * color queue and moves one finished group to the front queue, then reads a DEPTH_IR frame,
	 * splits it into depth and IR frames and pairs them with queued color frames by timestamp,
	 * staging groups and color-only leftovers.
	 */
	private class GetFramesTask extends TimerTask {
		@Override
		public void run() {
			
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			if(!b_DeviceOpened && !b_CameraOpened)
				return;
			if(  m_Streams == null)
				return;
			ImiStream color = m_Streams.get(ImiStreamType.COLOR);
			if (b_CameraOpened == true && color != null && color.isOpened()) {
				// Timeout 0 polls without waiting, so a tick stays short.
				ImiFrame imiFrameColor = readNextFrame(ImiStreamType.COLOR, 0);
				if( imiFrameColor != null) {
                ByteBuffer tempBuffer = imiFrameColor.getData();
                ByteBuffer multilImiBuffer = null;
                synchronized(colorDataQueueFree){
                    multilImiBuffer = colorDataQueueFree.poll();
                }
                
                // A pooled buffer of the wrong size is dropped and a new one allocated.
                if(multilImiBuffer == null || multilImiBuffer.capacity() != tempBuffer.capacity())
                    multilImiBuffer =ByteBuffer.allocateDirect(tempBuffer.capacity());
                ((Buffer) multilImiBuffer).position(0);
                multilImiBuffer.order(ByteOrder.nativeOrder());
                multilImiBuffer.put(tempBuffer);
                ((Buffer) multilImiBuffer).position(0);
                
                ImiFrame imiFrame2 =new ImiFrame(ImiStreamType.COLOR.toNative(),imiFrameColor.getmPixelFormat(),imiFrameColor.getFrameNum(),imiFrameColor.getFps(), imiFrameColor.getWidth(),
                        imiFrameColor.getHeight(), imiFrameColor.getSize(), imiFrameColor.getTimeStamp(), multilImiBuffer, null, imiFrameColor.getRotationAngle().toNative(), 
                        imiFrameColor.getBitPerPixelType().toNative(), imiFrameColor.getPictureType().toNative());
                
                // With seven color frames queued, the oldest leaves as a color-only group before
                // the new one is queued.
                if (colorFrameQueue.size() > 6) {
                	ImiGroupFrames groupFramesTx =  new ImiGroupFrames();
                	groupFramesTx.colorFrame = colorFrameQueue.poll();
                	groupFramesTx.frameType = ImiGroupFrameType.COLOR;
                	// Staging keeps at most six groups before this offer; older ones are dropped.
                	while(groupFramesQueueback.size() > 6){
                		groupFramesQueueback.poll();
					}
                	groupFramesQueueback.offer(groupFramesTx);
				}
                colorFrameQueue.offer(imiFrame2);
                // Groups move to the front only on ticks that read a color frame, one per tick.
                if (groupFramesQueueback.size() > 0) {
                	ImiGroupFrames groupFramesTx = null;
                	synchronized (groupFramesQueueFront) {
                		// With more than six groups waiting, the oldest is removed, and its
                		// buffers are recycled after the lock is released.
                		if(groupFramesQueueFront.size() > 6 ){
                			groupFramesTx = groupFramesQueueFront.poll();
            			}
                		ImiGroupFrames groupFramesTxBack = groupFramesQueueback.poll();
                		groupFramesQueueFront.offer(groupFramesTxBack);
                		groupFramesQueueFront.notify();
					}
                	if(groupFramesTx !=null)
                		pushbackFreeBuffer(groupFramesTx);
				}
				}
			}
			ImiStream depthIR = m_Streams.get(ImiStreamType.DEPTH_IR);
			if (b_DeviceOpened == true && depthIR != null && depthIR.isOpened()) {
				ImiFrame imiFrame = readNextFrame(ImiStreamType.DEPTH_IR, 0);
				// No DEPTH_IR frame this tick, so pairing waits for the next one.
				if( imiFrame == null)
					return;
				ByteBuffer tempBuffer = imiFrame.getData();
				if( depthirBuffer == null || depthirBuffer.length !=tempBuffer.capacity() )
                    depthirBuffer = new byte[tempBuffer.capacity()];
                
                tempBuffer.get(depthirBuffer);
                
                ByteBuffer multilImiBuffer = null;
                ByteBuffer multilImiBuffer2 = null;
                synchronized(depthirDataQueueFree){
                    multilImiBuffer = depthirDataQueueFree.poll();
                    // Both halves come from the same pool; for a 1,228,800-byte frame each must be
                    // 614,400 bytes or it is replaced.
                    if(multilImiBuffer == null || multilImiBuffer.capacity() != tempBuffer.capacity()/2)
                        multilImiBuffer = ByteBuffer.allocateDirect(tempBuffer.capacity()/2);
                    
                    multilImiBuffer2 = depthirDataQueueFree.poll();
                    if(multilImiBuffer2 == null || multilImiBuffer2.capacity() != tempBuffer.capacity()/2)
                        multilImiBuffer2 = ByteBuffer.allocateDirect(tempBuffer.capacity()/2);
                }
                
                ((Buffer) multilImiBuffer).position(0);
                multilImiBuffer.order(ByteOrder.nativeOrder());
                multilImiBuffer.put(depthirBuffer,0,tempBuffer.capacity()/2);
                ((Buffer) multilImiBuffer).position(0);
                ImiFrame imiFrameDepth = new ImiFrame( ImiStreamType.DEPTH.toNative(),imiFrame.getmPixelFormat(),imiFrame.getFrameNum(),imiFrame.getFps(),
                        imiFrame.getWidth(),imiFrame.getHeight(),imiFrame.getSize()/2, imiFrame.getTimeStamp(), multilImiBuffer, null, imiFrame.getRotationAngle().toNative(),
                        imiFrame.getBitPerPixelType().toNative(), imiFrame.getPictureType().toNative());
                ((Buffer) multilImiBuffer2).position(0);
                multilImiBuffer2.order(ByteOrder.nativeOrder());
                multilImiBuffer2.put(depthirBuffer,tempBuffer.capacity()/2,tempBuffer.capacity()/2);
                ((Buffer) multilImiBuffer2).position(0);
                // The IR timestamp is the frame timestamp minus the frame's frameNum field, so a
                // positive frameNum makes the IR timestamp earlier than the depth one.
                ImiFrame imiFrameIr = new ImiFrame( ImiStreamType.IR.toNative(),imiFrame.getmPixelFormat(),imiFrame.getFrameNum(),imiFrame.getFps(),
                        imiFrame.getWidth(),imiFrame.getHeight(),imiFrame.getSize()/2, imiFrame.getTimeStamp()-imiFrame.frameNum, multilImiBuffer2, null, imiFrame.getRotationAngle().toNative(),
                        imiFrame.getBitPerPixelType().toNative(), imiFrame.getPictureType().toNative());
                // Magnitudes over 100000 are clamped to 36000 with the sign kept; the IR timestamp
                // above was computed before the clamp, and the branch below tests only the sign.
                if (Math.abs(imiFrame.frameNum) > (100000)) {
					imiFrame.frameNum = imiFrame.frameNum>0?(36*1000):(-36*1000);
				}
				// Pair the depth and IR frames with queued color frames by timestamp
				ImiGroupFrames groupFramesTxIR = new ImiGroupFrames();
				ImiGroupFrames groupFramesTxDepth = new ImiGroupFrames();
				boolean isMatchedIR = false;
				boolean isMatchedDepth = false;
				// Each pass looks at the oldest queued color frame. Matched pairs and color-only
				// leftovers go to the staging queue; the loop ends on a return, when both sides
				// are settled, or when the color queue runs empty.
				while (colorFrameQueue.size() >0) {

					if (isMatchedIR && isMatchedDepth) {
						ImiLog.d("### match both break");
						return;
					}
					ImiFrame imiFrameColortemp = colorFrameQueue.peek();

					ImiLog.d("###colorsize-color-ir-depth-dif "+ colorFrameQueue.size()+" "+ imiFrameColortemp.getTimeStamp() / 1000 + " " + imiFrameIr.getTimeStamp()
								/ 1000 + " " + imiFrameDepth.getTimeStamp() / 1000 + " "
								+ imiFrameDepth.getFrameNum() / 1000 + " "
								+ (imiFrameIr.getTimeStamp() / 1000-imiFrameColortemp.getTimeStamp() / 1000) + " "
								+ (imiFrameDepth.getTimeStamp() / 1000-imiFrameColortemp.getTimeStamp()/ 1000 ));

					// Example: IR 130000 and color 100000 give irmath 10000, and depth 110000
					// gives colormath 10000; both fall inside their windows.
					int irmath = (int) (imiFrameIr.getTimeStamp()
							- imiFrameColortemp.getTimeStamp() - ircolortimediff);
					int colormath = (int) (imiFrameDepth.getTimeStamp()
							- imiFrameColortemp.getTimeStamp());
					// Positive frameNum: IR is matched first. When the head color matches IR, the
					// next queued color is paired with depth without a timestamp test and the tick
					// ends.
					if (imiFrame.frameNum > 0) {
						if (Math.abs(irmath) <= ircolortimediff && !isMatchedIR) {
							ImiLog.d("### ir front matched color pts is ["
									+ colorFrameQueue.size() + "] "
									+ imiFrameColortemp.getTimeStamp() / 1000
									+ " irFrame pts is "
									+ imiFrameIr.getTimeStamp() / 1000);
							imiFrameColortemp = colorFrameQueue.poll();
							groupFramesTxIR.depthIrFrame = imiFrameIr;
							groupFramesTxIR.frameType = ImiGroupFrameType.IR_COLOR;
							groupFramesTxIR.colorFrame = imiFrameColortemp;
							groupFramesQueueback.offer(groupFramesTxIR);
							imiFrameColortemp = colorFrameQueue.poll();
							if (imiFrameColortemp != null) {
								ImiLog.d("### depth front-second matched color pts is ["
										+ colorFrameQueue.size()
										+ "] "
										+ imiFrameColortemp.getTimeStamp()/ 1000
										+ " depthFrame pts is "
										+ imiFrameDepth.getTimeStamp() / 1000);
								groupFramesTxDepth.frameType = ImiGroupFrameType.DEPTH_COLOR;
								groupFramesTxDepth.colorFrame = imiFrameColortemp;
								groupFramesTxDepth.depthIrFrame = imiFrameDepth;
								groupFramesQueueback.offer(groupFramesTxDepth);								
								return;
							} else {
								isMatchedIR = true;
								continue;
							}

						} else if (-irmath > ircolortimediff && !isMatchedIR) {
							isMatchedIR = true;
						} else if (irmath >= ircolortimediff) {
							imiFrameColortemp = colorFrameQueue.poll();
							ImiGroupFrames groupFramesTxONlyColor =  new ImiGroupFrames();
							groupFramesTxONlyColor.colorFrame = imiFrameColortemp;
				        	groupFramesTxONlyColor.frameType = ImiGroupFrameType.COLOR;
							groupFramesQueueback.offer(groupFramesTxONlyColor);
							continue;
						}
						// Depth matches when depth minus color is between -10000 and 20000; depth
						// 95000 with color 100000 gives -5000, a match.
						if ((!isMatchedDepth)
								&& (colormath >= depthcolortimediffmin && colormath <= depthcolortimediffmax)) {
							ImiLog.d("### depth second matched color pts is ["
									+ colorFrameQueue.size() + "] "
									+ imiFrameColortemp.getTimeStamp() / 1000
									+ " depthFrame pts is "
									+ imiFrameDepth.getTimeStamp() / 1000);
							imiFrameColortemp = colorFrameQueue.poll();
							groupFramesTxDepth.frameType = ImiGroupFrameType.DEPTH_COLOR;
							groupFramesTxDepth.colorFrame = imiFrameColortemp;
							groupFramesTxDepth.depthIrFrame = imiFrameDepth;
							groupFramesQueueback.offer(groupFramesTxDepth);
							return;							
						} else if (!isMatchedDepth && colormath < depthcolortimediffmin) {
							return;							
						} else {
							// Color older than the depth window: it leaves as color-only.
							if (!isMatchedDepth) {
								imiFrameColortemp = colorFrameQueue.poll();
								ImiGroupFrames groupFramesTxONlyColor =  new ImiGroupFrames();
								groupFramesTxONlyColor.colorFrame = imiFrameColortemp;
					        	groupFramesTxONlyColor.frameType = ImiGroupFrameType.COLOR;
								groupFramesQueueback.offer(groupFramesTxONlyColor);
								continue;								
							} else if (colorFrameQueue.size() >= 5) {
								imiFrameColortemp = colorFrameQueue.poll();
								ImiGroupFrames groupFramesTxONlyColor =  new ImiGroupFrames();
								groupFramesTxONlyColor.colorFrame = imiFrameColortemp;
					        	groupFramesTxONlyColor.frameType = ImiGroupFrameType.COLOR;
								groupFramesQueueback.offer(groupFramesTxONlyColor);
								continue;								
							}

						}
					} else {
						if ((!isMatchedDepth)
								&& (colormath >= depthcolortimediffmin && colormath <= depthcolortimediffmax)) {
							ImiLog.d("### depth front matched color pts is ["
									+ colorFrameQueue.size() + "] "
									+ imiFrameColortemp.getTimeStamp() / 1000
									+ " ir pts is "
									+ imiFrameDepth.getTimeStamp() / 1000);
							imiFrameColortemp = colorFrameQueue.poll();
							groupFramesTxDepth.frameType = ImiGroupFrameType.DEPTH_COLOR;
							groupFramesTxDepth.colorFrame = imiFrameColortemp;
							groupFramesTxDepth.depthIrFrame = imiFrameDepth;
							groupFramesQueueback.offer(groupFramesTxDepth);
							isMatchedDepth = true;
							continue;
						} else if (!isMatchedDepth && colormath < depthcolortimediffmin) {
							isMatchedDepth = true;
						} else if (!isMatchedDepth && colormath > depthcolortimediffmax) {
							imiFrameColortemp = colorFrameQueue.poll();
							ImiGroupFrames groupFramesTxONlyColor =  new ImiGroupFrames();
							groupFramesTxONlyColor.colorFrame = imiFrameColortemp;
				        	groupFramesTxONlyColor.frameType = ImiGroupFrameType.COLOR;
							groupFramesQueueback.offer(groupFramesTxONlyColor);
							ImiLog.d("### Only single Color ="
									+ imiFrameColortemp.getTimeStamp() / 1000);
							continue;
						}

						// An IR match here stages the group and ends the tick.
						if ((!isMatchedIR) && (Math.abs(irmath) <= ircolortimediff)) {
							ImiLog.d("### ir second matched color pts is ["
									+ colorFrameQueue.size() + "] "
									+ imiFrameColortemp.getTimeStamp() / 1000
									+ " ir pts is "
									+ imiFrameIr.getTimeStamp() / 1000);
							imiFrameColortemp = colorFrameQueue.poll();
							groupFramesTxIR.depthIrFrame = imiFrameIr;
							groupFramesTxIR.frameType = ImiGroupFrameType.IR_COLOR;
							groupFramesTxIR.colorFrame = imiFrameColortemp;
							groupFramesQueueback.offer(groupFramesTxIR);
							return;
						} else if ((!isMatchedIR) && (-irmath > ircolortimediff)) {
							return;
						}
						// Color older than the IR window while IR is unmatched: it leaves as
						// color-only.
						if (!isMatchedIR) {
							imiFrameColortemp = colorFrameQueue.poll();
							ImiGroupFrames groupFramesTxONlyColor =  new ImiGroupFrames();
							groupFramesTxONlyColor.colorFrame = imiFrameColortemp;
				        	groupFramesTxONlyColor.frameType = ImiGroupFrameType.COLOR;
							groupFramesQueueback.offer(groupFramesTxONlyColor);
							continue;
						} else if (colorFrameQueue.size() >= 5) {
							imiFrameColortemp = colorFrameQueue.poll();
							ImiGroupFrames groupFramesTxONlyColor =  new ImiGroupFrames();
							groupFramesTxONlyColor.colorFrame = imiFrameColortemp;
				        	groupFramesTxONlyColor.frameType = ImiGroupFrameType.COLOR;
							groupFramesQueueback.offer(groupFramesTxONlyColor);
							continue;							
						}

					}

				}
			}
		
		}
	}
	
    /**
     * Pool runnable for the camera side of a UVC open: opens the camera, fetches its color modes,
     * starts COLOR when flagged, stores the code and counts m_openDeviceLatch down.
     */
    private class OpenCameraThread implements Runnable {

        private final ImiDevice imicamera;
        private final int fd;
        private final UsbDevice device;
        private final int streamFlags;

        /**
         * fd is the requestId from the camera permission callback.
         */
        public OpenCameraThread(ImiDevice imicamera, int fd, UsbDevice device, int streamFlags) {
            this.imicamera = imicamera;
            this.fd = fd;
            this.device = device;
            this.streamFlags = streamFlags;
        }

        @Override
        public void run() {
            int ret = -1;
            String devName = device.getDeviceName();
            ImiLog.d("OpenCameraThread openimicamera " + devName);
            String[] pathParts = null;
            if(!TextUtils.isEmpty(devName)) {
                pathParts = devName.split("/");
            }
            // bus and device numbers are the last two parts of the USB device path
            int busnum = 0;
            int devnum = 0;
            if (pathParts != null) {
                busnum = Integer.parseInt(pathParts[pathParts.length-2]);
                devnum = Integer.parseInt(pathParts[pathParts.length-1]);
            }

            try {
                // The fd is written to a file before the native open, which also receives the bus
                // and device numbers and the device path without those two parts.
                SetSonixFwFd(fd);
                ImiLog.d("imicamera.openCamera before");
                ret = imicamera.openCamera(device.getVendorId(), device.getProductId(), fd, busnum, devnum, getUSBFSName(devName));
                ImiLog.d("imicamera.openCamera after");
            } catch (IllegalStateException e) {
                ImiLog.e("IllegalStateException open camera");
                // ret is -1 here, and the latch is still counted down below.
                m_openlistener.onOpenDeviceFailed("[" + ret + "] InTask open camera catch Exception = " + e.getMessage());
            }

            if (ret == 0) {
                ImiLog.d("Camera Opened use " + (System.currentTimeMillis() - tmpCameraTime));
                tmpCameraTime = System.currentTimeMillis();
                b_CameraOpened = true;

                // Color modes are fetched only after the camera opens, because with UVC they come
                // from the camera handle.
                m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
                m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();

                if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.COLOR)) {
                    // COLOR alone is not a mixed request, so startStream opens it directly on this
                    // thread.
                    ret = imicamera.startStream(ImiStreamType.COLOR.toNative());
                }
            } else {
                m_Status.setStatus(ImiStatus.IMI_STATUS_open_Camera_openFailed, ret);
                ImiLog.e("Camera open failed ret = " + ret);
            }
            tmp_CameraErrorCode = ret;
            // Counted down on every outcome so AwaitThread is not kept waiting for this side.
            m_openDeviceLatch.countDown();
        }
    } // private class OpenCameraThread

    /**
     * Stops COLOR for a mixed stop and counts the stop latch down once, even after an exception.
     */
    private class StopCameraStreamThread implements Runnable {

        private final ImiDevice imidevice;

        public StopCameraStreamThread(ImiDevice imidevice) {
            this.imidevice = imidevice;
        }

        @Override
        public void run() {
            ImiLog.d("StopCameraStreamThread stopColorStream");
            try {
                m_Streams.get(ImiStreamType.COLOR).close();
                ImiLog.d("colorStream has stopped");
            } catch (IllegalStateException e) {
                ImiLog.e("IllegalStateException stop Camera stream");
            }

            m_stopStreamLatch.countDown();
        }
    } // private class StopCameraStreamThread

    /**
     * Does a mixed start on one thread: device streams first, with the same depth-like precedence
     * as the other start runnables, then COLOR. The codes go to tmp_DeviceErrorCode and
     * tmp_CameraErrorCode, and both latch counts are released at the end, so startStream's wait
     * ends when this runnable finishes.
     */
    private class StartMixCameraDeviceStreamThread implements Runnable {

        private final ImiDevice imidevice;
        private final int streamFlags;

        public StartMixCameraDeviceStreamThread(ImiDevice imidevice, int streamFlags) {
            this.imidevice = imidevice;
            this.streamFlags = streamFlags;
        }

        @Override
        public void run() {
            int ret = -1;
            ImiLog.d("StartDeviceStreamThread startDeviceStream");

            try {
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
                    ret = m_Streams.get(ImiStreamType.DEPTH).open();
                } else if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
                    ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
                } else if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
                    ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
                } else if (isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
                    ret = m_Streams.get(ImiStreamType.SKELETON).open();
                }
                if (isFlagOn(streamFlags, ImiStreamType.IR)) {
                    ret = m_Streams.get(ImiStreamType.IR).open();
                }
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
                    ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
                }
                if (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
                    ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
                }

                // COLOR's result is the camera code; ret keeps the device code.
                tmp_CameraErrorCode = m_Streams.get(ImiStreamType.COLOR).open();

            } catch (IllegalStateException e) {
                ImiLog.e("IllegalStateException start Device stream");
            }

            tmp_DeviceErrorCode = ret;
            // counts down for both the camera and the device stream
            m_startStreamLatch.countDown();
        	m_startStreamLatch.countDown();
        }
    } // private class StartMixCameraDeviceStreamThread

    /**
     * Device half of a split start: opens the flagged device streams, with DEPTH, DEPTH_SKELETON,
     * USER_INDEX_SKELETON, SKELETON taking precedence in that order, keeps the last code and
     * counts the start latch down once.
     */
    private class StartDeviceStreamThread implements Runnable {

        private final ImiDevice imidevice;
        private final int streamFlags;

        public StartDeviceStreamThread(ImiDevice imidevice, int streamFlags) {
            this.imidevice = imidevice;
            this.streamFlags = streamFlags;
        }

        @Override
        public void run() {
            int ret = -1;
            ImiLog.d("StartDeviceStreamThread startDeviceStream");

            try {
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
                    ret = m_Streams.get(ImiStreamType.DEPTH).open();
                } else if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
                    ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
                } else if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
                    ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
                } else if (isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
                    ret = m_Streams.get(ImiStreamType.SKELETON).open();
                }
                if (isFlagOn(streamFlags, ImiStreamType.IR)) {
                    ret = m_Streams.get(ImiStreamType.IR).open();
                }
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
                    ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
                }
                if (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
                    ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
                }

            } catch (IllegalStateException e) {
                ImiLog.e("IllegalStateException start Device stream");
            }

            tmp_DeviceErrorCode = ret;
            m_startStreamLatch.countDown();
        }
    } // private class StartDeviceStreamThread

    /**
     * Camera half of a split start: opens COLOR and counts the start latch down once.
     */
    private class StartCameraStreamThread implements Runnable {

        private final ImiDevice imidevice;

        public StartCameraStreamThread(ImiDevice imidevice) {
            this.imidevice = imidevice;
        }

        @Override
        public void run() {
            int ret = -1;
            ImiLog.d("StartCameraStreamThread startColorStream");

            try {
                ret = m_Streams.get(ImiStreamType.COLOR).open();
            } catch (IllegalStateException e) {
                ImiLog.e("IllegalStateException start Camera stream");
            }

            tmp_CameraErrorCode = ret;
            m_startStreamLatch.countDown();
        }
    } // private class StartCameraStreamThread

    /**
     * Closes every flagged device stream for a mixed stop and counts the stop latch down once;
     * close codes are not kept.
     */
    private class StopDeviceStreamThread implements Runnable {

        private final ImiDevice imidevice;
        private final int streamFlags;

        public StopDeviceStreamThread(ImiDevice imidevice, int streamFlags) {
            this.imidevice = imidevice;
            this.streamFlags = streamFlags;
        }

        @Override
        public void run() {
            ImiLog.d("StopDeviceStreamThread stopDeviceStream");

            try {
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
                    m_Streams.get(ImiStreamType.DEPTH).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
                    m_Streams.get(ImiStreamType.DEPTH_SKELETON).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
                    m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
                    m_Streams.get(ImiStreamType.SKELETON).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.IR)) {
                    m_Streams.get(ImiStreamType.IR).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
                    m_Streams.get(ImiStreamType.DEPTH_IR).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
                    m_Streams.get(ImiStreamType.FLOOD_IR).close();
                }
                ImiLog.d("device stream has stopped");
            } catch (IllegalStateException e) {
                ImiLog.e("IllegalStateException stop Device stream");
            }

            m_stopStreamLatch.countDown();
        }
    } // private class StopDeviceStreamThread

    private class AwaitThread implements Runnable {

        private final ImiDevice imidevice;
        private final CountDownLatch latch;
        private final int streamFlags;

        public AwaitThread(ImiDevice imidevice, CountDownLatch latch, int streamFlags) {
            this.imidevice = imidevice;
            this.latch = latch;
            this.streamFlags = streamFlags;
        }

        @Override
        public void run() {

            try {
                // Waits up to 120 s; a timeout gets no special handling, the state below decides.
                this.latch.await(60 * 2, TimeUnit.SECONDS);
                // Cleared before the checks because imidevice.close() below refuses while an open
                // is in progress.
                b_DeviceOpenning = false;
                // Success needs both halves open and every requested stream running.
                if (b_DeviceOpened && b_CameraOpened && isStreamOn(streamFlags)) {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
                    m_openlistener.onOpenDeviceSuccess();
                } else {
                	int deviceErrorCode = tmp_DeviceErrorCode;
                	int cameraErrorCode = tmp_CameraErrorCode;
                	
                    ImiLog.e("AwaitThread OPEN failed");
                    // The error codes were copied first because close() resets both fields to -1.
                    imidevice.close();
                    
                    String errMessage = "open device failed";
                    // The first matching case picks the message: busy, not UVC-compliant, invalid
                    // mode, code -9 on either side, then which side's stream start failed;
                    // otherwise the generic text stays.
                    if ((cameraErrorCode == ImiErrorCode.IMI_DEVICE_BUSY.toNative()) || (deviceErrorCode == ImiErrorCode.IMI_DEVICE_BUSY.toNative())) {
                    	errMessage = "device busy";
                    } else if ((cameraErrorCode == ImiErrorCode.IMI_INVALID_DEVICE.toNative()) || (deviceErrorCode == ImiErrorCode.IMI_INVALID_DEVICE.toNative())) {
                    	errMessage = "Device is not UVC-compliant";
                    } else if ((cameraErrorCode == ImiErrorCode.IMI_INVALID_MODE.toNative()) || (deviceErrorCode == ImiErrorCode.IMI_INVALID_MODE.toNative())) {
                    	errMessage = "Mode not supported";
                    } else if ((cameraErrorCode == -9) || (deviceErrorCode == -9)) {
                    	errMessage = "UVC pipe error";
                    } else if (b_CameraOpened && b_DeviceOpened && (cameraErrorCode != 0 && deviceErrorCode != 0)) {
                    	errMessage = "start Camera+Device stream failed";
                    } else if (cameraErrorCode != 0 && b_CameraOpened) {
                        errMessage = "start Camera stream failed";
                    } else if (deviceErrorCode != 0 && b_DeviceOpened) {
                        errMessage = "start Device stream failed";
                    }
                    
                    // The camera code wins when both are non-zero. When both are 0, the failure is
                    // reported as IMI_FAILURE.
                    if (cameraErrorCode != 0) {
                        m_openlistener.onOpenDeviceFailed("[" + cameraErrorCode + "] " + errMessage);
                    } else if (deviceErrorCode != 0) {
                        m_openlistener.onOpenDeviceFailed("[" + deviceErrorCode + "] " + errMessage);
                    } else {
                        m_openlistener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_FAILURE.toNative() + "] " + errMessage);
                    }
                }
            } catch (InterruptedException e) {
                ImiLog.e("awaitInTask OPEN failed catch " + e.toString());
            }

        }
    } // private class AwaitThread

    /**
     * Reads one COLOR frame with the full timeout for readNextMultiFrames, copies it into the
     * COLOR stream's reusable buffer and marks color as updated.
     */
    private class ColorFrameThread implements Runnable {
        @Override
        public void run() {
            ImiFrame m_ColorFrame = readNextFrame(ImiStreamType.COLOR, m_readMutilFrameTimeOut);
            if (m_ColorFrame != null) {
                // copy the frame data into the reusable color buffer
                ByteBuffer m_pBuffer = m_Streams.get(ImiStreamType.COLOR).m_multiBuffer;
                if (m_pBuffer == null || m_pBuffer.capacity() != m_ColorFrame.getData().capacity()) {
                    m_Streams.get(ImiStreamType.COLOR).m_multiBuffer = ByteBuffer.allocateDirect(m_ColorFrame.getData().capacity());
                    m_pBuffer = m_Streams.get(ImiStreamType.COLOR).m_multiBuffer;
                }
                ((Buffer) m_pBuffer).position(0);
                m_pBuffer.order(ByteOrder.nativeOrder());
                m_pBuffer.put(m_ColorFrame.getData());
                ((Buffer) m_pBuffer).position(0);
                m_multiFrames.colorFrame = m_ColorFrame;
                m_multiFrames.colorFrame.setData(m_pBuffer);
                m_multiUpdateColor = true;
            }
            m_multiLatch.countDown();
        }
    }

    /**
     * Pool runnable for the device side of a USB open: opens by fd, fills the mode caches, reads
     * the serial number and starts the device streams. With UVC it only stores the code and counts
     * the latch down; without UVC it ends the open and reports to the listener itself.
     */
    private class OpenDeviceThread implements Runnable {
        private final ImiDevice imidevice;
        private final int fd;
        private final UsbDevice device;
        private final int streamFlags;

        /**
         * fd is the requestId from the device permission callback.
         */
        public OpenDeviceThread(ImiDevice imidev, int fd, UsbDevice device, int streamFlags) {
            this.imidevice = imidev;
            this.fd = fd;
            this.device = device;
            this.streamFlags = streamFlags;
        }

        @Override
        public void run() {
            ImiLog.d("OpenDeviceThread openimidevice");
            int ret = -1;
            try {
                ret = imidevice.openDevice(device.getVendorId(),
                        device.getProductId(), fd, device.getDeviceName());
            } catch (java.lang.IllegalStateException e) {
                ImiLog.e("IllegalStateException open device");
                // ret stays -1, so the failure branch below runs as well.
                m_openlistener.onOpenDeviceFailed("[-1] InTask open device catch Exception = " + e.getMessage());
            }
            if (ret != 0) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_open_Device_openFailed, ret);
                ImiLog.e("Device open failed ret = " + ret);
            } else {
                ImiLog.d("Device Opened use " + (System.currentTimeMillis() - tmpDeviceTime));
                b_DeviceOpened = true;
                tmpDeviceTime = System.currentTimeMillis();
                // Mode caches are filled before any start so ImiStream.open can validate and apply
                // each stream's mode.
                m_Streams.get(ImiStreamType.IR).getSupportFrameMode();
                m_Streams.get(ImiStreamType.DEPTH).getSupportFrameMode();
                m_Streams.get(ImiStreamType.DEPTH_SKELETON).getSupportFrameMode();
                m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).getSupportFrameMode();
                m_Streams.get(ImiStreamType.SKELETON).getSupportFrameMode();
                m_Streams.get(ImiStreamType.DEPTH_IR).getSupportFrameMode();
                m_Streams.get(ImiStreamType.FLOOD_IR).getSupportFrameMode();
                m_Streams.get(ImiStreamType.IR).getCurrentFrameMode();
                m_Streams.get(ImiStreamType.DEPTH).getCurrentFrameMode();
                m_Streams.get(ImiStreamType.DEPTH_SKELETON).getCurrentFrameMode();
                m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).getCurrentFrameMode();
                m_Streams.get(ImiStreamType.SKELETON).getCurrentFrameMode();
                m_Streams.get(ImiStreamType.DEPTH_IR).getCurrentFrameMode();
                m_Streams.get(ImiStreamType.FLOOD_IR).getCurrentFrameMode();

                if (!bSupportUVC) {
                    m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
                    m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();
                }

                // getProperty needs b_DeviceOpened, which was set a few steps earlier.
                Object serialno = getProperty(1);
                m_DeviceAttribute = new ImiDeviceAttribute(device.getVendorId(),
                        (short) device.getProductId(), device.getDeviceId(),
                        serialno != null ? (String) serialno : "",
                        device.getDeviceName());
                if (bSupportUVC) {
                    if (isFlagOn(streamFlags, ImiStreamType.IR)) {
                        ret = imidevice.startStream(ImiStreamType.IR.toNative());
                    }
                    if (isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
                        ret = imidevice.startStream(ImiStreamType.DEPTH.toNative());
                    }
                    if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
                        ret = imidevice.startStream(ImiStreamType.DEPTH_SKELETON.toNative());
                    }
                    if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
                        ret = imidevice.startStream(ImiStreamType.USER_INDEX_SKELETON.toNative());
                    }
                    if (isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
                        ret = imidevice.startStream(ImiStreamType.SKELETON.toNative());
                    }
                    if (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
                        ret = imidevice.startStream(ImiStreamType.DEPTH_IR.toNative());
                    }
                    if (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
                        ret = imidevice.startStream(ImiStreamType.FLOOD_IR.toNative());
                    }
                } else {
                    // Without UVC, all flags including COLOR go to one startStream call on the
                    // device handle.
                    ret = imidevice.startStream(streamFlags);
                }
            }
            tmp_DeviceErrorCode = ret;
            // With UVC the waiting opener takes the result from tmp_DeviceErrorCode
            if (bSupportUVC) {
                m_openDeviceLatch.countDown();
            } else {
                // Cleared before the checks so the close() in the failure branch is not refused.
                b_DeviceOpenning = false;
                if (b_DeviceOpened && isStreamOn(streamFlags)) {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
                    m_openlistener.onOpenDeviceSuccess();
                } else {
                    // Copied before close(), which resets the field to -1.
                    int ret1 = tmp_DeviceErrorCode;
                    ImiLog.e("OPEN failed");
                    imidevice.close();
                    String msg = "open device failed";

                    if (ret1 == ImiErrorCode.IMI_DEVICE_BUSY.toNative()) {
                        msg = "device busy";
                    } else if (ret1 == ImiErrorCode.IMI_INVALID_DEVICE.toNative()) {
                        msg = "Device is not UVC-compliant";
                    } else if (ret1 == ImiErrorCode.IMI_INVALID_MODE.toNative()) {
                        msg = "Mode not supported";
                    }
                    m_openlistener.onOpenDeviceFailed("[" + ret + "]" + msg);
                }
            }

        }

    }

    /**
     * Per-type stream wrapper. A UVC color stream runs on the camera handle and every other stream
     * on the device handle.
     * Per-type stream state: handle, chosen and supported frame modes, flags and a direct buffer.
     */
    private class ImiStream {
        private ImiStreamType streamType;
        /**
         * -1 until imiOpenStream gives a handle; the UVC color stream never gets one.
         */
        private long streamHandle = -1;
        /**
         * Mode applied at each open; it starts from resetFrameMode's defaults and a successful
         * setFrameMode replaces it.
         */
        private ImiFrameMode frameMode = null;
        /**
         * Cache of supported modes; setFrameMode validates against it, and null makes every mode
         * fail validation.
         */
        private ArrayList<ImiFrameMode> supFrameModes = null;
        private boolean b_StreamOpened = false;
        /**
         * Java-side mirror state used for the UVC color stream, true by default.
         */
        private boolean b_StreamMirror = true;
        /**
         * Makes only the first frame after each open get logged.
         */
        private boolean b_GetFirstFrame = false;
        /**
         * Code of the last open attempt.
         */
        private int tmp_ErrorCode = 0;
        /**
         * Copy target reused by readNextMultiFrames; 921,600 bytes (640x480x3) for COLOR and
         * 614,400 (640x480x2) for the others, reallocated by the readers when a frame's size
         * differs.
         */
        public ByteBuffer m_multiBuffer = null;

        public ImiStream(ImiStreamType type) {
            this.streamType = type;
            resetFrameMode();
            if (type == ImiStreamType.COLOR)
                m_multiBuffer = ByteBuffer.allocateDirect(640 * 480 * 3);
            else
                m_multiBuffer = ByteBuffer.allocateDirect(640 * 480 * 2);
        }

        /**
         * Returns the stream to its state before any open, except that m_multiBuffer is kept.
         */
        public void reset() {
            streamHandle = -1;
            resetFrameMode();
            supFrameModes = null;
            b_StreamMirror = true;
            b_StreamOpened = false;
            b_GetFirstFrame = false;
            tmp_ErrorCode = 0;
        }

        /**
         * Every default is 640x480 at 30 fps except FLOOD_IR, which is 480x640.
         */
        private void resetFrameMode() {
            if (streamType == ImiStreamType.COLOR)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_RGB24, 640, 480, 30);
            else if (streamType == ImiStreamType.DEPTH)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT, 640, 480, 30);
            else if (streamType == ImiStreamType.IR)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_IR_16BIT, 640, 480, 30);
            else if (streamType == ImiStreamType.DEPTH_SKELETON)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT, 640, 480, 30);
            else if (streamType == ImiStreamType.USER_INDEX_SKELETON)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT, 640, 480, 30);
            else if (streamType == ImiStreamType.SKELETON)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT, 640, 480, 30);
            else if (streamType == ImiStreamType.DEPTH_IR)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_IR_16BIT, 640, 480, 30);
            else if (streamType == ImiStreamType.FLOOD_IR)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_IR_16BIT, 480, 640, 30);
        }

        /**
         * Checks that the owning side is open, that the stream isn't running and that the mode is
         * in the cached supported list, then applies it through the camera for UVC COLOR or
         * through the device otherwise. The new mode is stored only when the native call succeeds.
         */
        public int setFrameMode(ImiFrameMode newFrameMode) {

            if (streamType == ImiStreamType.COLOR && bSupportUVC && !b_CameraOpened) {
                return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
            }
            if (streamType == ImiStreamType.COLOR && !bSupportUVC && !b_DeviceOpened) {
                return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
            }
            if (streamType != ImiStreamType.COLOR && !b_DeviceOpened) {
                return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
            }
            if (this.b_StreamOpened) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_stream_is_running, ImiErrorCode.IMI_NOT_PERMITTED.toNative());
                ImiLog.w(streamNames.get(streamType) + " Stream is running, if setFrameMode please stop stream first");
                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }

            if (streamType == ImiStreamType.COLOR && !bSupportColorStream) {
                ImiLog.e("setFrameMode:this Device is not support Color stream");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }

            // Matching compares format and resolution, not frame rate: 640x480 RGB24 at 15 fps
            // passes when only 640x480 RGB24 at 30 fps is listed.
            if (!isFrameModeValid(newFrameMode, this.supFrameModes)) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_mode_invalid, ImiErrorCode.IMI_INVALID_PARAM.toNative());
                ImiLog.e("frameMode for " + streamNames.get(streamType) + " Stream is invalid");
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            int ret;

            if (streamType == ImiStreamType.COLOR && bSupportUVC) {
                ImiCameraFrameMode cameraFrameMode = FrameModeToCameraFrameMode(newFrameMode);
                ret = NativeMethods.nativeSetCameraFrameMode(m_cameraHandle, cameraFrameMode.getWidth(),
                        cameraFrameMode.getHeight(), cameraFrameMode.getPixelFormat().toNative(), cameraFrameMode.getFps());
                if (ret == 0) {
                    this.frameMode = newFrameMode;
                } else {
                    ImiLog.e("set frameMode for " + streamNames.get(streamType) + " failed");
                    if (b_DeviceOpenning) {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_Color_Failed, ret);
                    } else {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_Color_Failed, ret);
                    }
                }
            } else {
                // The stream is addressed by its native frame type through SFM.
                ret = NativeMethods.imiSetFrameMode(m_deviceHandle, SFM.get(streamType).toNative(),
                        newFrameMode.getResolutionX(),
                        newFrameMode.getResolutionY(),
                        newFrameMode.getFramerate(),
                        newFrameMode.getFormat().toNative(),
                        0);
                ret = NativeMethods.checkReturnStatus(ret);
                if (ret == 0) {
                    this.frameMode = newFrameMode;
                } else {
                    // Status code depends on whether the device is still being opened
                    switch (streamType) {
                        case COLOR:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_Color_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_Color_Failed, ret);
                            }
                            break;
                        case DEPTH:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_Depth_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_Depth_Failed, ret);
                            }
                            break;
                        case IR:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_IR_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_IR_Failed, ret);
                            }
                            break;
                        case DEPTH_SKELETON:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_DepthSK_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_DepthSK_Failed, ret);
                            }
                            break;
                        case USER_INDEX_SKELETON:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_UserIndex_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_UserIndex_Failed, ret);
                            }
                            break;
                        case SKELETON:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_Skeleton_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_Skeleton_Failed, ret);
                            }
                            break;
                        case DEPTH_IR:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_Depth_IR_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_Depth_IR_Failed, ret);
                            }
                            break;
                        case FLOOD_IR:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_FLOOD_IR_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_FLOOD_IR_Failed, ret);
                            }
                            break;
                    }
                    ImiLog.e(streamNames.get(streamType) + " SetFrameMode failed ret = " + ret);
                }
            }


            return ret;
        }

        /**
         * Returns null while the side that owns this stream is closed; otherwise asks the native
         * side, filling this.frameMode in place for device streams and replacing it with a
         * converted object for UVC COLOR. A device without color gets the stored default back.
         */
        public ImiFrameMode getCurrentFrameMode() {

            if (streamType == ImiStreamType.COLOR && bSupportUVC && !b_CameraOpened) {
                return null;
            }
            if (streamType == ImiStreamType.COLOR && !bSupportUVC && !b_DeviceOpened) {
                return null;
            }
            if (streamType != ImiStreamType.COLOR && !b_DeviceOpened) {
                return null;
            }

            if (streamType == ImiStreamType.COLOR) {
                if (!b_DeviceOpened && !b_CameraOpened) {
                    return this.frameMode;
                } else if (bSupportUVC && !b_CameraOpened) {
                    return this.frameMode;
                } else if (!bSupportUVC && !b_DeviceOpened) {
                    return this.frameMode;
                }
                if (!bSupportColorStream) {
                    ImiLog.e("getSupportFrameMode:this Device is not support Color stream");
                    return this.frameMode;
                }
            } else {
                if (!b_DeviceOpened) {
                    return this.frameMode;
                }
            }

            if (streamType != ImiStreamType.COLOR || (streamType == ImiStreamType.COLOR && !bSupportUVC)) {
                // The native return code is not checked.
                NativeMethods.imiGetCurrentFrameMode(m_deviceHandle, SFM.get(streamType).toNative(), this.frameMode);
            }

            if (streamType == ImiStreamType.COLOR && bSupportUVC) {
                ImiCameraFrameMode cameraFrameMode = new ImiCameraFrameMode();
                NativeMethods.nativeGetCameraCurrentFrameMode(m_cameraHandle, cameraFrameMode);
                this.frameMode = CameraFrameModeToFrameMode(cameraFrameMode);
            }

            return this.frameMode;
        }

        /**
         * A non-empty cached list is returned as it is, while a null or empty one is fetched
         * again. Locked on the stream so concurrent callers don't fill the list at the same time.
         */
        public ArrayList<ImiFrameMode> getSupportFrameMode() {
            synchronized (ImiStream.this) {
                if (this.supFrameModes != null && this.supFrameModes.size() > 0) {
                    ImiLog.e("framemode list is exist,no need get again!");
                    return this.supFrameModes;
                }

                ImiLog.e("getSupportFrameMode (" + streamType + "): start");

                if (streamType == ImiStreamType.COLOR) {
                    if (bSupportUVC && !b_CameraOpened) {
                        return null;
                    } else if (!bSupportUVC && !b_DeviceOpened) {
                        return null;
                    }
                    if (!bSupportColorStream) {
                        ImiLog.e("getSupportFrameMode:this Device is not support Color stream");
                        return null;
                    }
                } else {
                    if (!b_DeviceOpened) {
                        return null;
                    }
                }

                if (this.supFrameModes == null) {
                    this.supFrameModes = new ArrayList<ImiFrameMode>();
                }
                this.supFrameModes.clear();

                if (streamType == ImiStreamType.COLOR && bSupportUVC) {
                    ArrayList<ImiCameraFrameMode> cameraModes = new ArrayList<ImiCameraFrameMode>();
                    NativeMethods.nativeGetCameraSupportFrameModes(m_cameraHandle, cameraModes);
                    for (int i = 0; i < cameraModes.size(); i++) {
                        this.supFrameModes.add(CameraFrameModeToFrameMode(cameraModes.get(i)));
                    }
                } else {
                    // The list is returned whatever the native call reports.
                    int ret = NativeMethods.imiGetSupportFrameMode(m_deviceHandle, SFM.get(streamType).toNative(), this.supFrameModes);
                    ret = NativeMethods.checkReturnStatus(ret);
                }
                // The caller receives the cache itself, not a copy.
                return this.supFrameModes;
            }
        }

        private boolean isFrameModeValid(ImiFrameMode frameMode, ArrayList<ImiFrameMode> supModes) {
            boolean modeValid = false;
            if (supModes == null) {
                ImiLog.e(streamNames.get(streamType) + " supModes == null");
                return modeValid;
            }

            for (int i = 0; i < supModes.size(); i++) {
                ImiFrameMode mode = supModes.get(i);
                if (frameMode.getFormat() == mode.getFormat() && frameMode.getResolutionX() == mode.getResolutionX() && frameMode.getResolutionY() == mode.getResolutionY()) {
                    modeValid = true;
                    break;
                }
            }

            return modeValid;
        }

        /**
         * Applies the stored mode and starts the stream on its handle. The setFrameMode result is
         * logged and then replaced by the start result, so a rejected mode doesn't stop the start.
         * On IMI_A200, starting one side while the other side has a stream running turns frame
         * sync on, except DEPTH_IR on a portrait device.
         */
        public int open() {
            int ret = 0;

            if (b_StreamOpened) {
                String log = streamNames.get(streamType) + " stream is already started";
                ImiLog.w(log);
                return ImiErrorCode.IMI_OK.toNative();
            }

            if (streamType == ImiStreamType.COLOR && bSupportUVC) {
                tmpCameraTime = System.currentTimeMillis();
                ret = setFrameMode(frameMode);
                String log = streamNames.get(streamType) + " setFrameMode = " + ret + ", use " + (System.currentTimeMillis() - tmpCameraTime);
                ImiLog.d(log);
                tmpCameraTime = System.currentTimeMillis();
                ImiCameraFrameMode frameMode = FrameModeToCameraFrameMode(this.frameMode);
                ret = NativeMethods.nativeStartCameraStream(m_cameraHandle, frameMode.getWidth(), frameMode.getHeight(),
                        frameMode.getPixelFormat().toNative(), frameMode.getFps());
                if (ret == ImiErrorCode.IMI_OK.toNative()) {
                    log = streamNames.get(streamType) + " Stream Started use " + (System.currentTimeMillis() - tmpCameraTime);
                    ImiLog.d(log);
                    b_StreamOpened = true;

                    if (m_CurDeviceWrapper != null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) {
                        if (m_Streams.get(ImiStreamType.DEPTH).isOpened() || m_Streams.get(ImiStreamType.IR).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() || m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.SKELETON).isOpened() || m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() ||
                                m_Streams.get(ImiStreamType.FLOOD_IR).isOpened()) {
                            if (m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() && m_DeviceAttribute.isPortraitDevice()) {
                                ImiLog.d("portrait  deivce open depth_ir stream no need set sync");
                            } else {
                                syncFrames(true);
                            }
                        }
                    }
                } else {
                    if (b_DeviceOpenning) {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_UVC_Stream_Failed, ret);
                    } else {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_UVC_Failed, ret);
                    }
                    log = streamNames.get(streamType) + " stream start failed ret = " + ret;
                    ImiLog.e(log);
                }
                tmp_ErrorCode = ret;
            } else {
                tmpDeviceTime = System.currentTimeMillis();
                ret = setFrameMode(frameMode);
                String log = streamNames.get(streamType) + " setFrameMode = " + ret + ", use " + (System.currentTimeMillis() - tmpDeviceTime);
                ImiLog.d(log);
                tmpDeviceTime = System.currentTimeMillis();
                OutArg<Long> handle = new OutArg<Long>();
                // The new handle is kept only on success.
                ret = NativeMethods.checkReturnStatus(NativeMethods.imiOpenStream(m_deviceHandle, SFM.get(streamType).toNative(), handle));
                if (ret == ImiErrorCode.IMI_OK.toNative()) {
                    log = streamNames.get(streamType) + " Stream Started use " + (System.currentTimeMillis() - tmpDeviceTime);
                    ImiLog.d(log);
                    streamHandle = handle.mData;

                    if (m_CurDeviceWrapper != null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) {
                        if (streamType == ImiStreamType.IR || streamType == ImiStreamType.DEPTH || streamType == ImiStreamType.DEPTH_SKELETON ||
                                streamType == ImiStreamType.USER_INDEX_SKELETON || streamType == ImiStreamType.SKELETON || streamType == ImiStreamType.DEPTH_IR ||
                                streamType == ImiStreamType.FLOOD_IR) {
                            if (m_Streams.get(ImiStreamType.COLOR).isOpened()) {
                                if (streamType == ImiStreamType.DEPTH_IR && m_DeviceAttribute.isPortraitDevice()) {
                                    ImiLog.d("portrait  deivce open depth_ir stream no need set sync");
                                } else {
                                    syncFrames(true);
                                }
                            }
                        }
                    }
                    // Marked open after the sync step, so this stream's isOpened() is still false
                    // while syncFrames runs.
                    b_StreamOpened = true;
                } else {
                    switch (streamType) {
                        case COLOR:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_Color_Stream_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_Color_Failed, ret);
                            }
                            break;
                        case DEPTH:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_Depth_Stream_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_Depth_Failed, ret);
                            }
                            break;
                        case IR:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_IR_Stream_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_IR_Failed, ret);
                            }
                            break;
                        case DEPTH_SKELETON:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_DepthSK_Stream_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_DepthSK_Failed, ret);
                            }
                            break;
                        case USER_INDEX_SKELETON:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_UserIndex_Stream_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_UserIndex_Failed, ret);
                            }
                            break;
                        case SKELETON:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_Skeleton_Stream_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_Skeleton_Failed, ret);
                            }
                            break;
                        case DEPTH_IR:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_Depth_IR_Stream_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_Depth_IR_Failed, ret);
                            }
                            break;
                        case FLOOD_IR:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_FLOOD_IR_Stream_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_FLOOD_IR_Failed, ret);
                            }
                            break;
                    }
                    log = streamNames.get(streamType) + " stream start failed ret = " + ret;
                    ImiLog.e(log);
                }

                tmp_ErrorCode = ret;
            }

            return ret;
        }

        /**
         * On IMI_A200, turns sync off when the other side still has a stream running, then stops
         * the stream. The open flags are cleared only on success, so a failed close leaves the
         * stream counted as running.
         */
        public int close() {
            int ret = 0;

            if (!b_StreamOpened) {
                return ImiErrorCode.IMI_OK.toNative();
            }

            if (streamType == ImiStreamType.COLOR && bSupportUVC) {
                if (m_CurDeviceWrapper != null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) {
                    if (m_Streams.get(ImiStreamType.DEPTH).isOpened() || m_Streams.get(ImiStreamType.IR).isOpened() ||
                            m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() || m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                            m_Streams.get(ImiStreamType.SKELETON).isOpened() || m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() ||
                            m_Streams.get(ImiStreamType.FLOOD_IR).isOpened()) {
                        if (m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() && m_DeviceAttribute.isPortraitDevice()) {
                            ImiLog.d("portrait  deivce close depth_ir stream no need set sync");
                        } else {
                            syncFrames(false);
                        }
                    }
                }

                tmpCameraTime = System.currentTimeMillis();
                ret = NativeMethods.nativeStopCameraStream(m_cameraHandle);
                String log;
                if (ret == ImiErrorCode.IMI_OK.toNative()) {
                    log = streamNames.get(streamType) + " stream Stoped use " + (System.currentTimeMillis() - tmpCameraTime);
                    ImiLog.d(log);
                    b_StreamOpened = false;
                    b_GetFirstFrame = false;
                } else {
                    log = streamNames.get(streamType) + " stream stop failed ret = " + ret;
                    ImiLog.e(log);
                }
            } else {
                if (m_CurDeviceWrapper != null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) {
                    if (streamType == ImiStreamType.IR || streamType == ImiStreamType.DEPTH || streamType == ImiStreamType.DEPTH_SKELETON ||
                            streamType == ImiStreamType.USER_INDEX_SKELETON || streamType == ImiStreamType.SKELETON || streamType == ImiStreamType.DEPTH_IR ||
                            streamType == ImiStreamType.FLOOD_IR) {
                        if (m_Streams.get(ImiStreamType.COLOR).isOpened()) {
                            if (streamType == ImiStreamType.DEPTH_IR && m_DeviceAttribute.isPortraitDevice()) {
                                ImiLog.d("portrait  deivce close depth_ir stream no need set sync");
                            } else {
                                syncFrames(false);
                            }
                        }
                    }
                }

                tmpDeviceTime = System.currentTimeMillis();
                ret = NativeMethods.checkReturnStatus(NativeMethods.imiCloseStream(streamHandle));
                String log;
                if (ret == ImiErrorCode.IMI_OK.toNative()) {
                    log = streamNames.get(streamType) + " stream Stoped use " + (System.currentTimeMillis() - tmpDeviceTime);
                    ImiLog.d(log);
                    streamHandle = -1;
                    b_StreamOpened = false;
                    b_GetFirstFrame = false;
                } else {
                    log = streamNames.get(streamType) + " stream stop failed ret = " + ret;
                    ImiLog.e(log);
                }
            }

            return ret;
        }

        /**
         * Reads from the camera for UVC COLOR and from the stream handle otherwise. The pixel
         * format comes from the stored mode, not from the read frame; UVC frames keep the camera's
         * picture mode while device frames are marked NORMAL. Returns null on a non-zero code or
         * an empty result.
         */
        public ImiFrame readNextFrame(int request_time) {
            ImiFrame frame = null;

            if (streamType == ImiStreamType.COLOR && bSupportUVC) {
                OutArg<ImiCameraFrame> cFrame = new OutArg<ImiCameraFrame>();
                int ret = NativeMethods.nativeReadNextFrame(m_cameraHandle, request_time, cFrame);
                if (ret == 0) {
                    ImiCameraFrame camFrame = cFrame.mData;
                    if (camFrame != null) {
                        frame = new ImiFrame(ImiStreamType.COLOR.toNative(),frameMode.getFormat().toNative(),camFrame.getFrameNum(),camFrame.getFps(),
                                camFrame.getWidth(),camFrame.getHeight(),camFrame.getSize(),camFrame.getTimeStamp(),camFrame.getData(),
                                null,camFrame.getRotationAngle(),camFrame.getBitPerPixel(),camFrame.getPictureMode());
                        if(!b_GetFirstFrame){
                            b_GetFirstFrame = true;
                            ImiLog.i(("get first "+streamNames.get(streamType) + "(uvc) frame"));
                        }
                    }
                }
            } else {
                OutArg<ImiImageFrame> iFrame = new OutArg<ImiImageFrame>();
                int ret = NativeMethods.imiReadNextFrame(streamHandle, iFrame, request_time);
                if (ret == 0) {
                    ImiImageFrame imageFrame = iFrame.mData;
                    if (imageFrame != null) {
                        // The frame type is taken from the native frame through FSM, so it names
                        // the stream the data came from.
                        frame = new ImiFrame(FSM.get(ImiFrameType.fromNative(imageFrame.getType())).toNative(), frameMode.getFormat().toNative(), imageFrame.getFrameNum(),
                                imageFrame.getFps(),imageFrame.getWidth(),imageFrame.getHeight(),imageFrame.getSize(),imageFrame.getTimeStamp(),
                                imageFrame.getData(),imageFrame.getSkeletonData(),imageFrame.getRotationAngle(),imageFrame.getBitPerPixel(),ImiPictureType.IMI_PICTURE_TYPE_NORMAL.toNative());
                        if(!b_GetFirstFrame){
                            b_GetFirstFrame = true;
                            ImiLog.i(("get first "+streamNames.get(streamType) + " frame"));
                        }
                    }
                }
            }

            return frame;
        }

        public long getHandle(){
            return streamHandle;
        }

        public boolean isOpened() {
            return b_StreamOpened;
        }

        public void setMirror(boolean bMirror) {
            b_StreamMirror = bMirror;
        }

        public boolean isMirror() {
            return b_StreamMirror;
        }
    }

    /**
     * Frame description whose only mutable part is its data buffer, which setData repoints; the
     * multi-frame code uses that to swap in copies. type holds an ImiStreamType native value.
     */
    public static class ImiFrame {
        private int type;
        private int mPixelFormat;
        /**
         * GetFramesTask reads and clamps this field directly on DEPTH_IR frames when deriving the
         * IR timestamp.
         */
        private int frameNum;
        private int fps;
        private int width;
        private int height;
        private int size;

        private long timeStamp;
        private ByteBuffer mData;
        private ImiSkeletonData[] skeletonDatas = null;

        /**
         * Stored as native ints and converted through fromNative by the getters on each call.
         */
        private int rotationAngle;
        private int bitPerPixel;
        private int pictureType;

        public int getType() {
            return this.type;
        }

        public int getmPixelFormat() { return this.mPixelFormat; }

        public int getFrameNum() {
            return this.frameNum;
        }

        public long getTimeStamp() {
            return this.timeStamp;
        }

        public int getFps() {
            return this.fps;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        public ByteBuffer getData() {
            return mData;
        }

        public void setData(ByteBuffer data) {
            this.mData = data;
        }

        public ImiSkeletonData[] getSkeletonData() {
            return this.skeletonDatas;
        }

        public int getSize() {return this.size;}

        public ImiRotationAngle getRotationAngle() { return ImiRotationAngle.fromNative(this.rotationAngle); }

        public ImiPictureType getPictureType(){ return ImiPictureType.fromNative(this.pictureType); }

        public ImiBitPerPixelType getBitPerPixelType() { return ImiBitPerPixelType.fromNative(this.bitPerPixel); }

        public ImiFrame(int type, int mPixelFormat, int frameNum, int fps, int width, int height, int size, long timeStamp,ByteBuffer data,
                        ImiSkeletonData[] skeletonDatas, int rotationAngle,int bitPerPixel,int pictureType) {
            this.type = type;
            this.mPixelFormat = mPixelFormat;
            this.frameNum = frameNum;
            this.fps = fps;
            this.width = width;
            this.height = height;
            this.size = size;
            this.timeStamp = timeStamp;
            this.mData = data;

            this.skeletonDatas = skeletonDatas;

            this.rotationAngle = rotationAngle;
            this.bitPerPixel = bitPerPixel;
            this.pictureType = pictureType;
        }
    }

    /**
     * GetFramesTask produces DEPTH_COLOR, IR_COLOR and COLOR groups; NONE is the default of a new
     * ImiGroupFrames.
     */
    public enum ImiGroupFrameType
    {
        NONE,
        DEPTH_COLOR,           ///<Depth frame + Color frame
        IR_COLOR,              ///<IR frame + Color frame
        COLOR,                 ///<Color frame Only
        IR,                    ///<IR frame Only
        DEPTH,                 ///<Depth frame Only
    }

    /**
     * Holds the last status code and native error written by any call or worker thread; setStatus
     * overwrites both, so only the latest problem is kept.
     */
    public static class ImiStatus
    {
        public static final int IMI_STATUS_NO_ERROR	                                            = 0;
        public static final int IMI_STATUS_open_context_is_null	                                = 1;
        public static final int IMI_STATUS_open_streamFlags_invalid	                            = 2;
        public static final int IMI_STATUS_open_listener_is_null	                            = 3;
        public static final int IMI_STATUS_open_is_opening	                                    = 4;
        public static final int IMI_STATUS_open_no_device_found	                                = 5;
        public static final int IMI_STATUS_open_not_support_streams	                            = 6;
        public static final int IMI_STATUS_open_not_support_Color	                            = 7;
        public static final int IMI_STATUS_open_not_support_Color_IR_together	                = 8;
        public static final int IMI_STATUS_open_not_support_Depth_IR_together	                = 9;
        public static final int IMI_STATUS_open_not_support_Depth_5_together	                = 10;
        public static final int IMI_STATUS_open_was_opened	                                    = 11;
        public static final int IMI_STATUS_open_Device_already_PermissionGranted	                = 12;
        public static final int IMI_STATUS_open_Camera_already_PermissionGranted	            = 13;
        public static final int IMI_STATUS_open_Device_PermissionDenied	                        = 14;
        public static final int IMI_STATUS_open_Camera_PermissionDenied	                        = 15;
        public static final int IMI_STATUS_open_Device_openFailed	                            = 16;
        public static final int IMI_STATUS_open_Camera_openFailed	                            = 17;
        public static final int IMI_STATUS_open_ImiDevice_was_destroyed	                        = 18;
        public static final int IMI_STATUS_open_start_UVC_Stream_Failed	                        = 19;
        public static final int IMI_STATUS_open_start_Color_Stream_Failed	                    = 20;
        public static final int IMI_STATUS_open_start_Depth_Stream_Failed	                    = 21;
        public static final int IMI_STATUS_open_start_IR_Stream_Failed                           = 22;
        public static final int IMI_STATUS_open_start_Depth_IR_Stream_Failed                   = 23;
        public static final int IMI_STATUS_open_start_UserIndex_Stream_Failed	                = 24;
        public static final int IMI_STATUS_open_start_DepthSK_Stream_Failed	                    = 25;
        public static final int IMI_STATUS_open_start_Skeleton_Stream_Failed	                = 26;
        /**
         * Codes are not in declaration order: the FLOOD_IR entries take 36, 37, 69 and 70, and 38
         * to 43 are not assigned.
         */
        public static final int IMI_STATUS_open_start_FLOOD_IR_Stream_Failed	                = 36;
        public static final int IMI_STATUS_open_SyncFrames_Failed	                            = 27;
        public static final int IMI_STATUS_open_setFrameMode_UVC_Failed	                        = 28;
        public static final int IMI_STATUS_open_setFrameMode_Color_Failed	                    = 29;
        public static final int IMI_STATUS_open_setFrameMode_Depth_Failed	                    = 30;
        public static final int IMI_STATUS_open_setFrameMode_IR_Failed	                        = 31;
        public static final int IMI_STATUS_open_setFrameMode_Depth_IR_Failed	                = 32;
        public static final int IMI_STATUS_open_setFrameMode_UserIndex_Failed	                = 33;
        public static final int IMI_STATUS_open_setFrameMode_DepthSK_Failed	                    = 34;
        public static final int IMI_STATUS_open_setFrameMode_Skeleton_Failed	                = 35;
        public static final int IMI_STATUS_open_setFrameMode_FLOOD_IR_Failed	                = 37;

        public static final int IMI_STATUS_startStream_device_not_opened	                    = 44;
        public static final int IMI_STATUS_startStream_streamFlags_invalid	                    = 45;
        public static final int IMI_STATUS_startStream_not_support_streams	                    = 46;
        public static final int IMI_STATUS_startStream_not_support_Color_IR_together	        = 47;
        public static final int IMI_STATUS_startStream_not_support_Depth_IR_together	        = 48;
        public static final int IMI_STATUS_startStream_not_support_Depth_5_together	            = 49;
        public static final int IMI_STATUS_startStream_UVC_Failed	                            = 50;
        public static final int IMI_STATUS_startStream_Color_Failed	                            = 51;
        public static final int IMI_STATUS_startStream_Depth_Failed	                            = 52;
        public static final int IMI_STATUS_startStream_IR_Failed                                 = 53;
        public static final int IMI_STATUS_startStream_Depth_IR_Failed                         = 54;
        public static final int IMI_STATUS_startStream_UserIndex_Failed	                        = 55;
        public static final int IMI_STATUS_startStream_DepthSK_Failed	                        = 56;
        public static final int IMI_STATUS_startStream_Skeleton_Failed	                        = 57;
        public static final int IMI_STATUS_startStream_FLOOD_IR_Failed	                        = 69;
        public static final int IMI_STATUS_startStream_SyncFrames_Failed	                    = 58;
        public static final int IMI_STATUS_startStream_setFrameMode_UVC_Failed	                = 59;
        public static final int IMI_STATUS_startStream_setFrameMode_Color_Failed	            = 60;
        public static final int IMI_STATUS_startStream_setFrameMode_Depth_Failed	                = 61;
        public static final int IMI_STATUS_startStream_setFrameMode_IR_Failed                   = 62;
        public static final int IMI_STATUS_startStream_setFrameMode_Depth_IR_Failed              = 63;
        public static final int IMI_STATUS_startStream_setFrameMode_UserIndex_Failed            = 64;
        public static final int IMI_STATUS_startStream_setFrameMode_DepthSK_Failed              = 65;
        public static final int IMI_STATUS_startStream_setFrameMode_Skeleton_Failed             = 66;
        public static final int IMI_STATUS_startStream_setFrameMode_FLOOD_IR_Failed             = 70;
        public static final int IMI_STATUS_startStream_setFrameMode_mode_invalid                = 67;
        public static final int IMI_STATUS_startStream_setFrameMode_stream_is_running            = 68;

        /**
         * Static, and refilled by every ImiStatus constructor; each code maps to a fixed message.
         */
        private static HashMap<Integer, String> statusMap = new HashMap<Integer, String>();

        private int status  = 0;
        private String statusInfo = "no error";
        private int errCode = 0;

        public ImiStatus(){
            statusMap.put(IMI_STATUS_NO_ERROR	                         , "no error");
            statusMap.put(IMI_STATUS_open_context_is_null	             , "[open] parameter context is null");
            statusMap.put(IMI_STATUS_open_streamFlags_invalid	         , "[open] parameter streamFlags invalid");
            statusMap.put(IMI_STATUS_open_listener_is_null	             , "[open] parameter listener is null");
            statusMap.put(IMI_STATUS_open_is_opening	                 , "[open] Device is opening");
            statusMap.put(IMI_STATUS_open_no_device_found	             , "[open] no device found");
            statusMap.put(IMI_STATUS_open_not_support_streams	         , "[open] not support streams");
            statusMap.put(IMI_STATUS_open_not_support_Color	             , "[open] not support Color");
            statusMap.put(IMI_STATUS_open_not_support_Color_IR_together	 , "[open] not support Color+IR together");
            statusMap.put(IMI_STATUS_open_not_support_Depth_IR_together	 , "[open] not support Depth+IR together");
            statusMap.put(IMI_STATUS_open_not_support_Depth_5_together	 , "[open] not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
            statusMap.put(IMI_STATUS_open_was_opened	                 , "[open] Device was opened");
            statusMap.put(IMI_STATUS_open_Device_already_PermissionGranted	          , "[open] Device already PermissionGranted");
            statusMap.put(IMI_STATUS_open_Camera_already_PermissionGranted	          , "[open] Camera already PermissionGranted");
            statusMap.put(IMI_STATUS_open_Device_PermissionDenied	                  , "[open] Device PermissionDenied");
            statusMap.put(IMI_STATUS_open_Camera_PermissionDenied	                  , "[open] Camera PermissionDenied");
            statusMap.put(IMI_STATUS_open_Device_openFailed	                          , "[open] Device openFailed");
            statusMap.put(IMI_STATUS_open_Camera_openFailed	                          , "[open] Camera openFailed");
            statusMap.put(IMI_STATUS_open_ImiDevice_was_destroyed	                 , "[open] ImiDevice was destroyed");
            statusMap.put(IMI_STATUS_open_start_UVC_Stream_Failed	                  , "[open] start UVC Stream Failed");
            statusMap.put(IMI_STATUS_open_start_Color_Stream_Failed	                  , "[open] start Color Stream Failed");
            statusMap.put(IMI_STATUS_open_start_Depth_Stream_Failed	                  , "[open] start Depth Stream Failed");
            statusMap.put(IMI_STATUS_open_start_IR_Stream_Failed                       , "[open] start IR Stream Failed");
            statusMap.put(IMI_STATUS_open_start_Depth_IR_Stream_Failed              , "[open] start Depth_IR Stream Failed");
            statusMap.put(IMI_STATUS_open_start_UserIndex_Stream_Failed	              , "[open] start UserIndex Stream Failed");
            statusMap.put(IMI_STATUS_open_start_DepthSK_Stream_Failed	              , "[open] start DepthSK Stream Failed");
            statusMap.put(IMI_STATUS_open_start_Skeleton_Stream_Failed	              , "[open] start Skeleton Stream Failed");
            statusMap.put(IMI_STATUS_open_start_FLOOD_IR_Stream_Failed	              , "[open] start FLOOD_IR Stream Failed");
            statusMap.put(IMI_STATUS_open_SyncFrames_Failed	                          , "[open] SyncFrames Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_UVC_Failed	                  , "[open] setFrameMode UVC Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_Color_Failed	                  , "[open] setFrameMode Color Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_Depth_Failed	                  , "[open] setFrameMode Depth Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_IR_Failed                       , "[open] setFrameMode IR Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_Depth_IR_Failed              , "[open] setFrameMode Depth_IR Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_UserIndex_Failed	              , "[open] setFrameMode UserIndex Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_DepthSK_Failed	              , "[open] setFrameMode DepthSK Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_Skeleton_Failed	              , "[open] setFrameMode Skeleton Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_FLOOD_IR_Failed	              , "[open] setFrameMode FLOOD_IR Failed");
            statusMap.put(IMI_STATUS_startStream_device_not_opened	                  , "[startStream] device not opened");
            statusMap.put(IMI_STATUS_startStream_streamFlags_invalid	              , "[startStream] streamFlags invalid");
            statusMap.put(IMI_STATUS_startStream_not_support_streams	              , "[startStream] not support streams");
            statusMap.put(IMI_STATUS_startStream_not_support_Color_IR_together	      , "[startStream] not support Color+IR together");
            statusMap.put(IMI_STATUS_startStream_not_support_Depth_IR_together	      , "[startStream] not support Depth+IR together");
            statusMap.put(IMI_STATUS_startStream_not_support_Depth_5_together	      , "[startStream] not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
            statusMap.put(IMI_STATUS_startStream_UVC_Failed	                          , "[startStream] start UVC Failed");
            statusMap.put(IMI_STATUS_startStream_Color_Failed	                      , "[startStream] start Color Failed");
            statusMap.put(IMI_STATUS_startStream_Depth_Failed	                      , "[startStream] start Depth Failed");
            statusMap.put(IMI_STATUS_startStream_IR_Failed                             , "[startStream] start IR Failed");
            statusMap.put(IMI_STATUS_startStream_Depth_IR_Failed                    , "[startStream] start Depth_IR Failed");
            statusMap.put(IMI_STATUS_startStream_UserIndex_Failed	                  , "[startStream] start UserIndex Failed");
            statusMap.put(IMI_STATUS_startStream_DepthSK_Failed	                      , "[startStream] start DepthSK Failed");
            statusMap.put(IMI_STATUS_startStream_Skeleton_Failed	                  , "[startStream] start Skeleton Failed");
            statusMap.put(IMI_STATUS_startStream_FLOOD_IR_Failed	                  , "[startStream] start FLOOD_IR Failed");
            statusMap.put(IMI_STATUS_startStream_SyncFrames_Failed	                  , "[startStream] SyncFrames Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_UVC_Failed	          , "[startStream] setFrameMode UVC Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_Color_Failed	      , "[startStream] setFrameMode Color Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_Depth_Failed	      , "[startStream] setFrameMode Depth Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_IR_Failed               , "[startStream] setFrameMode IR Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_Depth_IR_Failed      , "[startStream] setFrameMode Depth_IR Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_UserIndex_Failed	      , "[startStream] setFrameMode UserIndex Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_DepthSK_Failed	      , "[startStream] setFrameMode DepthSK Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_Skeleton_Failed	      , "[startStream] setFrameMode Skeleton Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_FLOOD_IR_Failed	      , "[startStream] setFrameMode FLOOD_IR Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_mode_invalid	      , "[startStream] setFrameMode mode invalid");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_stream_is_running	      , "[startStream] setFrameMode stream is running, please stop first");
        }

        public void setStatus(int status, int errCode){
            this.status = status;
            this.errCode = errCode;
        }

        public int getStatus(){
            return status;
        }

        /**
         * Looks up the message for the current code and also stores it in statusInfo.
         */
        public String getStatusInfo(){
            return statusInfo = statusMap.get(status);
        }

        public int getErrCode(){
            return errCode;
        }
    }

    /**
     * Plain mutable holder with public fields. All four are 0 until assigned, and nothing here
     * checks that width or height is positive.
     * Field order matches the four ints written for property 263.
     */
    public static class ImiIRRect
    {
        public int x;
        public int y;
        public int width;
        public int height;
    }
}
