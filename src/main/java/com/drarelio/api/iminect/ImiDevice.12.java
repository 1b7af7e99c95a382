package com.drarelio.api.iminect;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.NoSuchElementException;

public class ImiDevice {

    /**
     * Stays -1 until a device handle is assigned. Streams other than UVC color are opened against
     * this handle.
     */
    private long m_deviceHandle = -1;
    /**
     * Camera handle used only by the COLOR stream when bSupportUVC is set. Every other stream goes
     * through m_deviceHandle.
     */
    private long m_cameraHandle = -1;
    private ImiDeviceAttribute m_DeviceAttribute = null;
    private boolean bSupportUVC = false;

    private boolean b_DeviceOpenning = false;
    private ImiStatus m_Status = null;
    private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;

    /**
     * SFM maps a stream type to the frame type passed to imiOpenStream. FSM maps the frame type of
     * a read frame back to a stream type.
     */
    private HashMap<ImiStreamType, ImiFrameType> SFM = null;
    private HashMap<ImiFrameType, ImiStreamType> FSM = null;
    private HashMap<ImiStreamType, String> streamNames = null;

    /**
     * open() and close() look up the COLOR, DEPTH, IR, skeleton, DEPTH_IR and FLOOD_IR entries
     * directly, so this map must hold a stream for each of them.
     */
    private HashMap<ImiStreamType, ImiStream> m_Streams = null;

    /**
     * Start times for the duration logs. They are shared by all streams, so they are only
     * meaningful inside one open or close call.
     */
    private long tmpDeviceTime;
    private long tmpCameraTime;

    public enum ImiGroupFrameType {
        NONE,
        DEPTH_COLOR,
        IR_COLOR,
        COLOR,
        IR,
        DEPTH
    }

    /**
     * Per-type stream wrapper. A UVC color stream runs on the camera handle and every other stream
     * on the device handle.
     */
    private class ImiStream {
        private long streamHandle = -1;

        private ImiFrameMode frameMode = null;
        private boolean b_StreamOpened = false;
        /**
         * Mirroring is on by default.
         */
        private boolean b_StreamMirror = true;
        private boolean b_GetFirstFrame = false;
        private int tmp_ErrorCode = 0;
        private ImiStreamType streamType;

