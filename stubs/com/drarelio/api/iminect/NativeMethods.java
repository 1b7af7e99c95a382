/*
 * Stand-in for the depth camera's vendor native driver (the JNI library behind NativeMethods) and
 * for the device itself; no library is loaded. It hands out handles (written into the ImiDevice
 * fields the driver writes), keeps frame modes and properties per handle, and delivers frames of
 * the set size and pixel format at the mode's frame rate, filled with a plain grey value.
 * Saving files, coordinate conversions and firmware upgrades are not supported; version, capacity
 * and parameter-status queries leave their objects as given, and a hot start or stop changes nothing.
 */
package com.drarelio.api.iminect;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class NativeMethods {
    private static final int OK = ImiErrorCode.IMI_OK.toNative();
    private static final int NOT_OPEN = ImiErrorCode.IMI_NOT_OPEN.toNative();
    private static final int NOT_SUPPORTED = ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
    private static final int INVALID_MODE = ImiErrorCode.IMI_INVALID_MODE.toNative();

    /** An opened device, camera or stream. A camera handle also serves as its colour stream. */
    private static class Node {
        final Map<Integer, Object> props = new HashMap<>();
        final Map<Integer, ImiFrameMode> modes = new HashMap<>();
        ImiCameraFrameMode cameraMode;
        boolean registration;
        int frameType, width, height, fps, bitPerPixel, frameNum;
        ByteBuffer data;
        long lastFrame;
    }

    private static final Map<Long, Node> nodes = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    static int checkReturnStatus(int status) {
        return status;
    }

    // ---- devices and camera
    static ImiDeviceAttribute[] imiGetDeviceList() {
        return new ImiDeviceAttribute[0]; // no file or network devices
    }

    static int imiOpenDevice(String uri, ImiDevice device, int flag) {
        return open(device, "m_deviceHandle");
    }

    static int imiOpenDevice2(int vid, int pid, int fd, String devName, ImiDevice device, int flag) {
        return open(device, "m_deviceHandle");
    }

    static int nativeOpenCamera2(ImiDevice device, int vid, int pid, int fd, int busNum, int devAddr, String usbfs) {
        return open(device, "m_cameraHandle");
    }

    private static int open(ImiDevice device, String handleField) {
        long handle = nextHandle.getAndIncrement();
        try {
            Field field = ImiDevice.class.getDeclaredField(handleField);
            field.setAccessible(true);
            field.setLong(device, handle);
        } catch (ReflectiveOperationException e) {
            return ImiErrorCode.IMI_FAILURE.toNative();
        }
        nodes.put(handle, new Node());
        return OK;
    }

    static int imiCloseDevice(long handle) {
        return null != nodes.remove(handle) ? OK : NOT_OPEN;
    }

    static int nativeCloseCamera(long handle) {
        return imiCloseDevice(handle);
    }

    static int imiDeviceStatusChange(int vid, int pid, int busNum, int devNum, int state) {
        return OK;
    }

    static int imiDeviceStartUpgradeOffLine(long handle, String fwRom, String uvcColorRom, String bridgeFwRom) {
        return NOT_SUPPORTED;
    }

    private static int status(long handle) {
        return nodes.containsKey(handle) ? OK : NOT_OPEN;
    }

    // ---- properties and switches
    static int imiSetDevProperty(long handle, int id, ByteBuffer value) {
        Node node = nodes.get(handle);
        if (null == node) {
            return NOT_OPEN;
        }
        byte[] bytes = new byte[value.capacity()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = value.get(i);
        }
        node.props.put(id, bytes);
        return OK;
    }

    static int imiGetDevProperty(long handle, int id, ByteBuffer out) {
        Node node = nodes.get(handle);
        Object value = null == node ? null : node.props.get(id);
        if (!(value instanceof byte[])) {
            return NOT_SUPPORTED;
        }
        byte[] bytes = (byte[]) value;
        for (int i = 0; i < bytes.length && i < out.capacity(); i++) {
            out.put(i, bytes[i]);
        }
        return OK;
    }

    static int nativeImiCamSetByteProperty(long handle, int id, byte value) {
        return camSet(handle, id, value);
    }

    static int nativeImiCamSetIntProperty(long handle, int id, int value) {
        return camSet(handle, id, value);
    }

    static int nativeImiCamGetByteProperty(long handle, int id, OutArg<Byte> out) {
        return camGet(handle, id, out, Byte.class);
    }

    static int nativeImiCamGetIntProperty(long handle, int id, OutArg<Integer> out) {
        return camGet(handle, id, out, Integer.class);
    }

    private static int camSet(long handle, int id, Object value) {
        Node node = nodes.get(handle);
        if (null == node) {
            return NOT_OPEN;
        }
        node.props.put(id, value);
        return OK;
    }

    private static <T> int camGet(long handle, int id, OutArg<T> out, Class<T> type) {
        Node node = nodes.get(handle);
        Object value = null == node ? null : node.props.get(id);
        if (!type.isInstance(value)) {
            return NOT_SUPPORTED;
        }
        out.mData = type.cast(value);
        return OK;
    }

    static int imiSetImageRegistration(long handle, boolean enable) {
        Node node = nodes.get(handle);
        if (null == node) {
            return NOT_OPEN;
        }
        node.registration = enable;
        return OK;
    }

    static boolean imiIsImageRegistrationEnable(long handle) {
        Node node = nodes.get(handle);
        return null != node && node.registration;
    }

    static int imiSetIRFaceAEEnable(long handle, boolean enable) {
        return status(handle);
    }

    static int imiSetOutput8BitIrData(long handle, boolean enable) {
        return status(handle);
    }

    static int imiSetRotationAngle(long handle, int angle) {
        return status(handle);
    }

    static int nativeSetRotationAngle(long handle, int angle) {
        return status(handle);
    }

    static int nativeSetRGB2Gray(long handle, boolean enable) {
        return status(handle);
    }

    static int nativeSetCameraMirrorCapability(long handle, boolean mirror) {
        return status(handle);
    }

    static int nativeSetFramesSync(long handle, boolean on) {
        return status(handle);
    }

    static int nativeSetExposureArea(long handle, int x1, int y1, int x2, int y2) {
        return status(handle);
    }

    static int nativeClearExposureArea(long handle) {
        return status(handle);
    }

    static int imiGetVersion(long handle, ImiVersions versions) {
        return status(handle);
    }

    static int imiGetSupportCapacity(long handle, ImiSupportCapacity capacity) {
        return status(handle);
    }

    static int imiGetDeviceParamsStatus(long handle, ImiDeviceParamsStatus paramsStatus) {
        return status(handle);
    }

    // ---- frame modes: two sizes per frame type, FLOOD_IR upright
    private static List<ImiFrameMode> supported(int frameType) {
        ImiPixelFormat format = ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT;
        if (frameType == ImiFrameType.COLOR.toNative()) {
            format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_RGB24;
        } else if (frameType == ImiFrameType.IR.toNative() || frameType == ImiFrameType.FLOOD_IR.toNative()) {
            format = ImiPixelFormat.IMI_PIXEL_FORMAT_IR_16BIT;
        } else if (frameType == ImiFrameType.DEPTH_IR.toNative()) {
            format = ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_IR_16BIT;
        }
        boolean upright = frameType == ImiFrameType.FLOOD_IR.toNative();
        return Arrays.asList(new ImiFrameMode(format, upright ? 480 : 640, upright ? 640 : 480, 30),
                new ImiFrameMode(format, upright ? 240 : 320, upright ? 320 : 240, 30));
    }

    private static ImiFrameMode current(Node node, int frameType) {
        ImiFrameMode mode = node.modes.get(frameType);
        return null != mode ? mode : supported(frameType).get(0);
    }

    static int imiGetSupportFrameMode(long handle, int frameType, ArrayList<ImiFrameMode> out) {
        if (!nodes.containsKey(handle)) {
            return NOT_OPEN;
        }
        out.addAll(supported(frameType));
        return OK;
    }

    static int imiSetFrameMode(long handle, int frameType, int width, int height, int fps, int pixelFormat, int unused) {
        Node node = nodes.get(handle);
        if (null == node) {
            return NOT_OPEN;
        }
        for (ImiFrameMode mode : supported(frameType)) {
            if (mode.resolutionX == width && mode.resolutionY == height && mode.format.toNative() == pixelFormat) {
                node.modes.put(frameType, new ImiFrameMode(mode.format, width, height, fps));
                return OK;
            }
        }
        return INVALID_MODE;
    }

    static void imiGetCurrentFrameMode(long handle, int frameType, ImiFrameMode out) {
        Node node = nodes.get(handle);
        if (null != node) {
            ImiFrameMode mode = current(node, frameType);
            out.format = mode.format;
            out.resolutionX = mode.resolutionX;
            out.resolutionY = mode.resolutionY;
            out.framerate = mode.framerate;
        }
    }

    private static List<ImiCameraFrameMode> cameraSupported() {
        return Arrays.asList(new ImiCameraFrameMode(ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_RGB888, 640, 480, 30),
                new ImiCameraFrameMode(ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_RGB888, 320, 240, 30));
    }

    static void nativeGetCameraSupportFrameModes(long handle, ArrayList<ImiCameraFrameMode> out) {
        if (nodes.containsKey(handle)) {
            out.addAll(cameraSupported());
        }
    }

    static int nativeSetCameraFrameMode(long handle, int width, int height, int pixelFormat, int fps) {
        Node node = nodes.get(handle);
        if (null == node) {
            return NOT_OPEN;
        }
        for (ImiCameraFrameMode mode : cameraSupported()) {
            if (mode.width == width && mode.height == height && mode.pixelFormat.toNative() == pixelFormat) {
                node.cameraMode = new ImiCameraFrameMode(mode.pixelFormat, width, height, fps);
                return OK;
            }
        }
        return INVALID_MODE;
    }

    static void nativeGetCameraCurrentFrameMode(long handle, ImiCameraFrameMode out) {
        Node node = nodes.get(handle);
        if (null != node) {
            ImiCameraFrameMode mode = null != node.cameraMode ? node.cameraMode : cameraSupported().get(0);
            out.pixelFormat = mode.pixelFormat;
            out.width = mode.width;
            out.height = mode.height;
            out.fps = mode.fps;
        }
    }

    // ---- streams and frames
    private static void start(Node stream, int frameType, int width, int height, int fps, int bytesPerPixel) {
        // Each stream holds one buffer of constant bytes, and every frame from the read methods
        // wraps a duplicate of it, so frame content never changes between reads. A real depth
        // camera driver delivers new sensor data with each frame.
        ByteBuffer data = ByteBuffer.allocateDirect(width * height * bytesPerPixel);
        for (int i = 0; i < data.capacity(); i++) {
            data.put(i, (byte) 0x80);
        }
        synchronized (stream) {
            stream.frameType = frameType;
            stream.width = width;
            stream.height = height;
            stream.fps = fps > 0 ? fps : 30;
            stream.bitPerPixel = bytesPerPixel == 3 ? 24 : 16;
            stream.frameNum = 0;
            stream.lastFrame = 0;
            stream.data = data;
        }
    }

    static int imiOpenStream(long handle, int frameType, OutArg<Long> streamHandle) {
        Node device = nodes.get(handle);
        if (null == device) {
            return NOT_OPEN;
        }
        ImiFrameMode mode = current(device, frameType);
        int bytesPerPixel = mode.format == ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_RGB24 ? 3
                : mode.format == ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_IR_16BIT ? 4 : 2;
        Node stream = new Node();
        start(stream, frameType, mode.resolutionX, mode.resolutionY, mode.framerate, bytesPerPixel);
        streamHandle.mData = nextHandle.getAndIncrement();
        nodes.put(streamHandle.mData, stream);
        return OK;
    }

    static int imiCloseStream(long streamHandle) {
        return imiCloseDevice(streamHandle);
    }

    static int nativeStartCameraStream(long handle, int width, int height, int pixelFormat, int fps) {
        Node camera = nodes.get(handle);
        if (null == camera) {
            return NOT_OPEN;
        }
        int bytesPerPixel = pixelFormat == ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_RGB888.toNative() ? 3 : 2;
        start(camera, ImiFrameType.COLOR.toNative(), width, height, fps, bytesPerPixel);
        return OK;
    }

    static int nativeStopCameraStream(long handle) {
        Node camera = nodes.get(handle);
        if (null == camera) {
            return NOT_OPEN;
        }
        synchronized (camera) {
            camera.data = null;
        }
        return OK;
    }

    static int nativeStartOrStopCameraStream(long handle, boolean start) {
        return status(handle);
    }

    /**
     * Waits for the stream's next frame time, at most timeoutMs; true when a frame is due. The
     * caller holds the stream's lock.
     */
    private static boolean nextFrame(Node stream, int timeoutMs) {
        if (null == stream.data) {
            return false;
        }
        // Frame timing comes only from sleeping on the reading thread against the stream's fps;
        // nothing pushes frames. When the wait exceeds the timeout, the call sleeps the whole
        // timeout and reports no frame.
        long wait = stream.lastFrame + 1000000000L / stream.fps - System.nanoTime();
        try {
            if (wait > timeoutMs * 1000000L) {
                Thread.sleep(timeoutMs);
                return false;
            }
            if (wait > 0) {
                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        stream.lastFrame = System.nanoTime();
        stream.frameNum++;
        return true;
    }

    static int imiReadNextFrame(long streamHandle, OutArg<ImiImageFrame> frame, int timeoutMs) {
        Node s = nodes.get(streamHandle);
        if (null == s) {
            return NOT_OPEN;
        }
        synchronized (s) {
            if (!nextFrame(s, timeoutMs)) {
                return ImiErrorCode.IMI_FAILURE.toNative();
            }
            frame.mData = new ImiImageFrame(s.frameType, s.frameNum, s.fps, s.width, s.height, s.data.capacity(),
                    s.lastFrame / 1000, s.data.duplicate(), null, 0, s.bitPerPixel);
        }
        return OK;
    }

    static int nativeReadNextFrame(long handle, int timeoutMs, OutArg<ImiCameraFrame> frame) {
        Node s = nodes.get(handle);
        if (null == s) {
            return NOT_OPEN;
        }
        synchronized (s) {
            if (!nextFrame(s, timeoutMs)) {
                return ImiErrorCode.IMI_FAILURE.toNative();
            }
            frame.mData = new ImiCameraFrame(s.frameNum, s.fps, s.width, s.height, s.data.capacity(),
                    s.lastFrame / 1000, s.data.duplicate(), 0, s.bitPerPixel, 0);
        }
        return OK;
    }

    // ---- not supported by the stand-in
    static int imiSaveRawData(int type, ByteBuffer data, int width, int height, int size) {
        return NOT_SUPPORTED;
    }

    static int imiSavePicture(int type, ByteBuffer rgb, int width, int height) {
        return NOT_SUPPORTED;
    }

    static void imiGetSkeletonJointOrientation(ImiVector4[] joints, OutArg<ImiSkeletonJointOrientation> out) {
    }

    static void imiConvertCoordinateDepthToWorld(ImiVector4I point, int width, int height, OutArg<ImiVector4> out) {
    }

    static void imiConvertCoordinateWorldToDepth(ImiVector4 point, int width, int height, OutArg<ImiVector4I> out) {
    }

    static int imiConvertDepthToPointCloud(ByteBuffer depth, int frameType, int width, int height, float fx, float fy,
                                           float cx, float cy, float depthRatio, FloatBuffer out) {
        return NOT_SUPPORTED;
    }

    static int imiGetLastError() {
        return OK;
    }

    static String imiGetErrorString(int errorCode) {
        for (ImiErrorCode code : ImiErrorCode.values()) {
            if (code.toNative() == errorCode) {
                return code.name();
            }
        }
        return "unknown error " + errorCode;
    }
}
