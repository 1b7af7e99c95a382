package com.drarelio.api.iminect;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Coordinates the device and camera halves on worker runnables. Each runnable records its result
 * code, then counts down a shared latch, and AwaitThread turns the combined outcome into one
 * listener callback.
 */
public class ImiDevice {
    public enum ImiStreamType {
        /**
         * Each type is a single bit, so several can be OR'ed into one streamFlags int. For
         * example, COLOR | DEPTH = 0x3.
         */
        COLOR(0x1 << 0),
        DEPTH(0x1 << 1),
        IR(0x1 << 2),
        DEPTH_SKELETON(0x1 << 3),
        USER_INDEX_SKELETON(0x1 << 4),
        SKELETON(0x1 << 5),
        DEPTH_IR(0x1 << 6),
        FLOOD_IR(0x1 << 7);

        public int toNative() {
            return mValue;
        }

        /**
         * Matches exact values only, so a combined mask such as 0x3 throws NoSuchElementException.
         */
        public static ImiStreamType fromNative(int value) {
            for (ImiStreamType streamtype : ImiStreamType.values()) {
                if (streamtype.mValue == value) return streamtype;
            }
            throw new NoSuchElementException();
        }
        private final int mValue;

        private ImiStreamType(int value){
             mValue = value;
        }

        
    }

    /**
     * Opens the camera through the given fd. On success it also starts COLOR if flagged, then
     * releases m_openDeviceLatch.
     */
    private class OpenCameraThread implements Runnable {

        private final ImiDevice imicamera;
        private final int fd;
        private final UsbDevice device;
        private final int streamFlags;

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
            String[] v = null;
            // A null or empty device name leaves busnum and devnum at 0.
            if(!TextUtils.isEmpty(devName)) {
                v = devName.split("/");
            }
            // bus and device numbers are the last two parts of the USB device path
            int busnum = 0;
            int devnum = 0;
            if (v != null) {
                // For a path ending ".../001/002" this gives busnum 1 and devnum 2. The name needs
                // at least two '/'-separated parts, both decimal, or this line throws.
                busnum = Integer.parseInt(v[v.length-2]);
                devnum = Integer.parseInt(v[v.length-1]);
            }

            try {
                SetSonixFwFd(fd);
                ImiLog.d("imicamera.openCamera before");
                ret = imicamera.openCamera(device.getVendorId(), device.getProductId(), fd, busnum, devnum, getUSBFSName(devName));
                ImiLog.d("imicamera.openCamera after");
            } catch (IllegalStateException e) {
                ImiLog.e("IllegalStateException open camera");
                // openCamera threw, so ret is still -1 in this message.
                m_openlistener.onOpenDeviceFailed("[" + ret + "] InTask open camera catch Exception = " + e.getMessage());
            }

