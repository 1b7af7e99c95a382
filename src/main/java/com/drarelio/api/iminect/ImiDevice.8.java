package com.drarelio.api.iminect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Wraps one device handle and an optional camera handle. Both stay -1 until a handle is assigned.
 * Most getters return null while the device is closed or still opening.
 */
public class ImiDevice {
    private long m_deviceHandle     = -1L;
    private long m_cameraHandle     = -1L;

    private ImiDeviceAttribute  m_DeviceAttribute   = null;

    private boolean                                             bSupportUVC         = false;
    private boolean                                             bSupportColorStream = true;
    private boolean                                             b_DeviceOpened      = false;
    private boolean                                             b_CameraOpened      = false;
    private boolean                                             b_DeviceOpenning    = false;
    private int                                                 m_CameraAEMode      = 0;
    private ImiStatus                                           m_Status            = null;
    private HashMap<ImiStreamType, ImiFrameType>                SFM                 = null;
    private HashMap<ImiStreamType, String>                      streamNames         = null;
    private HashMap<ImiStreamType, ImiStream>                   m_Streams           = null;

    /**
     * Returned by getSupportedExposureAbsoluteTimes as this same array, so changes a caller makes
     * to it are seen here.
     */
    private int[]           EXP_TIMES;

    /**
     * Each value is a single bit, so stream types can be combined into a mask, but fromNative only
     * accepts an exact single value.
     */
    public static enum ImiStreamType
    {
        COLOR(0x0001),
        DEPTH(0x0002),
        IR(0x0004),
        DEPTH_SKELETON(0x0008),
        USER_INDEX_SKELETON(0x0010),
        SKELETON(0x0020),
        DEPTH_IR(0x0040),
        FLOOD_IR(0x0080);

        private final int mValue;

        public int toNative(){
            return mValue;
        }

        /**
         * A combined mask or an unknown value has no match and throws NoSuchElementException
         * instead of returning null.
         */
        public static ImiStreamType fromNative(int value) {
            for (ImiStreamType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            throw new NoSuchElementException();
        }

        private ImiStreamType(int value){
            mValue = value;
        }

    }

    /**
     * Reads one property by ID. The result type depends on the ID, and null means the device is
     * not ready, the ID is unknown, or the native read failed. Each case sizes a direct buffer to
     * exactly that property's payload.
     */
    public Object getProperty(int nPropertyID) {
        // Goes on when the device is open, or when UVC is supported and the camera is open;
        // otherwise nothing is read.
        if((false == this.b_DeviceOpened) && ((false == this.bSupportUVC) || (false == b_CameraOpened))){
            return null;
        }

        switch(nPropertyID)
        {
            case 83:
            case 264:
            {
                // One byte, returned as a signed Byte.
                ByteBuffer buffer = ByteBuffer.allocateDirect(1);
                buffer.order(ByteOrder.nativeOrder());
                int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, nPropertyID, buffer);
                if(ret == 0)
                {
                    // Views such as asShortBuffer and asFloatBuffer take the byte order the
                    // ByteBuffer has when they are created, so the order must be set before each
                    // view is made.
                    buffer.order(ByteOrder.nativeOrder());
                    buffer.position(0);
                    return buffer.get(0);
                }
                else
                {
                    return null;
                }
            }

            // Two bytes, returned as a Short in native order.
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
                // One length byte followed by a 64-byte serial number field.
                ByteBuffer buffer = ByteBuffer.allocateDirect(65);
                buffer.order(ByteOrder.nativeOrder());
                int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, nPropertyID, buffer);
                if(ret == 0)
                {
                    buffer.order(ByteOrder.nativeOrder());
                    buffer.position(0);
                    // the first byte holds the length of the serial number that follows it
                    int nLenth = buffer.get(0);
                    // Decoding starts after the length byte.
                    buffer.position(1);
                    Charset charset = Charset.forName("UTF-8");
                    final CharBuffer decodedBuffer = charset.decode(buffer);
                    // Only the first nLenth characters are kept, so anything after the serial
                    // number in the field is dropped. For example, a length byte of 12 keeps 12
                    // characters of the 64 decoded. nLenth must not exceed the decoded character
                    // count.
                    String strRealSN = new String(decodedBuffer.array()).substring(0,nLenth);
                    return strRealSN;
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
                    // Any nonzero byte reads as true.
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
                    
                    // Returned as the raw signed byte, not as a boolean.
                    byte value = buffer.get(0);
                    return value;
                }
                else
                {
                    return null;
                }
            }

