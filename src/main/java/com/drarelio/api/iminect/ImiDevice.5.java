package com.drarelio.api.iminect;

import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ImiDevice {
    /**
     * Each constant is one distinct bit, so several types can be OR-ed into one flags mask.
     */
    public enum ImiStreamType {
        COLOR(0x01),
        DEPTH(0x02),
        IR(0x04),
        DEPTH_SKELETON(0x08),
        USER_INDEX_SKELETON(0x10),
        SKELETON(0x20),
        DEPTH_IR(0x40),
        FLOOD_IR(0x80);

        private final int mValue;

        public int toNative() {
            return mValue;
        }

        /**
         * Matches single values only. A combined mask such as 0x03 (COLOR|DEPTH) matches no
         * constant and throws NoSuchElementException.
         */
        public static ImiStreamType fromNative(int value) {
            for (ImiStreamType type : ImiStreamType.values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            throw new NoSuchElementException();
        }

        private ImiStreamType(int value) {
            mValue = value;
        }
    }

    /**
     * Static, so one driver type applies to every ImiDevice instance.
     */
    private static ImiDriverInfo m_driverInfo;

    private ImiDeviceAttribute m_DeviceAttribute = null;
    private boolean bSupportUVC = false;
    private boolean b_DeviceOpened = false;
    private boolean b_CameraOpened = false;
    private boolean b_DeviceOpenning = false;

    private volatile boolean b_DeviceClosing = false;
    private boolean b_StreamStarting = false;
    private ImiStatus m_Status = null;
    private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;

    private CountDownLatch m_startStreamLatch = null;
    /**
     * Must hold an entry for every ImiStreamType before a start, because the checks call get() on
     * each type and then isOpened.
     */
    private HashMap<ImiStreamType, ImiStream> m_Streams = null;

    /**
     * Upper bound for a flags mask; larger values are rejected as invalid parameters.
     */
    private final int MAX_STREAM_FLAGS;
    private ExecutorService m_multiFrameThreadPool;


    /**
     * Starts the streams whose bits are set in stream_flags. For example, COLOR|DEPTH is 0x01|0x02
     * = 0x03. Returns 0 on success or a native error code.
     */
    private int initStream(int stream_flags) {
        // A mask with bit 31 set is negative and fails here. While the device is opening the
        // status code is 2; otherwise it is 45. Both carry IMI_INVALID_PARAM.
        if ((stream_flags < 0) || stream_flags > MAX_STREAM_FLAGS) {
            if (b_DeviceOpenning) {
                m_Status.setStatus(2, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            } else {
                m_Status.setStatus(45, ImiErrorCode.IMI_INVALID_PARAM.toNative());

            }
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }
        // This passes if the device is open, or if UVC is supported and only the camera is open.
        if (!b_DeviceOpened && !(bSupportUVC && b_CameraOpened)) {
            m_Status.setStatus(44, ImiErrorCode.IMI_NOT_OPEN.toNative());
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        // If the requested streams are already on, the call returns IMI_OK without touching the
        // status.
        if (isStreamOn(stream_flags)) {
            ImiLog.w("streams was already started");
            return ImiErrorCode.IMI_OK.toNative();
        }
        // A null wrapper falls through to the else branch, so the depth/IR and depth/FLOOD_IR
        // conflict checks run for both A200 and null wrappers. Only a known non-A200 device skips
        // them. The frame sync further down still requires a non-null A200 wrapper.
        if (null != m_CurDeviceWrapper && ImiUsbPermissionHelper.ImiDeviceType.IMI_A200 != m_CurDeviceWrapper.getDeviceType()) {
            if ((m_Streams.get(ImiStreamType.COLOR).isOpened() && isFlagOn(stream_flags, ImiStreamType.IR)) ||
                    m_Streams.get(ImiStreamType.IR).isOpened() && isFlagOn(stream_flags, ImiStreamType.COLOR)) {
                // color and IR together are not rejected here
            }
        } else {
            if (m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(stream_flags, ImiStreamType.IR) ||
                    m_Streams.get(ImiStreamType.IR).isOpened() && isFlagOn(stream_flags, ImiStreamType.DEPTH)) {

                m_Status.setStatus(48, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                ImiLog.w("this Device is not support Depth and IR together");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }
            if (m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(stream_flags, ImiStreamType.FLOOD_IR) ||
                    m_Streams.get(ImiStreamType.FLOOD_IR).isOpened() && isFlagOn(stream_flags, ImiStreamType.DEPTH)) {
                m_Status.setStatus(48, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                ImiLog.w("this Device is not support Depth and FLOOD_IR together");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }
        }

        // With a non-USB driver, IR and DEPTH_IR are refused without setting a status. If driver
        // info is null, the check is skipped.
        if (null != m_driverInfo && m_driverInfo.getDriverType() != ImiDriverType.IMI_DRIVER_USB && (isFlagOn(stream_flags, ImiStreamType.IR) || isFlagOn(stream_flags, ImiStreamType.DEPTH_IR))) {
            ImiLog.w("this Device is not support IR/Depth_IR");
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }
        if (isStreamFlagsInvalid(stream_flags)) {
            m_Status.setStatus(49, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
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
            m_Status.setStatus(49, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
            ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }
        // This stays -1 when the mixed start fails or times out.
        int ret = -1;
        // The mixed path is used only when UVC is supported and COLOR is requested together with
        // at least one non-color stream. COLOR alone, or non-color streams without COLOR, go
        // through the sequential opens below.
        if (bSupportUVC && (isFlagOn(stream_flags, ImiStreamType.DEPTH) || isFlagOn(stream_flags, ImiStreamType.DEPTH_SKELETON) ||
                isFlagOn(stream_flags, ImiStreamType.USER_INDEX_SKELETON) || isFlagOn(stream_flags, ImiStreamType.SKELETON)
                || isFlagOn(stream_flags, ImiStreamType.IR) || isFlagOn(stream_flags, ImiStreamType.DEPTH_IR) || isFlagOn(stream_flags, ImiStreamType.FLOOD_IR)) && isFlagOn(stream_flags, ImiStreamType.COLOR)) {
            // A second mixed start while one is pending returns IMI_NOT_PERMITTED instead of
            // replacing the latch the first caller is waiting on.
            if (b_StreamStarting) {
                ImiLog.w("Stream is starting !");

                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }
            // This is stricter than the earlier open check. Camera-only UVC access passes that
            // check but is turned away here with IMI_NOT_OPEN, and no status is set.
            if (!b_DeviceOpened || !b_CameraOpened) {
                return ImiErrorCode.IMI_NOT_OPEN.toNative();
            }
            b_StreamStarting = true;
            // The latch is created fresh for every mixed start and needs two count-downs.
            m_startStreamLatch = new CountDownLatch(2);
            m_multiFrameThreadPool.execute(new StartMixCameraDeviceStreamThread(this, stream_flags));

            try {
                // The await result is not used. After two count-downs or 20 seconds, success is
                // decided only by isStreamOn, so a late start counts as a failure and ret stays
                // -1.
                m_startStreamLatch.await(20, TimeUnit.SECONDS);
                if (isStreamOn(stream_flags)) {//open stream ok
                    ret = 0;
                    // A200 with color and a depth-type stream: sync the frames
                    if (null != m_CurDeviceWrapper &&
                            ImiUsbPermissionHelper.ImiDeviceType.IMI_A200 == m_CurDeviceWrapper.getDeviceType() &&
                            (isFlagOn(stream_flags, ImiStreamType.DEPTH) || isFlagOn(stream_flags, ImiStreamType.DEPTH_SKELETON) ||
                                    isFlagOn(stream_flags, ImiStreamType.USER_INDEX_SKELETON) || isFlagOn(stream_flags, ImiStreamType.SKELETON)
                                    || isFlagOn(stream_flags, ImiStreamType.IR) || isFlagOn(stream_flags, ImiStreamType.DEPTH_IR) || isFlagOn(stream_flags, ImiStreamType.FLOOD_IR)) && isFlagOn(stream_flags, ImiStreamType.COLOR)) {
                        // For a portrait device opening DEPTH_IR, sync is skipped.
                        // m_DeviceAttribute must be non-null on this path.
                        if (isFlagOn(stream_flags, ImiStreamType.DEPTH_IR) && m_DeviceAttribute.isPortraitDevice()) {
                            ImiLog.d("portrait  deivce open depth_ir stream no need set sync");
                        } else {
                            syncFrames(true);
                        }

                    }


                }
            } catch (InterruptedException e) {
                // An interrupt leaves ret at -1, and b_StreamStarting is still cleared below.
                ImiLog.e("startStream:InterruptedException catch Exception = " + e.getMessage());
            }
            // Cleared on success, failure and interrupt alike, so a later mixed start is not
            // blocked.
            b_StreamStarting = false;
        } else {
            // Streams open one at a time in this order: IR, DEPTH, COLOR, then the skeleton types,
            // DEPTH_IR, FLOOD_IR. The first non-zero code is returned, and streams opened earlier
            // in this call stay open.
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
            // Status is reset to 0 only after every requested open succeeded, and not while the
            // device itself is being opened.
            if (!b_DeviceOpenning) {
                m_Status.setStatus(0, 0);
            }
        }
        return ret;
    }

    /**
     * Public start with the same checks and open sequence as initStream. It also clears group
     * buffers before opening, and always reports a bad range with status 45.
     */
    public int startStream(int stream_flags) {
        int ret = -1;
        // A mask with bit 31 set is negative and fails here. The status code is always 45, even
        // while the device is opening.
        if ((stream_flags < 0) || stream_flags > MAX_STREAM_FLAGS) {
            m_Status.setStatus(45, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }
        if (b_DeviceOpenning || b_DeviceClosing) {
            m_Status.setStatus(2, ImiErrorCode.IMI_INVALID_OPERATION.toNative());
        }
        if (!b_DeviceOpened && !(bSupportUVC && b_CameraOpened)) {
            m_Status.setStatus(44, ImiErrorCode.IMI_NOT_OPEN.toNative());
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        // If the requested streams are already on, the call returns IMI_OK without touching the
        // status.
        if (isStreamOn(stream_flags)) {
            ImiLog.w("streams was already started");
            return ImiErrorCode.IMI_OK.toNative();
        }
        if (null != m_CurDeviceWrapper && ImiUsbPermissionHelper.ImiDeviceType.IMI_A200 != m_CurDeviceWrapper.getDeviceType()) {
            if ((m_Streams.get(ImiStreamType.COLOR).isOpened() && isFlagOn(stream_flags, ImiStreamType.IR)) ||
                    m_Streams.get(ImiStreamType.IR).isOpened() && isFlagOn(stream_flags, ImiStreamType.COLOR)) {
                // color and IR together are not rejected here
            }
        } else {
            if (m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(stream_flags, ImiStreamType.IR) ||
                    m_Streams.get(ImiStreamType.IR).isOpened() && isFlagOn(stream_flags, ImiStreamType.DEPTH)) {

                m_Status.setStatus(48, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                ImiLog.w("this Device is not support Depth and IR together");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }
            if (m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(stream_flags, ImiStreamType.FLOOD_IR) ||
                    m_Streams.get(ImiStreamType.FLOOD_IR).isOpened() && isFlagOn(stream_flags, ImiStreamType.DEPTH)) {
                m_Status.setStatus(48, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                ImiLog.w("this Device is not support Depth and FLOOD_IR together");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }
        }

        // With a non-USB driver, IR and DEPTH_IR are refused without setting a status. If driver
        // info is null, the check is skipped.
        if (null != m_driverInfo && m_driverInfo.getDriverType() != ImiDriverType.IMI_DRIVER_USB && (isFlagOn(stream_flags, ImiStreamType.IR) || isFlagOn(stream_flags, ImiStreamType.DEPTH_IR))) {
            ImiLog.w("this Device is not support IR/Depth_IR");
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }
        if (isStreamFlagsInvalid(stream_flags)) {
            m_Status.setStatus(49, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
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
            m_Status.setStatus(49, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
            ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }
        // This runs only after every check has passed, so a rejected request leaves the group
        // buffers as they were. initStream never clears them.
        clearGroupBuffers();
        // The mixed path is used only when UVC is supported and COLOR is requested together with
        // at least one non-color stream. COLOR alone, or non-color streams without COLOR, go
        // through the sequential opens below.
        if (bSupportUVC && (isFlagOn(stream_flags, ImiStreamType.DEPTH) || isFlagOn(stream_flags, ImiStreamType.DEPTH_SKELETON) ||
                isFlagOn(stream_flags, ImiStreamType.USER_INDEX_SKELETON) || isFlagOn(stream_flags, ImiStreamType.SKELETON)
                || isFlagOn(stream_flags, ImiStreamType.IR) || isFlagOn(stream_flags, ImiStreamType.DEPTH_IR) || isFlagOn(stream_flags, ImiStreamType.FLOOD_IR)) && isFlagOn(stream_flags, ImiStreamType.COLOR)) {
            // A second mixed start while one is pending returns IMI_NOT_PERMITTED instead of
            // replacing the latch the first caller is waiting on.
            if (b_StreamStarting) {
                ImiLog.w("Stream is starting !");

                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }
            // This is stricter than the earlier open check. Camera-only UVC access passes that
            // check but is turned away here with IMI_NOT_OPEN, and no status is set.
            if (!b_DeviceOpened || !b_CameraOpened) {
                return ImiErrorCode.IMI_NOT_OPEN.toNative();
            }
            b_StreamStarting = true;
            // The latch is created fresh for every mixed start and needs two count-downs.
            m_startStreamLatch = new CountDownLatch(2);
            m_multiFrameThreadPool.execute(new StartMixCameraDeviceStreamThread(this, stream_flags));

            try {
                // The await result is not used. After two count-downs or 20 seconds, success is
                // decided only by isStreamOn, so a late start counts as a failure and ret stays
                // -1.
                m_startStreamLatch.await(20, TimeUnit.SECONDS);
                if (isStreamOn(stream_flags)) {//open stream ok
                    ret = 0;
                    // A200 with color and a depth-type stream: sync the frames
                    if (null != m_CurDeviceWrapper &&
                            ImiUsbPermissionHelper.ImiDeviceType.IMI_A200 == m_CurDeviceWrapper.getDeviceType() &&
                            (isFlagOn(stream_flags, ImiStreamType.DEPTH) || isFlagOn(stream_flags, ImiStreamType.DEPTH_SKELETON) ||
                                    isFlagOn(stream_flags, ImiStreamType.USER_INDEX_SKELETON) || isFlagOn(stream_flags, ImiStreamType.SKELETON)
                                    || isFlagOn(stream_flags, ImiStreamType.IR) || isFlagOn(stream_flags, ImiStreamType.DEPTH_IR) || isFlagOn(stream_flags, ImiStreamType.FLOOD_IR)) && isFlagOn(stream_flags, ImiStreamType.COLOR)) {
                        // For a portrait device opening DEPTH_IR, sync is skipped.
                        // m_DeviceAttribute must be non-null on this path.
                        if (isFlagOn(stream_flags, ImiStreamType.DEPTH_IR) && m_DeviceAttribute.isPortraitDevice()) {
                            ImiLog.d("portrait  deivce open depth_ir stream no need set sync");
                        } else {
                            syncFrames(true);
                        }

                    }


                }
            } catch (InterruptedException e) {
                // An interrupt leaves ret at -1, and b_StreamStarting is still cleared below.
                ImiLog.e("startStream:InterruptedException catch Exception = " + e.getMessage());
            }
            // Cleared on success, failure and interrupt alike, so a later mixed start is not
            // blocked.
            b_StreamStarting = false;
        } else {
            // Streams open one at a time in this order: IR, DEPTH, COLOR, then the skeleton types,
            // DEPTH_IR, FLOOD_IR. The first non-zero code is returned, and streams opened earlier
            // in this call stay open.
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
            // Status is reset to 0 only after every requested open succeeded, and not while the
            // device itself is being opened.
            if (!b_DeviceOpenning) {
                m_Status.setStatus(0, 0);
            }
        }
        return ret;
    }
}