        /**
         * Returns a native status code. Opening an already opened stream logs a warning and
         * returns IMI_OK without reopening.
         */
        public int open() {
            int ret = 0;

            if (b_StreamOpened) {
                String log = streamNames.get(streamType) + " stream is already started";
                ImiLog.w(log);
                return ImiErrorCode.IMI_OK.toNative();
            }

            // Color goes through the UVC camera path whenever the device supports UVC, even though
            // COLOR also has an SFM entry.
            if (streamType == ImiStreamType.COLOR && bSupportUVC) {
                tmpCameraTime = System.currentTimeMillis();
                // setFrameMode's result is only logged, because ret is overwritten by the start
                // call.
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
                    // The flag is set before the sync check, but only the other depth/IR-family
                    // streams are tested, so this one's state does not matter.
                    b_StreamOpened = true;

                    // On IMI_A200, frame sync is turned on once color and at least one
                    // depth/IR-family stream are open together. Sync is skipped whenever DEPTH_IR
                    // is open on a portrait device, even if other depth streams are also open.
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
                    // The status code depends on whether the failure happens while the device
                    // itself is being opened or later.
                    if (b_DeviceOpenning) {
                        m_Status.setStatus(19, ret);
                    } else {
                        m_Status.setStatus(50, ret);
                    }
                    log = streamNames.get(streamType) + " stream start failed ret = " + ret;
                    ImiLog.e(log);
                }
                // Keeps the last open result for this stream, on success or failure.
                tmp_ErrorCode = ret;
            } else {
                tmpDeviceTime = System.currentTimeMillis();
                ret = setFrameMode(frameMode);
                String log = streamNames.get(streamType) + " setFrameMode = " + ret + ", use " + (System.currentTimeMillis() - tmpDeviceTime);
                ImiLog.d(log);
                tmpDeviceTime = System.currentTimeMillis();
                OutArg<Long> handle = new OutArg<Long>();
                // checkReturnStatus normalises the native result before it is compared with
                // IMI_OK.
                ret = NativeMethods.checkReturnStatus(NativeMethods.imiOpenStream(m_deviceHandle, SFM.get(streamType).toNative(), handle));
                if (ret == ImiErrorCode.IMI_OK.toNative()) {
                    log = streamNames.get(streamType) + " Stream Started use " + (System.currentTimeMillis() - tmpDeviceTime);
                    ImiLog.d(log);
                    streamHandle = handle.mData;

                    // Mirror of the UVC branch: a depth/IR-family stream joining an already open
                    // color stream turns sync on. DEPTH_IR on a portrait device is the exception.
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
                    // Set only after the sync step, so a failure to open leaves the stream marked
                    // closed and open() can be retried.
                    b_StreamOpened = true;
                } else {
                    // COLOR can reach this switch when UVC is not supported. A failed open of a
                    // type with no case here sets no status, but it is still logged.
                    switch (streamType) {
                        case COLOR:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(20, ret);
                            } else {
                                m_Status.setStatus(51, ret);
                            }
                            break;
                        case DEPTH:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(21, ret);
                            } else {
                                m_Status.setStatus(52, ret);
                            }
                            break;
                        case IR:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(22, ret);
                            } else {
                                m_Status.setStatus(53, ret);
                            }
                            break;
                        case DEPTH_SKELETON:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(25, ret);
                            } else {
                                m_Status.setStatus(56, ret);
                            }
                            break;
                        case USER_INDEX_SKELETON:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(24, ret);
                            } else {
                                m_Status.setStatus(55, ret);
                            }
                            break;
                        case SKELETON:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(26, ret);
                            } else {
                                m_Status.setStatus(57, ret);
                            }
                            break;
                        case DEPTH_IR:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(23, ret);
                            } else {
                                m_Status.setStatus(54, ret);
                            }
                            break;
                        case FLOOD_IR:
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(36, ret);
                            } else {
                                m_Status.setStatus(69, ret);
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
         * Closing a stream that is not open is a no-op that returns IMI_OK. On failure the stream
         * stays marked open, so close() can be called again.
         */
        public int close() {
            int ret = 0;

            if (!b_StreamOpened) {
                return ImiErrorCode.IMI_OK.toNative();
            }

            if (streamType == ImiStreamType.COLOR && bSupportUVC) {
                // Sync is turned off before the stream stops, under the same conditions that
                // turned it on in open().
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
                    // The camera path has no stream handle to clear. Resetting b_GetFirstFrame
                    // makes the next open log its first frame again.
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
                    // Back to the "no stream" value, so a stale handle is not reused after close.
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
         * request_time is passed through as the native wait time. Returns null when the native
         * read returns non-zero or yields no frame.
         */
        public ImiFrame readNextFrame(int request_time) {
            ImiFrame frame = null;

            if (streamType == ImiStreamType.COLOR && bSupportUVC) {
                OutArg<ImiCameraFrame> cFrame = new OutArg<ImiCameraFrame>();
                // The argument order differs from imiReadNextFrame: here the time comes before the
                // out-argument.
                int ret = NativeMethods.nativeReadNextFrame(m_cameraHandle, request_time, cFrame);
                if (ret == 0) {
                    ImiCameraFrame camFrame = cFrame.mData;
                    if (camFrame != null) {
                        // The frame type is always COLOR on this path, and the pixel format comes
                        // from the configured frame mode rather than the camera frame. UVC frames
                        // carry no skeleton data.
                        frame = new ImiFrame(ImiStreamType.COLOR.toNative(),frameMode.getFormat().toNative(),camFrame.getFrameNum(),camFrame.getFps(),
                                camFrame.getWidth(),camFrame.getHeight(),camFrame.getSize(),camFrame.getTimeStamp(),camFrame.getData(),
                                null,camFrame.getRotationAngle(),camFrame.getBitPerPixel(),camFrame.getPictureMode());
                        // Logged once per open, because close() clears the flag.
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
                        // The stream type reported in the frame comes from the frame's own native
                        // type through FSM, not from this stream's streamType. Picture mode is
                        // always 0 on this path.
                        frame = new ImiFrame(FSM.get(ImiFrameType.fromNative(imageFrame.getType())).toNative(), frameMode.getFormat().toNative(), imageFrame.getFrameNum(),
                                imageFrame.getFps(),imageFrame.getWidth(),imageFrame.getHeight(),imageFrame.getSize(),imageFrame.getTimeStamp(),
                                imageFrame.getData(),imageFrame.getSkeletonData(),imageFrame.getRotationAngle(),imageFrame.getBitPerPixel(),0);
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
     * Each native value is a distinct single bit, from 0x01 up to 0x80.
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
         * Matches exact values only, so a combination of bits such as 0x03 throws
         * NoSuchElementException, as does any unknown value.
         */
        public static ImiStreamType fromNative(int value) {
            for (ImiStreamType t : values()) {
                if (t.mValue == value) {
                    return t;
                }
            }
            throw new NoSuchElementException();
        }

        private ImiStreamType(int value) {
            this.mValue = value;
        }
    }

    /**
     * Holds a frame as read. The rotation, bit depth and picture type stay native ints and are
     * converted on every getter call.
     */
    public static class ImiFrame {
        private int type;
        private int mPixelFormat;
        private int frameNum;
        private int fps;
        private int width;
        private int height;
        private int size;

        private long timeStamp;
        private ByteBuffer mData;
        /**
         * Null for color frames read through the UVC camera path.
         */
        private ImiSkeletonData[] skeletonDatas = null;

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

    public static class ImiMultiFrames {
        /**
         * Each field stays null until it is filled, so callers must check each one.
         */
        public ImiFrame depthFrame = null;
        public ImiFrame irFrame = null;
        public ImiFrame colorFrame = null;
    }

    public static class ImiGroupFrames {
        public ImiFrame depthIrFrame = null;
        public ImiFrame colorFrame = null;
        /**
         * NONE until a group type is set.
         */
        public ImiGroupFrameType frameType = ImiGroupFrameType.NONE;
    }
}