            // Mirror state. With UVC it comes from the color stream, so m_Streams must hold a
            // COLOR entry. Without UVC it needs color stream support.
            case 19:
            {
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
                // Nine floats (36 bytes), read in order into ImiCameraIntrinsic.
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
                // Four shorts (8 bytes), read in order into ImiDeviceTemperature.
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
                    // One native-order int (4 bytes).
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
                // Same nine-float layout as case 54.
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
                // Twelve floats (48 bytes), read in order into ImiRtIntrinsic.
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
                    // Eight floats (32 bytes), read in order into ImiCameraParaData.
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

            // Two bytes each, returned as a Short.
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

            // Exposure mode, read from camera byte property 0 and cached in m_CameraAEMode. The
            // checks in cases 161 to 164 use only this cached value, so they depend on the last
            // successful read here. The cache starts at 0.
            case 160:
            {
                if(bSupportUVC)
                {
                    OutArg<Byte> oa = new OutArg<Byte>();
                    int status = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetByteProperty(m_cameraHandle,
                            0, oa));
                    if (status == 0) {
                        // Updated only on success. A failed read leaves the earlier mode in place.
                        m_CameraAEMode = (byte) oa.mData;
                        return oa.mData;
                    }
                    else
                    {
                        return null;
                    }

                }
                return null;
            }

            // Camera int property 1. Refused while the cached mode is 0, which is also the value
            // before case 160 has ever succeeded.
            case 161:
            {
                if(bSupportUVC)
                {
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

            // Camera int property 2. Here the rule is reversed: it is refused when the cached mode
            // is 1 and allowed in every other mode.
            case 162:
            {
                if(bSupportUVC)
                {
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

            // Camera int property 3, with the same mode 0 refusal as case 161.
            case 163:
            {
                if(bSupportUVC)
                {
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

            // Camera int property 4, with the same mode 0 refusal as case 161.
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

            // These IDs go to the camera unchanged, unlike 160 to 164, which are mapped to indices
            // 0 to 4. They need UVC support.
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
     * Reads property 4095 into a buffer the caller provides, so the caller chooses its size. On
     * success the same buffer is returned with native order and position 0. Unlike
     * getProperty(int), it does not check whether the device is open.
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

    public ImiDeviceAttribute getAttribute(){
        if (!b_DeviceOpened || b_DeviceOpenning) {
            return null;
        }
        return m_DeviceAttribute;
    }

    /**
     * Queries and logs versions. The status of imiGetVersion is not checked, so on failure the
     * object is returned as constructed. m_DeviceAttribute must be set whenever the device is
     * open.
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

    public ImiSupportCapacity getSupportCapacity(){
        if (!b_DeviceOpened || b_DeviceOpenning) {
            return null;
        }
        ImiSupportCapacity capacity = new ImiSupportCapacity();
        NativeMethods.checkReturnStatus(NativeMethods.imiGetSupportCapacity(m_deviceHandle, capacity));
        return capacity;
    }

    /**
     * Returns null when the native query reports a nonzero status.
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
     * A null mode or format is rejected here, before it reaches the stream. For all three
     * frame-mode methods, type must have an entry in m_Streams.
     */
    public int setFrameMode(ImiStreamType type, ImiFrameMode mode){
        if (mode == null || mode.getFormat() == null) {
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }
        return m_Streams.get(type).setFrameMode(mode);
    }

    public ImiFrameMode getCurrentFrameMode(ImiStreamType type){
        return m_Streams.get(type).getCurrentFrameMode();
    }

    public ArrayList<ImiFrameMode> getSupportFrameMode(ImiStreamType type){
        return m_Streams.get(type).getSupportFrameMode();
    }

    public int[] getSupportedExposureAbsoluteTimes(){
        return EXP_TIMES;
    }

    /**
     * Maps the frame's stream type to the native save codes 0 to 5. SKELETON and DEPTH_SKELETON
     * frames return IMI_NOT_SUPPORTED and are not written.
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
        // Only reached for a type with a save code, so fromNative in the log below cannot throw.
        int ret = NativeMethods.imiSaveRawData(type, frame.getData(), frame.getWidth(), frame.getHeight(), frame.getSize());
        ImiLog.d("save " + streamNames.get(ImiStreamType.fromNative(frame.getType())) + " frame to raw file"
                + " = " + ret);
        return ret;
    }

    /**
     * Same type-to-code mapping as saveFrameToRaw. Depth, user-index and both IR kinds are
     * converted to RGB888 first. Color and DEPTH_IR data are passed through unchanged.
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

    /**
     * Returns whatever the native call stored in the out argument. No status is returned or
     * checked.
     */
    public ImiSkeletonJointOrientation getSkeletonJointOrientation(ImiVector4[] jointHierarchy){
        OutArg<ImiSkeletonJointOrientation> oa = new OutArg<ImiSkeletonJointOrientation>();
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
     * The frame's stream type must have an entry in SFM, which supplies the native frame format
     * code for the data. The result is written into pointCloudData.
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
     * Returns the cached m_Status field and makes no native query.
     */
    public ImiStatus getRuntimeStatus(){
        return m_Status;
    }
}
