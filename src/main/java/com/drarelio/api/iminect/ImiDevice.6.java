package com.drarelio.api.iminect;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ImiDevice {
    private final int MAX_STREAM_FLAGS;

    private long m_deviceHandle = -1L;
    private long m_cameraHandle = -1L;

    // 设备属性
    private ImiDeviceAttribute m_DeviceAttribute = null;

    private boolean bSupportUVC = false;
    private boolean bSupportColorStream = true;

    // 相机模块 开启状态
    private boolean b_CameraOpened = false;

    // 设备开启状态
    private boolean b_DeviceOpened = false;

    private boolean b_DeviceOpenning = false;

    // 流 stopping 状态
    private boolean b_StreamStopping = false;

    // 当前设备状态
    private ImiStatus m_Status = null;

    // 当前设备包装类
    private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;

    // 数据流 stopStream 同步
    private CountDownLatch m_stopStreamLatch = null;

    // 设备流列表
    private HashMap<ImiStreamType, ImiStream> m_Streams = null;
    private boolean bGroupFrame = false;
    private Queue<ByteBuffer> colorDataQueueFree = new LinkedList<ByteBuffer>();
    private Queue<ByteBuffer> depthirDataQueueFree = new LinkedList<ByteBuffer>();
    //临时存储，仅用来返回用户
    private ImiGroupFrames groupFrames = new ImiGroupFrames();
    private Queue<ImiGroupFrames> groupFramesQueueFront = new LinkedList<ImiGroupFrames>();

    private ImiMultiFrames m_multiFrames = new ImiMultiFrames();

    /**
     * Each value is a single bit, so several streams can be combined into one int mask for
     * stopStream.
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
         * Only single-bit values match. Combined masks and unknown values throw
         * NoSuchElementException.
         */
        public static ImiStreamType fromNative(int imiStreamType) {
            for (ImiStreamType type : ImiStreamType.values()) {
                if (type.mValue == imiStreamType) {
                    return type;
                }
            }

            throw new NoSuchElementException();
        }

        private ImiStreamType(int val) {
            mValue = val;
        }
    }

    private class StopCameraStreamThread implements Runnable {
        private final ImiDevice imidevice;

        public StopCameraStreamThread(ImiDevice imiDevice) {

            super();
            this.imidevice = imiDevice;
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
    }

    /**
     * 关闭指定的数据流
     * @return 0 success，否则为错误码
     */
    public int stopStream(int streams) {
        // Negative masks and masks above MAX_STREAM_FLAGS are rejected before any state is
        // checked.
        if (streams < 0 || streams > MAX_STREAM_FLAGS) {
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }

        if (b_DeviceOpenning) {
            m_Status.setStatus(4, ImiErrorCode.IMI_INVALID_OPERATION.toNative());
        }

        // With UVC, an opened camera is enough to allow the call even while the depth device is
        // closed.
        if (!b_DeviceOpened && (!bSupportUVC || !b_CameraOpened)) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }

        if (isStreamOff(streams)) {
            ImiLog.w("streams was already stoped");
            return ImiErrorCode.IMI_OK.toNative();
        }

        int result = -1;

        // Group frame delivery is turned off before any stream is closed.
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
            if (b_StreamStopping) {
                ImiLog.w("Stream is stopping !");
                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }
            if (!b_DeviceOpened || !b_CameraOpened) {
                return ImiErrorCode.IMI_NOT_OPEN.toNative();
            }

            b_StreamStopping = true;
            // The latch counts two parallel close tasks. The camera task counts down even when the
            // close throws IllegalStateException, so a failed close does not hold the caller for
            // the full wait.
            m_stopStreamLatch = new CountDownLatch(2);
            if (m_CurDeviceWrapper != null
                    && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) {
                if (m_Streams.get(ImiStreamType.COLOR).isOpened()) {
                    // On A200 devices with color open, frame sync is turned off before closing.
                    // The one exception is a portrait device closing DEPTH_IR.
                    if (!isFlagOn(streams, ImiStreamType.DEPTH_IR) || !m_DeviceAttribute.isPortraitDevice()) {
                        syncFrames(false);
                    } else {
                        ImiLog.d("portrait  deivce close depth_ir stream no need set sync");
                    }
                }
            }

            m_multiFrameThreadPool.execute(new StopCameraStreamThread(this));

            m_multiFrameThreadPool.execute(new StopDeviceStreamThread(this, streams));

            try {
                // The wait is capped at 20 seconds, and running out of time is not treated as an
                // error. Success is decided only by isStreamOff afterwards, so a timeout or
                // interrupt leaves result at -1.
                m_stopStreamLatch.await(20, TimeUnit.SECONDS);
                if (isStreamOff(streams)) {
                    result = 0;
                }
            } catch (InterruptedException e) {
                ImiLog.e("stopStream:InterruptedException catch Exception = "
                        + e.getMessage());
            }

            // The flag is cleared on every path after the latch is created. While it is set, a
            // second combined stop returns IMI_NOT_PERMITTED instead of starting more close tasks.
            b_StreamStopping = false;
            return result;
        }

        // Streams are closed one after another. The returned value is that of the last flagged
        // stream, so an earlier failure is overwritten. If no known flag is set, -1 is returned.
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
     * Only non-null data buffers are returned. Each free queue is locked on its own, so color and
     * depth/IR producers do not block each other.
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

    public ImiGroupFrames readNextGroupFrames(int timeout) throws InterruptedException {
        if (!bGroupFrame) {
            ImiLog.w("group frame is not enabled!");
            return null;
        }
        ImiGroupFrames lastFrame = null;
        synchronized (groupFramesQueueFront) {
            lastFrame = groupFramesQueueFront.poll();
            if (lastFrame == null) {
                // Waits at most once and polls again afterwards. A timeout of 0 makes Object.wait
                // block until notified.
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
        if (!b_DeviceOpened && (streamType == ImiStreamType.DEPTH
                || streamType == ImiStreamType.IR
                || streamType == ImiStreamType.DEPTH_SKELETON
                || streamType == ImiStreamType.USER_INDEX_SKELETON
                || streamType == ImiStreamType.SKELETON
                || streamType == ImiStreamType.DEPTH_IR
                || streamType == ImiStreamType.FLOOD_IR)) {
            // The short sleep before returning null keeps polling loops from spinning while the
            // device is closed.
            SystemClock.sleep(10);
            return null;
        }
        if (streamType == ImiStreamType.COLOR) {
            // Color comes from the camera when UVC is supported, and from the device otherwise.
            if ((bSupportUVC && !b_CameraOpened) || (!bSupportUVC && !b_DeviceOpened)
                    || !bSupportColorStream) {
                SystemClock.sleep(10);
                return null;
            }
        }
        if (m_Streams == null || m_Streams.get(streamType) == null) {
            SystemClock.sleep(10);
            return null;
        }
        return m_Streams.get(streamType).readNextFrame(timeout);

    }

    private int m_readMutilFrameTimeOut;
    private int m_readMutilFrameOtherTimeOut;
    private CountDownLatch m_multiLatch;
    private ExecutorService m_multiFrameThreadPool;
    private boolean m_multiUpdateColor;
    private boolean m_multiUpdateDepthorIR;

    /**
     *
     * 读取多帧信息
     */
    public ImiMultiFrames readNextMultiFrames(int timeout) {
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
        // The latch size must equal the number of reader tasks started below. The count conditions
        // and the submit conditions have to stay identical, or the await ends early or runs to its
        // timeout.
        m_multiLatch = new CountDownLatch(count);

        m_readMutilFrameTimeOut = timeout;
        m_multiUpdateColor = false;
        m_multiUpdateDepthorIR = false;
        m_readMutilFrameOtherTimeOut = timeout;
        //彩色流处理
        if (b_CameraOpened && colorstream != null && colorstream.isOpened()) {
            // When color is open, the other readers get a 1 ms timeout so they do not hold back
            // the color-driven result.
            m_readMutilFrameOtherTimeOut = 1;
            m_multiFrameThreadPool.execute(new ColorFrameThread());
        } else {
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
            // The wait is twice the read timeout, for example 100 ms gives 200 ms. Exceptions are
            // ignored, and the update flags below decide the outcome.
            m_multiLatch.await(timeout * 2, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        }
        // With color open, a result needs a new color frame. Otherwise it needs a new depth or IR
        // frame. The same m_multiFrames object is returned every time.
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

    public static class ImiMultiFrames {
        public ImiFrame depthFrame;
        public ImiFrame irFrame;
        public ImiFrame colorFrame;

        public ImiMultiFrames() {
            depthFrame = null;
            irFrame = null;
            colorFrame = null;
        }

    }

    public static class ImiGroupFrames {
        public ImiFrame depthIrFrame;
        public ImiFrame colorFrame;
        public ImiGroupFrameType frameType;

        public ImiGroupFrames() {
            depthIrFrame = null;
            colorFrame = null;
            frameType = ImiGroupFrameType.NONE;
        }
    }

    public long getDeviceHandle() {
        if (!b_DeviceOpened) {
            // Returns 0 rather than the initial -1 while the device is closed.
            return 0;
        }
        return m_deviceHandle;
    }

    public long getStreamHandle(ImiStreamType streamType) {
        if (!b_DeviceOpened) {
            return 0;
        }
        // A UVC color stream belongs to the camera and has no device stream handle, so 0 is
        // returned.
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

    public int setRotationAngle(ImiRotationAngle angle) {
        // If the device is not open, the result stays IMI_FAILURE and the camera is never rotated.
        // The camera is only rotated after the device call succeeds.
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

    public boolean isRegistrationEnable() {
        if (!b_DeviceOpened) {
            return false;
        }
        return NativeMethods.imiIsImageRegistrationEnable(m_deviceHandle);
    }

    public int setIRDist(short mode) {
        if (!b_DeviceOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        // Only 0 to 255 is accepted, even though the parameter is a short.
        if (mode < 0 || mode > 255) {
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }
        // The value is sent as a 2-byte short in native byte order.
        ByteBuffer buffer = ByteBuffer.allocateDirect(2);
        buffer.order(ByteOrder.nativeOrder());
        buffer.asShortBuffer().put(mode);
        // 7: IR 距离属性
        return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, 7, buffer));
    }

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
        // -1 means the device is closed or the property read failed.
        return -1;
    }

    public int setDataOutPutTimeOut(int timeout) {
        int iRet = 0;
        // Both properties are set to the same timeout, and both are tried even if the first fails.
        // Either non-zero result gives -1.
        int ret1 = setProperty(4129, timeout);
        int ret2 = setProperty(783, timeout);
        ImiLog.d("ret1 = " + ret1 + " ret2 " + ret2);
        if (ret1 != 0 || ret2 != 0) {
            iRet = -1;
        }
        return iRet;
    }
}
