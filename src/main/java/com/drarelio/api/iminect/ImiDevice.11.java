package com.drarelio.api.iminect;
import android.hardware.usb.UsbDevice;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;

public class ImiDevice {

    // Native frame type for each stream type
    private HashMap<ImiStreamType, ImiFrameType> SFM = null;
    private HashMap<ImiStreamType, String> streamNames = null;
    private boolean b_DeviceOpened = false;
    private boolean b_CameraOpened = false;
    private boolean b_DeviceOpenning = false;
    /**
     * Holds -1 until OpenDeviceThread stores its result.
     */
    private int tmp_DeviceErrorCode = -1;
    private long m_deviceHandle = -1;
    private long m_cameraHandle = -1;
    private HashMap<ImiStreamType, ImiStream> m_Streams = null;
    private ImiStatus m_Status = null;
    private OpenDeviceListener m_openlistener = null;
    private ImiDeviceAttribute m_DeviceAttribute = null;
    private boolean bSupportUVC = false;
    private boolean bSupportColorStream = true;
    /**
     * Counted down only on the UVC path of OpenDeviceThread.
     */
    private CountDownLatch m_openDeviceLatch = null;
    private long tmpDeviceTime;

    /**
     * Values are distinct single bits, so several types can be ORed into one streamFlags mask,
     * e.g. DEPTH|IR = 0x06.
     */
    public enum ImiStreamType {
        COLOR(0x01), DEPTH(0x02), IR(0x04),
        DEPTH_SKELETON(0x08), USER_INDEX_SKELETON(0x10),
        SKELETON(0x20), DEPTH_IR(0x40), FLOOD_IR(0x80);

        private final int mValue;

        ImiStreamType(int value) {
            mValue = value;
        }

        public int toNative() {
            return mValue;
        }

        /**
         * Accepts exactly one type's bit; 0 or a combined mask such as 0x06 throws
         * NoSuchElementException.
         */
        static public ImiStreamType fromNative(int value) {
            for (ImiStreamType type : ImiStreamType.values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            throw new NoSuchElementException();
        }
    }

    public interface DeviceStateListener {
        void onDeviceStateChanged(String deviceName, ImiDeviceState state);
    }

    public interface OpenDeviceListener {
        void onOpenDeviceSuccess();

        void onOpenDeviceFailed(String msg);
    }