            // On success, ret is replaced by the startStream result when COLOR is flagged. That
            // code is what reaches tmp_CameraErrorCode.
            if (ret == 0) {
                ImiLog.d("Camera Opened use " + (System.currentTimeMillis() - tmpCameraTime));
                tmpCameraTime = System.currentTimeMillis();
                b_CameraOpened = true;

                m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
                m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();

                if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.COLOR)) {
                    ret = imicamera.startStream(ImiStreamType.COLOR.toNative());
                }
            } else {
                m_Status.setStatus(17, ret);
                ImiLog.e("Camera open failed ret = " + ret);
            }
            // Written before countDown, so the thread returning from await sees this value.
            tmp_CameraErrorCode = ret;
            // Reached on success and on failure alike, so the waiter does not sit until the
            // timeout.
            m_openDeviceLatch.countDown();
        }
    } // private class OpenCameraThread

    private class StopCameraStreamThread implements Runnable {

        private final ImiDevice imidevice;

        public StopCameraStreamThread(ImiDevice imicamera) {
            this.imidevice = imicamera;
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

    private class StartMixCameraDeviceStreamThread implements Runnable {

        private final ImiDevice imidevice;
        private final int streamFlags;

        public StartMixCameraDeviceStreamThread(ImiDevice imicamera, int streamFlags) {
            this.imidevice = imicamera;
            this.streamFlags = streamFlags;
        }

        @Override
        public void run() {
            int ret = -1;
            ImiLog.d("StartDeviceStreamThread startDeviceStream");

            // The depth-like types are exclusive. Only the first flagged one of DEPTH,
            // DEPTH_SKELETON, USER_INDEX_SKELETON and SKELETON is opened, in that priority. The IR
            // variants are opened independently.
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

                // COLOR is opened whatever streamFlags holds, and its result overwrites the
                // earlier device codes in ret.
                ret = m_Streams.get(ImiStreamType.COLOR).open();

            } catch (IllegalStateException e) {
                ImiLog.e("IllegalStateException start Device stream");
            }

            tmp_DeviceErrorCode = ret;
            // counts down for both the camera and the device stream
            m_startStreamLatch.countDown();
        	m_startStreamLatch.countDown();
        }
    } // private class StartMixCameraDeviceStreamThread

    private class StartDeviceStreamThread implements Runnable {

        private final ImiDevice imidevice;
        private final int streamFlags;

        public StartDeviceStreamThread(ImiDevice imicamera, int streamFlags) {
            this.imidevice = imicamera;
            this.streamFlags = streamFlags;
        }

        @Override
        public void run() {
            int ret = -1;
            ImiLog.d("StartDeviceStreamThread startDeviceStream");

            try {
                // ret keeps only the last open() result. If no flag is set, it stays -1.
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

    private class StartCameraStreamThread implements Runnable {

        private final ImiDevice imidevice;

        public StartCameraStreamThread(ImiDevice imicamera) {
            this.imidevice = imicamera;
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
                // Unlike the start path, every flagged type is closed, including all depth
                // variants.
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

    /**
     * Waits up to two minutes on a start or open latch, then fires exactly one listener outcome,
     * or none if interrupted.
     */
    private class AwaitThread implements Runnable {

        private final ImiDevice imidevice;
        private final CountDownLatch latch;
        private final int streamFlags;

        public AwaitThread(ImiDevice imicamera, CountDownLatch latch, int streamFlags) {
            this.imidevice = imicamera;
            this.latch = latch;
            this.streamFlags = streamFlags;
        }

        @Override
        public void run() {

            try {
                // The timeout result is ignored. Success is judged only from the opened flags and
                // isStreamOn.
                this.latch.await(60 * 2, TimeUnit.SECONDS);
                // Cleared whether the latch completed or timed out.
                b_DeviceOpenning = false;
                if (b_DeviceOpened && b_CameraOpened && isStreamOn(streamFlags)) {
                    m_Status.setStatus(0, 0);
                    m_openlistener.onOpenDeviceSuccess();
                } else {
                	// Both codes are read before close() so the message describes the open
                	// attempt.
                	int deviceErrorCode = tmp_DeviceErrorCode;
                	int cameraErrorCode = tmp_CameraErrorCode;
                	
                    ImiLog.e("AwaitThread OPEN failed");
                    imidevice.close();
                    
                    String errMessage = "open device failed";
                    // Checks go in a fixed precedence: busy, invalid device, invalid mode, -9,
                    // then the start-stream cases.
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
                    
                    // The camera code wins when both are non-zero. When both are 0, no failure
                    // callback is made.
                    if (cameraErrorCode != 0) {
                        m_openlistener.onOpenDeviceFailed("[" + cameraErrorCode + "] " + errMessage);
                    } else if (deviceErrorCode != 0) {
                        m_openlistener.onOpenDeviceFailed("[" + deviceErrorCode + "] " + errMessage);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends here with no listener callback, and b_DeviceOpenning is left
                // as it was.
                ImiLog.e("awaitInTask OPEN failed catch " + e.toString());
            }

        }
    } // private class AwaitThread

    private OpenDeviceListener m_openlistener = null;

    private boolean b_DeviceOpened = false;
    private boolean b_CameraOpened = false;
    private boolean b_DeviceOpenning = false;
    
    /**
     * -1 is the value until a worker writes a real result.
     */
    private int tmp_CameraErrorCode = -1;
    private int tmp_DeviceErrorCode = -1;

    private ImiStatus m_Status = null;

    private CountDownLatch m_openDeviceLatch = null;
    private CountDownLatch m_startStreamLatch = null;
    private CountDownLatch m_stopStreamLatch = null;

    private HashMap<ImiStreamType, ImiStream> m_Streams = null;

    private ImiMultiFrames m_multiFrames = new ImiMultiFrames();

    private long tmpCameraTime;
    private int m_readMutilFrameTimeOut;
    private CountDownLatch m_multiLatch;
    private boolean m_multiUpdateColor;

    /**
     * Reads one color frame for a multi-frame read and copies it into the stream's reusable direct
     * buffer.
     */
    private class ColorFrameThread implements Runnable {
        @Override
        public void run() {
            ImiFrame m_ColorFrame = readNextFrame(ImiStreamType.COLOR, m_readMutilFrameTimeOut);
            if (m_ColorFrame != null) {
                // copy the frame data into the reusable color buffer
                ByteBuffer m_pBuffer = m_Streams.get(ImiStreamType.COLOR).m_multiBuffer;
                // The buffer is reallocated only when the frame size changes; otherwise it is
                // reused.
                if (m_pBuffer == null || m_pBuffer.capacity() != m_ColorFrame.getData().capacity()) {
                    m_Streams.get(ImiStreamType.COLOR).m_multiBuffer = ByteBuffer.allocateDirect(m_ColorFrame.getData().capacity());
                    m_pBuffer = m_Streams.get(ImiStreamType.COLOR).m_multiBuffer;
                }
                ((Buffer) m_pBuffer).position(0);
                m_pBuffer.order(ByteOrder.nativeOrder());
                // Copies the source's remaining bytes. The buffer is sized to the source capacity,
                // so a full frame fits.
                m_pBuffer.put(m_ColorFrame.getData());
                ((Buffer) m_pBuffer).position(0);
                m_multiFrames.colorFrame = m_ColorFrame;
                // The frame now points at the shared buffer, so the next color read overwrites the
                // data held by m_multiFrames.
                m_multiFrames.colorFrame.setData(m_pBuffer);
                m_multiUpdateColor = true;
            }
            // Counted down even with no frame, so the multi-frame wait never blocks on color.
            // m_multiUpdateColor tells whether the data is fresh.
            m_multiLatch.countDown();
        }
    }
}
