package com.drarelio.api.iminect;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImiDevice {
    private static ImiDriverInfo m_driverInfo;
    private static ImiDevice m_Device;

    private Context m_context = null;
    private ImiUsbPermissionHelper m_UsbHelper = null;
    private ImiUsbPermissionHelper.ImiDeviceWrapper m_Dw = null;
    private OpenDeviceListener m_openlistener = null;

    private long m_deviceHandle = -1;
    private long m_cameraHandle = -1;

    private ImiDeviceAttribute m_DeviceAttribute = null;
    private boolean bSupportUVC = false;
    private boolean bSupportColorStream = true;
    private static final long timediffmax=60000;
    private static final long timediffmin=20000;
    private static final long depthcolortimediffmax=20000;
    private static final long ircolortimediff=20000;
    private static final long depthcolortimediffmin=-10000;

    private boolean b_DeviceOpened = false;
    private boolean b_CameraOpened = false;
    private boolean b_DeviceOpenning = false;
    /**
     * Volatile because it is read from threads other than the one that sets it.
     */
    private volatile boolean b_DeviceClosing = false;

    private boolean b_DevicePermissionGranted = false;
    private boolean b_CameraPermissionGranted = false;

    private boolean b_StreamStarting = false;
    private boolean b_StreamStopping = false;

    private boolean b_EnableFramesSync = true;
    private boolean b_SyncFramesOn = false;
    private boolean b_SyncFramesExecuting = false;

    private int m_CameraAEMode = 0;

    private int tmp_CameraErrorCode = -1;
    private int tmp_DeviceErrorCode = -1;

    private ImiStatus m_Status = null;

    private boolean b_Instance = false;

    private DeviceStateListener m_deviceStateListener = null;

    private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;

    private CountDownLatch m_openDeviceLatch = null;
    private CountDownLatch m_startStreamLatch = null;
    private CountDownLatch m_stopStreamLatch = null;

    private HashMap<ImiStreamType, ImiFrameType> SFM = new HashMap<>();
    private HashMap<ImiFrameType, ImiStreamType> FSM = new HashMap<>();
    private HashMap<ImiStreamType, String> streamNames = new HashMap<>();

    private HashMap<ImiStreamType, ImiStream> m_Streams = new HashMap<>();
    private Timer m_timer = null;

    private boolean bGroupFrame = false;
    private Queue<ImiFrame> colorFrameQueue = new LinkedList<>();
    private Queue<ImiGroupFrames> groupFramesQueueback = new LinkedList<>();
    private Queue<ByteBuffer> colorDataQueueFree = new LinkedList<>();
    private Queue<ByteBuffer> depthirDataQueueFree = new LinkedList<>();
    private byte[] depthirBuffer;
    private ImiGroupFrames groupFrames = new ImiGroupFrames();
    private Queue<ImiGroupFrames> groupFramesQueueFront = new LinkedList<>();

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

    public enum ImiStreamType{
        COLOR(1),
        DEPTH(2),
        IR(4),
        DEPTH_SKELETON(8),
        USER_INDEX_SKELETON(16),
        SKELETON(32),
        /**
         * One stream that carries depth and IR together, with its own bit apart from DEPTH and IR.
         */
        DEPTH_IR(64),  // combine DEPTH & IR to DEPTH_IR
        FLOOD_IR(128),
        ;

        private final int mValue;

        ImiStreamType(int mValue)
        {
            this.mValue = mValue;
        }

        public int toNative()
        {
            return mValue;
        }

        /**
         * Matches a single stream value only. A combined mask such as 3 (COLOR|DEPTH) or any
         * unknown value throws NoSuchElementException.
         */
        public static ImiStreamType fromNative(int value) {
            for(ImiStreamType v : values()) {
                if(v.mValue == value) {
                    return v;
                }
            }
            throw new NoSuchElementException();
        }
    }

    private ImiMultiFrames m_multiFrames = new ImiMultiFrames();

    private final int MIN_STREAM_FLAGS;
    private final int MAX_STREAM_FLAGS;
    // exposure times
    private int[] EXP_TIMES;
    private long tmpDeviceTime;
    private long tmpCameraTime;
    private ExecutorService m_multiFrameThreadPool;
    private int m_readMutilFrameTimeOut;
    private int m_readMutilFrameOtherTimeOut;
    private CountDownLatch m_multiLatch;
    private boolean m_multiUpdateColor;
    private boolean m_multiUpdateDepthorIR;

    private ImiDevice(ImiUsbPermissionHelper.ImiDeviceWrapper dw)
    {
        MIN_STREAM_FLAGS = 0;
        // All stream bits OR'd together: 2|1|4|8|16|32|64|128 = 255, so valid flag masks lie in
        // 0..255.
        MAX_STREAM_FLAGS = ImiStreamType.DEPTH.toNative() | ImiStreamType.COLOR.toNative() | ImiStreamType.IR.toNative()
                | ImiStreamType.DEPTH_SKELETON.toNative() | ImiStreamType.USER_INDEX_SKELETON.toNative()
                | ImiStreamType.SKELETON.toNative() | ImiStreamType.DEPTH_IR.toNative()
                | ImiStreamType.FLOOD_IR.toNative();
        // Each entry is about half the one before, from 5000 down to 1.
        EXP_TIMES = new int[]{5000, 2500, 1250, 625, 312, 156, 78, 39, 20, 10, 5, 2, 1};
        tmpDeviceTime = 0;
        tmpCameraTime = 0;
        // Four worker threads are created per instance; destroyImp shuts them down.
        m_multiFrameThreadPool = Executors.newFixedThreadPool(4);
        m_readMutilFrameTimeOut = 0;
        m_readMutilFrameOtherTimeOut = 5;
        m_multiLatch = null;
        m_multiUpdateColor = false;
        m_multiUpdateDepthorIR = false;

        m_Status = new ImiStatus();

        SFM.put(ImiStreamType.COLOR, ImiFrameType.COLOR);
        SFM.put(ImiStreamType.DEPTH, ImiFrameType.DEPTH);
        SFM.put(ImiStreamType.IR, ImiFrameType.IR);
        SFM.put(ImiStreamType.DEPTH_SKELETON, ImiFrameType.DEPTH_SKELETON);
        SFM.put(ImiStreamType.USER_INDEX_SKELETON, ImiFrameType.USER_INDEX_SKELETON);
        SFM.put(ImiStreamType.SKELETON, ImiFrameType.SKELETON);
        SFM.put(ImiStreamType.DEPTH_IR, ImiFrameType.DEPTH_IR);
        SFM.put(ImiStreamType.FLOOD_IR, ImiFrameType.FLOOD_IR);

        // Exact inverse of SFM; a new stream type must be added to SFM, FSM, streamNames and
        // m_Streams together.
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
     * The Model key is rewritten when it differs from Build.MODEL. bindSmallCpu is reset to
     * "false" unless it is exactly "true" or "false". The file is saved every time.
     */
    private void updateSystemIniFile(){
        Context context = (Context) getApplicationByReflection();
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
     * Returns false before setContext has created a helper. The listener is kept only when the
     * helper accepts it, so setContext can register it again.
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

    public boolean removeDeviceStateListener(DeviceStateListener listener)
    {
        if (null != m_UsbHelper && m_UsbHelper.removeDeviceListener(listener))
        {
            // Only one listener is remembered, so removing it clears the slot whatever else was
            // registered.
            m_deviceStateListener = null;
            return true;
        }

        return false;
    }

    /**
     * Gets the Application without a Context argument; any reflection failure is printed and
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
     * Returns null until ImiNect is initialized. The shared instance has no device wrapper, and
     * b_Instance marks it so destroy() tears down only this object, not ones from getDeviceList.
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
            // m_driverInfo is static, so this overwrites whatever a previous getDeviceList call
            // stored.
            m_Device = new ImiDevice(null);
            m_Device.b_Instance = true;
        }

        return m_Device;
    }

    public static List<ImiDevice> getDeviceList()
    {
        if (!ImiNect.isInitialized())
        {
            ImiLog.e("ImiNect not Initialized !!!");
            return null;
        }

        Context context = (Context) getApplicationByReflection().getApplicationContext();

        m_driverInfo = ImiNect.get_DriverInfo();

        ImiUsbPermissionHelper UsbHelper = new ImiUsbPermissionHelper(context);

        HashMap<String, UsbDevice> devices = UsbHelper.getDeviceList(ImiDeviceFlags.IMI_DEVICE);
        HashMap<String, UsbDevice> cameras = UsbHelper.getDeviceList(ImiDeviceFlags.IMI_CAMERA);

        // Returns null, not an empty list, when nothing is attached.
        if (0 >= devices.size()) {
            ImiLog.e("no device found");
            return null;
        }

        // Pairing assumes one camera per device, so any count mismatch returns null instead of a
        // partial list.
        if (devices.size() != cameras.size()) {
            ImiLog.e("mismatched number of devices");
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
                        UsbHelper.getDeviceType(curdev1.getValue()), curdev1.getValue(), curdev2.getValue());
                deviceList.add(new ImiDevice(dw));

                ImiLog.e("matched " + curdev1.getKey() + " and " + curdev2.getKey());

                it_entry2.remove();
                it_entry1.remove();

                break;
            }
        }

        // The helper here only enumerates; each returned ImiDevice gets its own helper later
        // through setContext.
        UsbHelper.destroy();

        return deviceList;
    }

    /**
     * Use this for instances from getDeviceList; destroy() handles only the shared instance. The
     * caller's list is emptied as well.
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
     * Checks run in order: initialization first, then device open. The native call's code is
     * returned unchanged.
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
     * Maps and queues are set to null, not just cleared, so the object cannot be used after this
     * call.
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

        // The timer is cancelled only when bGroupFrame is set, so grouping must be on whenever
        // m_timer exists.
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
            // shutdown() accepts no new tasks but lets already queued reads finish.
            m_multiFrameThreadPool.shutdown();
        }
        m_multiFrameThreadPool=null;

    }

    public static void destroy()
    {
        if (null != m_Device && m_Device.b_Instance) {
            m_Device.destroyImp();
            m_Device.b_Instance = false;
            m_Device = null;
        }
    }

	/**
	 * Any existing helper is replaced. It is closed only when no open is in progress, so a device
	 * that is being opened keeps its connection, and the helper is then destroyed either way.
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

                // The stored listener is registered again so the new helper keeps reporting state
                // changes.
                if (null != m_deviceStateListener)
                    m_UsbHelper.addDeviceListener(m_deviceStateListener);
	}

}