    /**
     * Opens the device off the caller's thread, caches each stream's modes and starts the streams
     * asked for in streamFlags. With UVC the result goes back through the latch; otherwise this
     * thread reports to m_openlistener itself.
     */
    private class OpenDeviceThread implements Runnable {
        private final ImiDevice imidevice;
        private final int fd;
        private final UsbDevice device;
        private final int streamFlags;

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
                // If this throws, ret stays -1, so the code below treats the open as failed.
                ret = imidevice.openDevice(device.getVendorId(),
                        device.getProductId(), fd, device.getDeviceName());
            } catch (java.lang.IllegalStateException e) {
                ImiLog.e("IllegalStateException open device");
                m_openlistener.onOpenDeviceFailed("[-1] InTask open device catch Exception = " + e.getMessage());
            }
            if (ret != 0) {
                m_Status.setStatus(16, ret);
                ImiLog.e("Device open failed ret = " + ret);
            } else {
                ImiLog.d("Device Opened use " + (System.currentTimeMillis() - tmpDeviceTime));
                b_DeviceOpened = true;
                // Restarts the timer after the open-time log line.
                tmpDeviceTime = System.currentTimeMillis();
                // The supported-mode lists must be fetched while the device is open. setFrameMode
                // validates against these cached lists and rejects every mode while a list is
                // still null.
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

                // With UVC the color stream goes through the camera handle, not this device
                // handle, so it is not queried here.
                if (!bSupportUVC) {
                    m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
                    m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();
                }

                // A null property becomes an empty serial string.
                Object serialno = getProperty(1);
                m_DeviceAttribute = new ImiDeviceAttribute(device.getVendorId(),
                        (short) device.getProductId(), device.getDeviceId(),
                        serialno != null ? (String) serialno : "",
                        device.getDeviceName());
                // Each requested non-color stream is started on its own, and ret keeps only the
                // result of the last one started. A COLOR bit in streamFlags is not acted on in
                // this branch.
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
                    // Without UVC the whole mask, color included, goes to one native call.
                    ret = imidevice.startStream(streamFlags);
                }
            }
            tmp_DeviceErrorCode = ret;
            // With UVC the waiting opener takes the result from tmp_DeviceErrorCode
            if (bSupportUVC) {
                m_openDeviceLatch.countDown();
            } else {
                // Clearing this before reporting means later setFrameMode failures record the
                // after-open codes (60 to 70) rather than the during-open ones (29 to 37).
                b_DeviceOpenning = false;
                // Success needs both a good open and the requested streams reported as running.
                if (b_DeviceOpened && isStreamOn(streamFlags)) {
                    m_Status.setStatus(0, 0);
                    m_openlistener.onOpenDeviceSuccess();
                } else {
                    int ret1 = tmp_DeviceErrorCode;
                    ImiLog.e("OPEN failed");
                    // The device is closed before the listener hears of the failure.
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
     * Per-type stream state: handle, chosen and supported frame modes, flags and a direct buffer.
     */
    private class ImiStream {
        private ImiStreamType streamType;
        private long streamHandle = -1;
        private ImiFrameMode frameMode = null;
        private ArrayList<ImiFrameMode> supFrameModes = null;
        private boolean b_StreamOpened = false;
        private boolean b_StreamMirror = true;
        private boolean b_GetFirstFrame = false;
        private int tmp_ErrorCode = 0;
        public ByteBuffer m_multiBuffer = null;

        public ImiStream(ImiStreamType type) {
            this.streamType = type;
            resetFrameMode();
            // Sized for 640x480: color at 3 bytes per pixel is 921,600 bytes, the others at 2
            // bytes are 614,400.
            if (type == ImiStreamType.COLOR)
                m_multiBuffer = ByteBuffer.allocateDirect(640 * 480 * 3);
            else
                m_multiBuffer = ByteBuffer.allocateDirect(640 * 480 * 2);
        }

        /**
         * The buffer is kept. Dropping supFrameModes forces the next getSupportFrameMode to query
         * again.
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
         * Defaults used until the device reports otherwise. FLOOD_IR is the only one set to 480
         * wide by 640 high.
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
         * Returns 0 on success and an error code otherwise. The check order matters: the handle
         * for this stream must be open, the stream must be stopped, and color must be supported.
         * The stored frameMode changes only when the native call succeeds.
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
                m_Status.setStatus(68, ImiErrorCode.IMI_NOT_PERMITTED.toNative());
                ImiLog.w(streamNames.get(streamType) + " Stream is running, if setFrameMode please stop stream first");
                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }

            if (streamType == ImiStreamType.COLOR && !bSupportColorStream) {
                ImiLog.e("setFrameMode:this Device is not support Color stream");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }

            // Fails with IMI_INVALID_PARAM whenever the supported list was never fetched.
            if (!isFrameModeValid(newFrameMode, this.supFrameModes)) {
                m_Status.setStatus(67, ImiErrorCode.IMI_INVALID_PARAM.toNative());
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
                        m_Status.setStatus(29, ret);
                    } else {
                        m_Status.setStatus(60, ret);
                    }
                }
            } else {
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
                                m_Status.setStatus(29, ret);
                            } else {
                                m_Status.setStatus(60, ret);
                            }
                            break;
                        case DEPTH:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(30, ret);
                            } else {
                                m_Status.setStatus(61, ret);
                            }
                            break;
                        case IR:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(31, ret);
                            } else {
                                m_Status.setStatus(62, ret);
                            }
                            break;
                        case DEPTH_SKELETON:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(34, ret);
                            } else {
                                m_Status.setStatus(65, ret);
                            }
                            break;
                        case USER_INDEX_SKELETON:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(33, ret);
                            } else {
                                m_Status.setStatus(64, ret);
                            }
                            break;
                        case SKELETON:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(35, ret);
                            } else {
                                m_Status.setStatus(66, ret);
                            }
                            break;
                        case DEPTH_IR:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(32, ret);
                            } else {
                                m_Status.setStatus(63, ret);
                            }
                            break;
                        case FLOOD_IR:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(37, ret);
                            } else {
                                m_Status.setStatus(70, ret);
                            }
                            break;
                    }
                    ImiLog.e(streamNames.get(streamType) + " SetFrameMode failed ret = " + ret);
                }
            }


            return ret;
        }

        /**
         * Returns null when the handle this stream uses is not open. For a device without color
         * support it returns the stored color mode without querying.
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
                // The device path passes the existing frameMode object to the native call. The UVC
                // path below replaces it with a converted copy.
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
         * Synchronized so concurrent callers do not clear and refill the same list together. A
         * non-empty list is returned as cached. Null is returned when the needed handle is not
         * open or color is unsupported.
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
                    ArrayList<ImiCameraFrameMode> cameObj = new ArrayList<ImiCameraFrameMode>();
                    NativeMethods.nativeGetCameraSupportFrameModes(m_cameraHandle, cameObj);
                    for (int i = 0; i < cameObj.size(); i++) {
                        this.supFrameModes.add(CameraFrameModeToFrameMode(cameObj.get(i)));
                    }
                } else {
                    int ret = NativeMethods.imiGetSupportFrameMode(m_deviceHandle, SFM.get(streamType).toNative(), this.supFrameModes);
                    // The status is not acted on, and the list is returned as the call left it. An
                    // empty list makes the next call query again.
                    ret = NativeMethods.checkReturnStatus(ret);
                }
                return this.supFrameModes;
            }
        }

        /**
         * Matches on pixel format and resolution only, never framerate. A requested 640x480 at 15
         * fps passes if 640x480 at 30 fps is listed in the same format. A null list is always
         * invalid.
         */
        private boolean isFrameModeValid(ImiFrameMode frameMode, ArrayList<ImiFrameMode> supModes) {
            boolean modeValid = false;
            if (supModes == null) {
                ImiLog.e(streamNames.get(streamType) + " supModes == null");
                return modeValid;
            }

            for (int i = 0; i < supModes.size(); i++) {
                ImiFrameMode mode = (ImiFrameMode) supModes.get(i);
                if (frameMode.getFormat() == mode.getFormat() && frameMode.getResolutionX() == mode.getResolutionX() && frameMode.getResolutionY() == mode.getResolutionY()) {
                    modeValid = true;
                    break;
                }
            }

            return modeValid;
        }
    }

}
