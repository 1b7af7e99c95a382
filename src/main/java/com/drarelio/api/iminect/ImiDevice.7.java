package com.drarelio.api.iminect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.NoSuchElementException;

public class ImiDevice {

	/**
	 * -1 marks a handle that has not been obtained.
	 */
	private long m_deviceHandle = -1L;

	private long m_cameraHandle = -1L;

	private boolean bSupportUVC = false;

	private boolean bSupportColorStream = true;

	private boolean b_CameraOpened = false;

	private boolean b_DeviceOpened = false;

	private HashMap<ImiStreamType, ImiStream> m_Streams = null;

    /**
     * Field order matches the four ints written for property 263.
     */
    public static class ImiIRRect {
        public int x;
        public int y;
        public int width;
        public int height;
    };

    /**
     * Each stream type is a distinct single bit.
     */
    public enum ImiStreamType {
        COLOR(0x0001),
        DEPTH(0x0002),
        IR(0x0004),
        DEPTH_SKELETON(0x0008),
        USER_INDEX_SKELETON(0x0010),
        SKELETON(0x0020),
        DEPTH_IR(0x0040),
        FLOOD_IR(0x0080);

        private final int mValue;

        public int toNative() {
            return mValue;
        }
        /**
         * Only exact single values match. Combined bits or unknown values throw
         * NoSuchElementException.
         */
        public static ImiStreamType fromNative(int nativeValue) {
            for (ImiStreamType value : ImiStreamType.values()) {
                if (value.mValue == nativeValue) {
                    return value;
                }
            }
            throw new NoSuchElementException();
        }
        ImiStreamType(int value) {
            mValue = value;
        }
    };


/**
 * @return 0 on success, otherwise an error code
 */
public int setProperty(int propertyID,Object objPropertyValue)
{
	// Device properties need the device open, and camera properties need an open UVC camera, so
	// either one passes here. Each case below then decides which handle it writes through.
	if(!b_DeviceOpened && !(b_CameraOpened && bSupportUVC))
	{
		return ImiErrorCode.IMI_NOT_OPEN.toNative();
	}
	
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
	        // Use native order so multi-byte values are laid out in the platform's byte order for
	        // the native call.
	        buffer.order(ByteOrder.nativeOrder());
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
	        // The int view writes into the same direct memory that is passed on below.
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
			// 48 bytes are 12 floats of 4 bytes each: the nine rotation values in getter order,
			// then the three translation values.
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
	        // 16 bytes are 4 ints: x, y, width, height.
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
            // 36 bytes are 9 floats in this order: fx, fy, cx, cy, k1, k2, k3, p1, p2. Note that
            // k3 comes before p1.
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
                int status = NativeMethods.nativeSetCameraMirrorCapability(m_cameraHandle, bMirror);
                if (status == 0) {
                    // Keep the COLOR stream's mirror flag in step only when the camera accepted
                    // the change. This needs m_Streams to hold a COLOR entry.
                    m_Streams.get(ImiStreamType.COLOR).setMirror(bMirror);
                }
                return status;
            }

            // Without UVC, mirroring goes through the device and needs a color stream.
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
            // The camera write uses id 4211, with the same inversion as case 4211.
            return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetByteProperty(m_cameraHandle, 4211, val));
        }

        // pass a raw buffer through
        case 4095:
        {
            if (objPropertyValue instanceof ByteBuffer == false) {
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            ByteBuffer buffer = (ByteBuffer) objPropertyValue;
            // The caller's buffer is passed on as it is, so its size, order and position are the
            // caller's concern.
            return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyID, buffer));
        }

        // write property by uint8
        case 160:
        {
            // Properties 160 to 162 live on the UVC camera only.
            if (!bSupportUVC) {
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }

            if (objPropertyValue instanceof Byte == false) {
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            byte val = (Byte) objPropertyValue;
            // Only 0 and 1 are valid modes; any other byte, including a negative one, is rejected.
            if (val < 0 || val > 1) {
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            // Property 160 maps to camera id 0, 161 to id 1 and 162 to id 2.
            int status = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetByteProperty(m_cameraHandle, 0, (byte) val));
            if (status == 0) {
                // Cache the mode only after the camera accepted it, so the 161 and 162 checks
                // follow the hardware state.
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

            if (0 == m_CameraAEMode) {
                ImiLog.w("automatic exposure mode does not allow set exposure time");
                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }

            int iVal = (Integer)objPropertyValue;
            return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle, 1, (int) iVal));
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

            if (1 == m_CameraAEMode) {
                ImiLog.w("manual exposure mode does not allow set backlight compensation");
                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }

            int iVal = (Integer)objPropertyValue;
            return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle, 2, (int) iVal));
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
            if (!bSupportUVC) {
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }

            if (objPropertyValue instanceof Integer == false) {
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            int value = (Integer)objPropertyValue;
            // Camera properties 768 to 783 keep their id unchanged at the camera.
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
            if (objPropertyValue instanceof Short == false) {
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            Short value = (Short)objPropertyValue;
            ByteBuffer buffer = ByteBuffer.allocateDirect(2);
            buffer.order(ByteOrder.nativeOrder());
            buffer.asShortBuffer().put(value);
            return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle,propertyID,buffer));
        }

        // Unlisted ids are reported as unsupported and nothing is written.
        default:
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
	}
}

/**
 * Exposure mode last written through property 160, either 0 or 1. It starts at 0 and changes only
 * after a successful write. So 161 is refused until 160 has been set to 1, and 162 is refused
 * while it is 1.
 */
private int m_CameraAEMode = 0;
}
