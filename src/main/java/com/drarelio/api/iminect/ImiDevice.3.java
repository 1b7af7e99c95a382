package com.drarelio.api.iminect;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ImiDevice
{
    //region Enums
    public enum ImiStreamType
    {
        /**
         * Each value is a single bit, so types can be OR-ed into the nstreamFlags mask;
         * COLOR|DEPTH is 0x03.
         */
        COLOR(0x01),
        DEPTH(0x02),
        IR(0x04),
        DEPTH_SKELETON(0x08),
        USER_INDEX_SKELETON(0x10),        
        SKELETON(0x20),
        DEPTH_IR(0x40),
        FLOOD_IR(0X80);
        private final int mValue;

        public int toNative() 
        { 
            return mValue;
        }
        /**
         * Matches single-bit values only. A combined mask such as 0x03 throws
         * NoSuchElementException.
         */
        public static ImiStreamType fromNative(final int code) {
            for (ImiStreamType k : values()) {
                if (k.mValue == code) {
                    return k;
                }
            }
            throw new NoSuchElementException();
        }
        private ImiStreamType(final int id){ this.mValue = id; }
    }
    //endregion

    //region fields
    private Context m_context = null;
    private OpenDeviceListener m_openlistener = null;
    private long m_cameraHandle = -1L;
    private ImiDeviceAttribute  m_DeviceAttribute = null;
    private boolean bSupportUVC = false;
    private boolean b_DeviceOpened = false;
    private boolean b_CameraOpened = false;
    /**
     * True from the start of an open until the result is reported. syncFrames uses it to choose
     * its status code.
     */
    private boolean b_DeviceOpenning = false;
    private boolean b_EnableFramesSync = true;
    private boolean b_SyncFramesOn = false;
    /**
     * Guards against a second sync change starting while one is still in progress.
     */
    private boolean b_SyncFramesExecuting = false;

    private ImiStatus m_Status = null;
    private boolean b_Instance = false;
    private long tmpDeviceTime;
    private long tmpCameraTime;
    private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;
    private CountDownLatch m_openDeviceLatch = null;
    private HashMap<ImiStreamType, ImiStream> m_Streams = null;
    //endregion

    //region private methods

    //region manage device status
    private void openDeviceInTask(final ImiDevice imidevice, final int fd, final UsbDevice device, final int nstreamFlags){

        // All three tasks run on the thread pool so they overlap. awaitInTask blocks until the
        // device and camera tasks count down, which a serial executor could not provide.
        new ImiLoaderTask()
        {
            @Override
            protected int doTask() throws IOException {
                ImiLog.d( "ImiLoaderTask openimidevice");
                int ret = -1;
                try {
                    ret = imidevice.openDevice(device.getVendorId(), device.getProductId(), fd, device.getDeviceName());
                }catch (IllegalStateException ie){
                    ImiLog.e("IllegalStateException open device");
                    // ret stays -1 here, so the failure branch below runs as well.
                    m_openlistener.onOpenDeviceFailed("[" + -1+ "] InTask open device catch Exception = " + ie.getMessage());
                }
                if (ret == 0) {
                    if (b_Instance) {
                        ImiLog.d( "Device Opened use " + (System.currentTimeMillis() - tmpDeviceTime));
                        b_DeviceOpened = true;
                        tmpDeviceTime = System.currentTimeMillis();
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

                        // Without UVC there is no separate camera, so color modes are read through
                        // the device.
                        if(!bSupportUVC){
                            m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();
                        }

                        Object sSN = getProperty(1);
                        // A null property falls back to an empty serial.
                        String dSN = (sSN != null) ? (String) sSN  : "";
                        m_DeviceAttribute = new ImiDeviceAttribute(
                                device.getVendorId(),
                                (short) device.getProductId(),
                                device.getDeviceId(),
                                dSN,
                                device.getDeviceName());
                        // With UVC, each depth-side stream whose flag is set is started on its
                        // own, and COLOR is left to the camera task. Each start overwrites ret, so
                        // only the last result reaches tmp_DeviceErrorCode.
                        if (bSupportUVC) {
                            if (isFlagOn(nstreamFlags, ImiStreamType.IR)) {
                                ret = imidevice.startStream(ImiStreamType.IR.toNative());
                            }
                            if (isFlagOn(nstreamFlags, ImiStreamType.DEPTH)) {
                                ret = imidevice.startStream(ImiStreamType.DEPTH.toNative());
                            }
                            if (isFlagOn(nstreamFlags, ImiStreamType.DEPTH_SKELETON)) {
                                ret = imidevice.startStream(ImiStreamType.DEPTH_SKELETON.toNative());
                            }
                            if (isFlagOn(nstreamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
                                ret = imidevice.startStream(ImiStreamType.USER_INDEX_SKELETON.toNative());
                            }
                            if (isFlagOn(nstreamFlags, ImiStreamType.SKELETON)) {
                                ret = imidevice.startStream(ImiStreamType.SKELETON.toNative());
                            }
                            if (isFlagOn(nstreamFlags, ImiStreamType.DEPTH_IR)) {
                                ret = imidevice.startStream(ImiStreamType.DEPTH_IR.toNative());
                            }
                            if (isFlagOn(nstreamFlags, ImiStreamType.FLOOD_IR)) {
                                ret = imidevice.startStream(ImiStreamType.FLOOD_IR.toNative());
                            }
                        }else{
                            // Without UVC, the whole mask, including COLOR, goes to the device in
                            // one call.
                            ret = imidevice.startStream(nstreamFlags);
                        }

                    }else{
                        // This path returns before the latch countdown and without calling the
                        // listener.
                        m_Status.setStatus(18,ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                        ImiLog.d("ImiDevice Instance was destroyed");
                        return ret;
                    }
                }else {
                    m_Status.setStatus(16,ret);
                    ImiLog.e("Device open failed ret = " + ret);
                }
                // Read by awaitInTask to pick the failure message, together with
                // tmp_CameraErrorCode.
                tmp_DeviceErrorCode = ret;
                // In UVC mode only the latch is counted down here. awaitInTask reports success or
                // failure once the camera task has counted down too.
                if(bSupportUVC){
                    // the camera task and awaitInTask finish the UVC open sequence
                    m_openDeviceLatch.countDown();
                }else {
                    b_DeviceOpenning = false;
                    // Success needs both an open device and the requested streams running.
                    // Anything else closes the device before reporting.
                    if (!(b_DeviceOpened && isStreamOn(nstreamFlags))) {
                        int errCode = tmp_DeviceErrorCode;
                        String Msg = "open device failed";
                        ImiLog.e("OPEN failed");
                        imidevice.close();
                        if(errCode == ImiErrorCode.IMI_DEVICE_BUSY.toNative()) {
                            Msg = new String("device busy");
                        } else if(errCode == ImiErrorCode.IMI_INVALID_DEVICE.toNative()){
                            Msg = new String("Device is not UVC-compliant");
                        } else if(errCode == ImiErrorCode.IMI_INVALID_MODE.toNative()){
                            Msg = new String("Mode not supported");
                        }
                        m_openlistener.onOpenDeviceFailed("[" + ret + "]" + Msg);
                    }else{
                        m_Status.setStatus(0,0);
                        m_openlistener.onOpenDeviceSuccess();
                    }
                }
                return ret;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private int tmp_CameraErrorCode = -1;
    private int tmp_DeviceErrorCode = -1;
    private void openCameraInTask(final ImiDevice imicamera, final int fd, final UsbDevice device, final int nstreamFlags){

        new ImiLoaderTask()
        {
            @Override
            protected int doTask() throws IOException {
                // Raised priority for the camera open, which runs in parallel with the device
                // open.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                int ret = -1;
                String devName = device.getDeviceName();
                ImiLog.d("ImiLoaderTask openimicamera " + devName);
                String[] temp;
                String delimeter = "/";
                // For "/dev/bus/usb/001/002" this gives busNum 1 and devNum 2. The name must end
                // in two numeric segments, or parseInt throws outside the try below.
                temp = (!TextUtils.isEmpty(devName)) ? devName.split(delimeter) : null;
                int busNum = 0;
                int devNum = 0;
                if (temp != null) {
                    busNum = Integer.parseInt(temp[temp.length - 2]);
                    devNum = Integer.parseInt(temp[temp.length - 1]);
                }
                try {
                    // The file is rewritten before openCamera so it always holds the descriptor of
                    // this open, not an earlier one.
                    SetSonixFwFd(fd);
                    ImiLog.d( "imicamera.openCamera before");
                    ret = imicamera.openCamera(device.getVendorId(), device.getProductId(), fd, busNum, devNum, getUSBFSName(devName));
                    ImiLog.d( "imicamera.openCamera after");
                }catch (IllegalStateException ie){
                    ImiLog.e("IllegalStateException open camera");
                    m_openlistener.onOpenDeviceFailed("[" + ret + "] InTask open camera catch Exception = " + ie.getMessage());
                }

                if (ret == 0) {
                    ImiLog.d( "Camera Opened use " + (System.currentTimeMillis() - tmpCameraTime));
                    tmpCameraTime = System.currentTimeMillis();
                    b_CameraOpened = true;
                    m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
                    m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();

                    if(isFlagOn(nstreamFlags,ImiStreamType.COLOR)){
                        ret = imicamera.startStream(ImiStreamType.COLOR.toNative());
                    }
                }else {
                    m_Status.setStatus(17,ret);
                    ImiLog.e("Camera open failed ret = " + ret);
                }
                tmp_CameraErrorCode = ret;
                // Counted down on failure as well as success, so awaitInTask is not left waiting
                // for the full timeout.
                m_openDeviceLatch.countDown();
                return ret;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void awaitInTask(final ImiDevice imidevice,final CountDownLatch fatch,int nstreamFlags){

        new ImiLoaderTask()
        {
            @Override
            protected int doTask() throws IOException {
                ImiLog.d("!!ImiLoaderTask awaitInTask");
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    // The 120-second wait's result is ignored. On timeout the outcome is judged
                    // from the open flags as they stand at that moment.
                    fatch.await(120, TimeUnit.SECONDS);
                    b_DeviceOpenning = false;
                    ImiLog.d("!!end open");
                    // Success requires the device, the camera and the requested streams all to be
                    // up.
                    if (b_DeviceOpened && b_CameraOpened && isStreamOn(nstreamFlags)) {
                        m_Status.setStatus(0, 0);
                        m_openlistener.onOpenDeviceSuccess();
                    } else {
                        String msg = "open device failed";
                        int errCodeCamera = tmp_CameraErrorCode;
                        int errCodeDevice = tmp_DeviceErrorCode;
                        ImiLog.e("awaitInTask OPEN failed");
                        imidevice.close();
                        // When the device and camera codes differ, the earlier match in this chain
                        // decides the message.
                        if((errCodeCamera == ImiErrorCode.IMI_DEVICE_BUSY.toNative()) || (errCodeDevice == ImiErrorCode.IMI_DEVICE_BUSY.toNative())) {
                            msg = new String("device busy");
                        } else if((errCodeCamera == ImiErrorCode.IMI_INVALID_DEVICE.toNative()) || (errCodeDevice == ImiErrorCode.IMI_INVALID_DEVICE.toNative())){
                            msg = new String("Device is not UVC-compliant");
                        } else if((errCodeCamera == ImiErrorCode.IMI_INVALID_MODE.toNative()) || (errCodeDevice == ImiErrorCode.IMI_INVALID_MODE.toNative())){
                            msg = new String("Mode not supported");
                        }else if ((errCodeCamera == -9) || (errCodeDevice == -9)){
                            msg = new String("UVC pipe error");
                        }else if ((b_CameraOpened && b_DeviceOpened) && ((errCodeCamera != 0) && (errCodeDevice != 0))){
                            msg = new String("start Camera+Device stream failed");
                        } else if ((errCodeCamera != 0) && b_CameraOpened){
                            msg = new String("start Camera stream failed");
                        } else if ((errCodeDevice != 0) && b_DeviceOpened){
                            msg = new String("start Device stream failed");
                        }
                        if (errCodeCamera != 0){
                                m_openlistener.onOpenDeviceFailed("[" + errCodeCamera+ "] " + msg);
                        } else if (errCodeDevice != 0){
                                m_openlistener.onOpenDeviceFailed("[" + errCodeDevice + "] " + msg);
                        }
                    }
                } catch (InterruptedException e) {
                    ImiLog.e("awaitInTask OPEN failed catch " + e.toString());
                }
                return 0;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void SetSonixFwFd(int fd){

        ImiLog.d("set Sonix fd = " + fd);
        File fwDir = null;
        if(ImiNect.getConfigureDataPath() != null){
            try {
                fwDir = new File(ImiNect.getConfigureDataPath());
                if (!fwDir.exists()) {
                    fwDir.mkdirs();
                }
            }catch (Exception e){
                ImiLog.d("@@@@@ set Sonix fd file path error ");
                e.printStackTrace();
            }
        }else{
            fwDir = m_context.getFilesDir();
        }

        File fwfdTxt = new File(fwDir, "sonixfwfd.txt");

        try {
            if(fwfdTxt.exists()){
                ImiLog.d("sonixfwfd.txt exsit and delete");
                // Deleting first lets createNewFile succeed, so the file holds only this
                // descriptor. If creation fails, nothing is written.
                fwfdTxt.delete();
            }
            if(fwfdTxt.createNewFile()){
                ImiLog.d("create sonixfwfd.txt success");
                RandomAccessFile raf = null;
                // "rwd" writes file content through to storage on each write.
                raf = new RandomAccessFile(fwfdTxt, "rwd");
                raf.seek(fwfdTxt.length());
                // The descriptor is written as decimal text; fd 57 gives the bytes "57".
                byte[] bytes = String.format(Locale.getDefault(),"%d",fd).getBytes();
                raf.write(bytes);
                raf.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the last two segments, so "/dev/bus/usb/001/002" yields "/dev/bus/usb". Returns null
     * for an empty name or one with fewer than three segments.
     */
    private String getUSBFSName(String aDevName){
        String busName = null;
        String delimeter = "/";
        String[] dtmp = null;
        dtmp = (!TextUtils.isEmpty(aDevName)) ? aDevName.split(delimeter) : null;
        if ((dtmp != null) && (dtmp.length > 2)){
            StringBuilder temp = new StringBuilder(dtmp[0]);
            for (int i = 1; i < (dtmp.length - 2); i++){
                temp.append("/");
                temp.append(dtmp[i]);
            }
            busName = temp.toString();
        }
        return busName;
    }

    //endregion

    //region open/close

    private int openDevice(int vid, int pid, int fd,String aDevName){
        // A descriptor of 0 or less, or an empty name, returns -1 without reaching native code.
        if((fd > 0) &&
                (!TextUtils.isEmpty(aDevName))) {
            int nVendorID = ImiDeviceFlags.IMI_DEVICE.toNative();
            return NativeMethods.checkReturnStatus(
                    NativeMethods.imiOpenDevice2(
                            vid,
                            pid,
                            fd,
                            aDevName,
                            this,
                            nVendorID ));
        }
        return -1;
    }


    private int openDevice(String sUri) {
        // An empty URI returns IMI_INVALID_PARAM without reaching native code.
        if( TextUtils.isEmpty(sUri) ) {
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }
        int nVendorID = ImiDeviceFlags.IMI_DEVICE.toNative();
        return NativeMethods.checkReturnStatus(
                NativeMethods.imiOpenDevice(
                        sUri,
                        this,
                        nVendorID ));
    }

    private int openCamera(int vid, int pid, int fd,int busNum, int devAddr, String AdevName){
        return NativeMethods.nativeOpenCamera2(this, vid, pid, fd, busNum, devAddr, AdevName);
    }

    //endregion
    //region device property
    private int syncFrames(boolean syncOn){
        // Acts only when the requested state differs and no change is in progress. Already being
        // in that state returns 0.
        synchronized (this){
            int ret;
            if(!b_SyncFramesExecuting && (b_SyncFramesOn != syncOn)){
                // Turning sync off is allowed whenever it is on, while turning it on needs
                // b_EnableFramesSync.
                if(b_EnableFramesSync || b_SyncFramesOn){
                    b_SyncFramesExecuting = true;
                    ret = NativeMethods.nativeSetFramesSync(m_cameraHandle,syncOn);
                    if(ret != 0){
                        // The status code differs for a failure during opening and one afterwards.
                        if(b_DeviceOpenning){
                            m_Status.setStatus(27, ret);
                        }else{
                            m_Status.setStatus(58, ret);
                        }
                    }
                    ImiLog.d("syncFrames " + syncOn + " ret = " + ret);
                    // The new state is recorded even when the native call failed.
                    b_SyncFramesOn = syncOn;
                    b_SyncFramesExecuting = false;
                    return ret;
                }else{
                    ImiLog.d("FramesSync is Off");
                    return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
                }
            }
        }
        return 0;
    }

    public int setExposureArea(int x1, int y1, int x2, int y2){
        int ret = -1;
        // Only for IMI_A200 with an open color stream. Otherwise -1 is returned with no native
        // call.
        if((m_CurDeviceWrapper != null) && (m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) && m_Streams.get(ImiStreamType.COLOR).isOpened()){
            ret = NativeMethods.nativeSetExposureArea(m_cameraHandle, x1, y1, x2, y2);
        }
        ImiLog.d("SetExposureArea  ret = " + ret);
        return ret;
    }

    public int clearExposureArea(){
        int ret = -1;
        // Same gate as setExposureArea.
        if((m_CurDeviceWrapper != null) && (m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) && m_Streams.get(ImiStreamType.COLOR).isOpened()){
            ret = NativeMethods.nativeClearExposureArea(m_cameraHandle);
        }
        ImiLog.d("ClearExposureArea  ret = " + ret);
        return ret;
    }
    //endregion

    //endregion

}
