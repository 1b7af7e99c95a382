package com.drarelio.api.iminect;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/*
 * Imi Device Object
 */
public class ImiDevice {
    /**
     * Static, so the driver type set here applies to every ImiDevice. A file or net driver makes
     * open(int, OpenDeviceListener) take over and skip the USB permission path.
     */
    private static ImiDriverInfo m_driverInfo;
    private ImiUsbPermissionHelper m_UsbHelper = null;
    private ImiUsbPermissionHelper.ImiDeviceWrapper m_Dw = null;
    private OpenDeviceListener m_openlistener = null;
    private ImiDeviceAttribute m_DeviceAttribute = null;
    private boolean bSupportUVC = false;
    private boolean bSupportColorStream = true;
    private boolean b_DeviceOpened = false;
    private boolean b_CameraOpened = false;
    private boolean b_DeviceOpenning = false;
    /**
     * Volatile, but open() reads it inside the synchronized block, so the closing check and the
     * opening flag are evaluated together.
     */
    private volatile boolean b_DeviceClosing = false;
    private boolean b_DevicePermissionGranted = false;
    private boolean b_CameraPermissionGranted = false;
    private ImiStatus m_Status = null;
    private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;
    private CountDownLatch m_openDeviceLatch = null;
    private HashMap<ImiStreamType, ImiStream> m_Streams = null;
    /**
     * Inclusive upper bound for streamFlags in open(); negative values are rejected as well.
     */
    private final int MAX_STREAM_FLAGS;

    private long tmpDeviceTime;
    private long tmpCameraTime;
    private ExecutorService m_multiFrameThreadPool;

    public interface OpenDeviceListener {
        void onOpenDeviceFailed(String errorMsg);

        void onOpenDeviceSuccess();
    }

    /**
     * ImiStreamType
     * describes different stream types supported.
     *
     */
    public static enum ImiStreamType {
        /**
         * RGB color stream
         */
        COLOR(0x01),
        /**
         * Depth stream
         */
        DEPTH(0x02),
        /**
         * IR stream.
         */
        IR(0x04),
        /**
         * Depth and Skeleton stream.
         */
        DEPTH_SKELETON(0x08),
        /**
         * userIndex and Skeleton stream.
         */
        USER_INDEX_SKELETON(0x10),
        /**
         * only Skeleton stream.
         */
        SKELETON(0x20),
        /**
         * only depth_IR stream.
         */
        DEPTH_IR(0x40),
        /**
         * only Flood_IR stream.
         */
        FLOOD_IR(0x80)
        ;

        private final int mValue;

        ImiStreamType(int value) {
            this.mValue = value;
        }

        /**
         * Each constant is a single bit, so types combine by OR into streamFlags; for example
         * DEPTH|COLOR is 0x03.
         */
        public int toNative() {
            return mValue;
        }

        /**
         * Matches exactly one bit value. A combined mask such as 0x03 matches no constant and
         * throws NoSuchElementException.
         */
        public static ImiStreamType fromNative(int code) {
            for (ImiStreamType t : ImiStreamType.values()) {
                if (t.mValue == code) {
                    return t;
                }
            }
            throw new NoSuchElementException();
        }
    };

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
        // With no listener there is nobody to notify, so only the status is recorded and the call
        // returns silently.
        if (listener == null) {
            m_Status.setStatus(3, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            ImiLog.d("OpenDeviceListener listener is null");
            return;
        }
        if (context == null) {
            m_Status.setStatus(1, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_INVALID_PARAM.toNative() + "]" + " context can not be null");
            return;
        }
        if (streamFlags < 0 || streamFlags > MAX_STREAM_FLAGS) {
            ImiLog.w("params streamFlags is invalide");
            m_Status.setStatus(2, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_INVALID_PARAM.toNative() + "]" + " streamFlags is invalid");
            return;
        }
		
        // The state checks and the setting of b_DeviceOpenning happen under one lock, so two
        // concurrent open() calls cannot both pass. The permission request itself runs after the
        // lock is released.
        synchronized (this) {
            if (b_DeviceClosing) {
                ImiLog.w("Device is closing !");
                listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_FAILURE.toNative() + "]" + " device is closing");
                return;
            }
            if (b_DeviceOpenning) {
                m_Status.setStatus(4, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                ImiLog.w("Device is openning !");
                listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_FAILURE.toNative() + "]" +" device is opening");
                return;
            }
            // A device counts as fully open only if the camera is also open or UVC is unsupported.
            // In that case the listener gets success without any reopen.
            if (b_DeviceOpened && (!bSupportUVC||b_CameraOpened)) {
                m_Status.setStatus(11, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                listener.onOpenDeviceSuccess();
                ImiLog.w("Device is already opened");
                return;
            }
            setContext(context);
            // Returns true when the file or net driver handled the request, whether it succeeded
            // or failed. Only otherwise does the USB path below run.
            if(open(streamFlags, listener)) {
                return;
            }

            // The wrapper is kept from earlier calls, so checkDevice() runs only until a device is
            // first found.
            if (m_Dw == null) {
                m_Dw = m_UsbHelper.checkDevice();
            }

            if (m_Dw == null) {
                m_Status.setStatus(5, ImiErrorCode.IMI_NOT_FOUND.toNative());
                ImiLog.d("@@@@@", "m_UsbHelper.checkDevice() return null");
                listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_FOUND.toNative() + "]" + " no device found");
                return;
            }
            if(m_Dw.getUvcDev() != null){
                Log.d("JAVAAPI","support UVC");
                bSupportUVC = true;
            }
            //A100s+设备不支持Color流
            if (!bSupportUVC) {
                if (m_Dw.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A100S_PLUS) {
                    bSupportColorStream = false;
                    if (isFlagOn(streamFlags, ImiStreamType.COLOR)) {
                        m_Status.setStatus(7, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                        listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "]" + " this Device is not support Color Stream");
                        ImiLog.w("this Device is not support Color Stream");
                        return;
                    }
                }
                if (m_Dw.getDeviceType() != ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) {
                    //不支持Color+IR同流
                    if (isFlagOn(streamFlags, ImiStreamType.COLOR) && isFlagOn(streamFlags, ImiStreamType.IR)) {
                        m_Status.setStatus(8, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                        listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "]" + " this Device is not support Color and IR together");
                        ImiLog.w("this Device is not support Color and IR together");
                        return;
                    }
                }
            }
            if (m_Dw.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) {
                //不支持Depth+IR同流
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH) && isFlagOn(streamFlags, ImiStreamType.IR)) {
                    m_Status.setStatus(9, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                    listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "]" + " this Device is not support Depth and IR together");
                    ImiLog.w("this Device is not support Depth and IR together");
                    return;
                }
                //不支持Depth+Flood_IR同流
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH) && isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
                    m_Status.setStatus(9, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                    listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "]" + " this Device is not support Depth and Flood_IR together");
                    ImiLog.w("this Device is not support Depth and Flood_IR together");
                    return;
                }
            }
            //以下流类型不能同时开启：Depth/DepthSK/UIndex/Skeleton/DepthIR
            if(isStreamFlagsInvalid(streamFlags)) {
                m_Status.setStatus(10, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "]" + " this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
                ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
                return;
            }
            // Both grant flags are cleared so the duplicate-grant guards in the permission
            // callbacks start fresh for this attempt.
            b_DeviceOpenning = true;
            b_DevicePermissionGranted = false;
            b_CameraPermissionGranted = false;
        }
        // Runs outside the lock and only issues the permission request. The result reaches the
        // listener later, from the callbacks.
        open(m_Dw, streamFlags, listener);
    }

    public boolean isOpenning() {
        return b_DeviceOpenning;
    }

    /**
     * 获取已连接设备的列表
     *
     * @return 已连接设备的列表
     */
    private ImiDeviceAttribute[] getImiDeviceList() {
        ImiDeviceAttribute[] list = NativeMethods.imiGetDeviceList();
        return list;
    }

    /**
     * Copies every asset at the root into the app files directory. Names containing ".sh" anywhere
     * are skipped, and existing files are never overwritten. If the asset list cannot be read,
     * nothing is copied.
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
                InputStream myInput = ctx.getAssets().open(name);
                OutputStream myOutput = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns 0 or -1.
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                myInput.close();
                myOutput.close();
            } catch (FileNotFoundException e) {

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronous open for file and net drivers. IR and DEPTH_IR are rejected there, and only the
     * first entry of the native device list is used.
     */
    private boolean open(int streamFlags, OpenDeviceListener listener)
    {
        if(m_driverInfo != null )
        {
            switch(m_driverInfo.getDriverType())
            {
                case IMI_DRIVER_FILE:
                case IMI_DRIVER_NET:
                    if(isFlagOn(streamFlags, ImiStreamType.IR)||
                            isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)||
                            isStreamFlagsInvalid(streamFlags))
                    {
                        m_Status.setStatus(6, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                        listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "]" + " not support streams");
                        return true;
                    }
                    ImiDeviceAttribute[] list = getImiDeviceList();
                    if (list == null || list.length == 0 || TextUtils.isEmpty(list[0].getUri())) {
                        m_Status.setStatus(5, ImiErrorCode.IMI_NOT_FOUND.toNative());
                        listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_FOUND.toNative() + "]" + " no device found");
                        return true;
                    }

                    try {
                        // Set for the duration of the synchronous open and cleared on every path
                        // below, including when an exception is thrown.
                        b_DeviceOpenning = true;
                        int openCode = openDevice(list[0].getUri());
                        if (openCode == ImiErrorCode.IMI_OK.toNative()) {
                            m_DeviceAttribute = list[0];
                            b_DeviceOpened = true;
                            // Queries each stream's frame modes once the device is open. This
                            // assumes m_Streams holds an entry for each type listed.
                            m_Streams.get(ImiStreamType.IR).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.DEPTH).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.DEPTH_SKELETON).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.SKELETON).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.DEPTH_IR).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
                            // Reuses openCode so that a startStream failure is reported through
                            // the same failure branch as an open failure.
                            openCode = startStream(streamFlags);
                        }else {
                            m_Status.setStatus(16, openCode);
                        }
                        if (openCode == ImiErrorCode.IMI_OK.toNative()) {
                            m_Status.setStatus(0, 0);
                            listener.onOpenDeviceSuccess();
                        } else {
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
     * With UVC, the device and the camera each need USB permission. The camera is requested only
     * after the device is granted. A latch of 2, one count per side, lets AwaitThread continue
     * once both have finished or failed.
     */
    private void open(ImiUsbPermissionHelper.ImiDeviceWrapper dw, final int streamFlags, final OpenDeviceListener listener) {
        m_openlistener = listener;
        m_CurDeviceWrapper = dw;
        if(bSupportUVC){
            if (dw.getImiDev() != null) {
                m_openDeviceLatch = new CountDownLatch(2);
                tmpDeviceTime = System.currentTimeMillis();
                m_UsbHelper.requestDevice(ImiDeviceFlags.IMI_DEVICE, dw.getImiDev(),
                        new ImiPermissionCallbacks() {
                            public void onDevicePermissionGranted(int requestId, UsbDevice device) {
                                // A repeated grant for the same attempt is ignored so
                                // OpenDeviceThread is not started twice.
                                if(b_DevicePermissionGranted){
                                    m_Status.setStatus(12, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                                    ImiLog.w("Device is already PermissionGranted");
                                    return;
                                }
                                b_DevicePermissionGranted = true;
                                ImiLog.d("Device PermissionGranted use "+(System.currentTimeMillis()-tmpDeviceTime));
                                tmpDeviceTime = System.currentTimeMillis();
                                // Resets the camera timer so the logged camera time runs from the
                                // device grant, not from the start of open.
                                tmpCameraTime = tmpDeviceTime;

                                ImiLog.d("request IMI_CAMERA " + dw.getUvcDev().getDeviceName());
                                m_UsbHelper.requestDevice(ImiDeviceFlags.IMI_CAMERA, dw.getUvcDev(),
                                        new ImiPermissionCallbacks() {
                                            public void onDevicePermissionGranted(int requestId, UsbDevice device) {
                                                if(b_CameraPermissionGranted){
                                                    m_Status.setStatus(13, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                                                    ImiLog.w("Camera is already PermissionGranted");
                                                }
                                                b_CameraPermissionGranted = true;
                                                ImiLog.d("Camera PermissionGranted use "+(System.currentTimeMillis()-tmpCameraTime));
                                                tmpCameraTime = System.currentTimeMillis();
                                                m_multiFrameThreadPool.execute(new OpenCameraThread(requestId,device,streamFlags));
                                            }

                                            public void onDevicePermissionDenied() {
                                                m_Status.setStatus(15, ImiErrorCode.IMI_NOT_PERMITTED.toNative());
                                                ImiLog.w("Camera Permission denied");
                                                listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_PERMITTED.toNative() + "]" + " Camera Permission denied");
                                                // Releases only the camera's count. The device side
                                                // releases its own.
                                                m_openDeviceLatch.countDown();
                                            }
                                        });

                                // Submitted after the camera request is issued, so the device
                                // opens while the camera permission is still pending.
                                m_multiFrameThreadPool.execute(new OpenDeviceThread(requestId,device,streamFlags));
                            }

                            public void onDevicePermissionDenied() {
                                m_Status.setStatus(14, ImiErrorCode.IMI_NOT_PERMITTED.toNative());
                                ImiLog.w("Device Permission denied");
                                listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_PERMITTED.toNative() + "]" + " Device Permission denied");
                                // release both the device and the camera wait
                                m_openDeviceLatch.countDown();
                                m_openDeviceLatch.countDown();
                            }
                        });
                // Submitted right away; it blocks on the latch until both the device and the
                // camera sides have counted down.
                m_multiFrameThreadPool.execute(new AwaitThread(m_openDeviceLatch, streamFlags));
            }
        }else {
            // Without UVC there is no camera and no latch. OpenDeviceThread alone completes the
            // open.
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
                                m_multiFrameThreadPool.execute(new OpenDeviceThread(requestId,device,streamFlags));
                            }

                            public void onDevicePermissionDenied() {
                                listener.onOpenDeviceFailed("["+ ImiErrorCode.IMI_NOT_PERMITTED.toNative() + "]" + " Device Permission denied");
                                // Clearing the flag lets a later open() call try again instead of
                                // being rejected as already opening.
                                b_DeviceOpenning = false;
                            }
                        });
            }
        }
    }

}
