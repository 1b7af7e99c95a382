/*
 * Finds depth and color USB devices by vendor and product ID, obtains Android USB permission for
 * them, opens them and hands the connection's file descriptor to a caller's callback. It also
 * reports attach and detach events to registered listeners. The constructor registers one
 * broadcast receiver that handles both permission results and system attach/detach broadcasts, so
 * destroy must be called to unregister it. A caller either asks checkDevice for a matched
 * depth/color pair, or calls requestDevice or findDevice with a device-class flag. The callback is
 * stored per flag and runs either at once, when permission is already held, or later from the
 * receiver; open connections stay stored until close releases them.
 */
package com.drarelio.api.iminect;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

public class ImiUsbPermissionHelper {

    /**
     * Set by registerReceiver and cleared by destroy, so the receiver is unregistered at most
     * once.
     */
    private boolean mbRegistrated = false;
    /**
     * Broadcast action for permission results. It ends with this instance's hashCode, so receivers
     * of different helper instances normally listen for different actions.
     */
    private String mUsbPermissionAct = null;
    private Context mContext = null;
    /**
     * Listeners told of connect and disconnect events. addDeviceListener keeps the list free of
     * entries that are equal by equals.
     */
    private List<ImiDevice.DeviceStateListener> mDeviceListener;

    private static final int IMI_DEVICE_VID_0x0AC8 = 0x0AC8;
    private static final int IMI_DEVICE_VID_0x2DBB = 0x2DBB;

    private static final int IMI_DEVICE_PID_0x0001 = 0x0001;
    private static final int IMI_DEVICE_PID_0x0002 = 0x0002;
    private static final int IMI_DEVICE_PID_0x0004 = 0x0004;
    private static final int IMI_DEVICE_PID_0x0005 = 0x0005;
    private static final int IMI_CAMERA_PID_0x0201 = 0x0201;
    private static final int IMI_CAMERA_PID_0x0202 = 0x0202;
    private static final int IMI_CAMERA_PID_0x0203 = 0x0203;
    private static final int IMI_CAMERA_PID_0x0204 = 0x0204;
    private static final int IMI_CAMERA_PID_0x0205 = 0x0205;
    private static final int IMI_CAMERA_PID_0x0206 = 0x0206;
    private static final int IMI_CAMERA_PID_0x0207 = 0x0207;
    private static final int IMI_CAMERA_PID_0x0208 = 0x0208;
    private static final int IMI_CAMERA_PID_0x0209 = 0x0209;
    private static final int IMI_CAMERA_PID_0x0210 = 0x0210;
    private static final int IMI_CAMERA_PID_0x0211 = 0x0211;
    private static final int IMI_CAMERA_PID_0x0212 = 0x0212;
    private static final int IMI_DEVICE_PID_0x0101 = 0x0101;
    private static final int IMI_DEVICE_PID_0x0300 = 0x0300;
    private static final int IMI_DEVICE_PID_0x0301 = 0x0301;
    private static final int IMI_DEVICE_PID_0x0302 = 0x0302;
    private static final int IMI_DEVICE_PID_0x0303 = 0x0303;
    private static final int IMI_DEVICE_PID_0x0304 = 0x0304;
    private static final int IMI_DEVICE_PID_0x0305 = 0x0305;
    private static final int IMI_DEVICE_PID_0x0306 = 0x0306;
    private static final int IMI_DEVICE_PID_0x0307 = 0x0307;
    private static final int IMI_DEVICE_PID_0x0308 = 0x0308;
    private static final int IMI_DEVICE_PID_0x0309 = 0x0309;

    private static final int IMI_DEVICE_PID_0x0330 = 0x0330;

    private static final int IMI_DEVICE_PID_0x3580 =  0x3580;

    /**
     * One entry per device-class flag, holding the latest callback and the connection opened for
     * that class. A new request for the same flag replaces the callback but keeps the entry. close
     * sets this map to null.
     */
    private HashMap<ImiDeviceFlags, PermissionWrapper> permissionWrappers;

    public ImiUsbPermissionHelper(Context context) {
        mContext = context;
        // For example, package "com.example.app" and hash 12345 give the action
        // "com.example.app.USB_PERMISSION12345".
        mUsbPermissionAct = context.getPackageName() + ".USB_PERMISSION" + hashCode();
        permissionWrappers = new HashMap<ImiDeviceFlags, PermissionWrapper>();
        mDeviceListener = new ArrayList<ImiDevice.DeviceStateListener>();
        // The receiver is registered here, so every instance must later be destroyed to unregister
        // it, even if close was already called.
        registerReceiver();
    }

    /**
     * Returns false, without adding, when an equal listener is already present.
     */
    public boolean addDeviceListener(ImiDevice.DeviceStateListener listener) {
        if (!mDeviceListener.contains(listener)) {
            mDeviceListener.add(listener);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when the listener was not registered; otherwise removes its single occurrence.
     */
    public boolean removeDeviceListener(ImiDevice.DeviceStateListener listener) {
        if (mDeviceListener.contains(listener)) {
            mDeviceListener.remove(listener);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called only from the broadcast receiver, so listeners run on the thread that delivers those
     * broadcasts, in the order they were added.
     */
    private void onDeviceStateChanged(String deviceUri, ImiDeviceState newState)
    {
            for (ImiDevice.DeviceStateListener listener : mDeviceListener) {
                listener.onDeviceStateChanged(deviceUri, newState);
            }
    }

    /**
     * Scans the attached USB devices once and sorts them into a color list and a depth list using
     * the vendor/product tables below. It returns a wrapper pairing one depth device with one
     * color device, or null when either list is empty. A pair is chosen by equal serial numbers;
     * if none match, the first entry of each list is used, which depends on the system map's
     * iteration order.
     */
    public ImiDeviceWrapper checkDevice() {
        UsbManager myUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();
        List<UsbDevice> uvcDeviceList = new ArrayList<UsbDevice>();
        List<UsbDevice> imiDeviceList = new ArrayList<UsbDevice>();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        UsbDevice device;
        int vendor_id;
        int product_id;
        // Each device lands in at most one list because the color test runs first. Devices that
        // match neither test are ignored.
        while (iterator.hasNext()) {
            device = iterator.next();
            vendor_id = device.getVendorId();
            product_id = device.getProductId();

            //UVC device
            if ((vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0201) ||
                    (vendor_id == 0X05A3 && product_id == 0x9331) ||
                    (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0202) ||
                    (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0203) ||
                    (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0205) ||
                    (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0206) ||
                    (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0204) ||
                    (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0207) ||
                    (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0208) ||
                    (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0209) ||
                    (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0210) ||
                    (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0211) ||
                    (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0212)) {
                uvcDeviceList.add(device);
            } else if ((vendor_id == IMI_DEVICE_VID_0x2DBB || vendor_id == IMI_DEVICE_VID_0x0AC8) &&
                    (product_id == IMI_DEVICE_PID_0x0001 ||
                    product_id == IMI_DEVICE_PID_0x0002 ||
                    product_id == IMI_DEVICE_PID_0x0004 ||
                    product_id == IMI_DEVICE_PID_0x0005 ||
                    product_id == IMI_DEVICE_PID_0x0300 ||
                    product_id == IMI_DEVICE_PID_0x0301 ||
                    product_id == IMI_DEVICE_PID_0x0302 ||
                    product_id == IMI_DEVICE_PID_0x3580 ||
                    product_id == IMI_DEVICE_PID_0x0303 ||
                    product_id == IMI_DEVICE_PID_0x0304 ||
                    product_id == IMI_DEVICE_PID_0x0305 ||
                    product_id == IMI_DEVICE_PID_0x0306 ||
                    product_id == IMI_DEVICE_PID_0x0309 ||
                    product_id == IMI_DEVICE_PID_0x0307 ||
                    product_id == IMI_DEVICE_PID_0x0308 ||
                    product_id == IMI_DEVICE_PID_0x0101 ||
                    product_id == IMI_DEVICE_PID_0x0330)) {
                imiDeviceList.add(device);
            }
        }
        ImiLog.d("@@@@@", "color device list size "+ uvcDeviceList.size());
        ImiLog.d("@@@@@", "depth device list size "+ imiDeviceList.size());

        // Both kinds are required; for example, a depth device plugged in alone yields null.
        if(imiDeviceList.size() == 0 || uvcDeviceList.size() == 0){
            return null;
        }

        String serialNumber;
        // A count mismatch is only logged; pairing below still proceeds.
        if(imiDeviceList.size() != uvcDeviceList.size()){
            ImiLog.d("@@@@@", "color and depth device number mismatched");
        } else{
            ImiLog.d("@@@@@", "device list size " + (uvcDeviceList.size() + imiDeviceList.size()));
        }
        for(UsbDevice imi : imiDeviceList) {
            serialNumber = imi.getSerialNumber();
            ImiLog.d("@@@@@", "depth device name " + imi.getDeviceName() + " sn " + serialNumber);
        }
        for(UsbDevice uvc : uvcDeviceList) {
            serialNumber = uvc.getSerialNumber();
            ImiLog.d("@@@@@", "color device name " + uvc.getDeviceName() + " sn " + serialNumber);
        }

        for(UsbDevice uvc : uvcDeviceList){
            for(UsbDevice imi : imiDeviceList){
                // Objects.equals also treats two null serial numbers as equal, so devices that
                // report no serial pair with each other.
                if(Objects.equals(uvc.getSerialNumber(), imi.getSerialNumber())){
                    ImiLog.d("@@@@@", "imi device matched sn is " + uvc.getSerialNumber());
                    return new ImiDeviceWrapper(getDeviceType(imi), imi, uvc);
                }
            }
        }
        //imi device not matched sn!
        ImiLog.d("@@@@@", "imi device not found matched sn");
        // Fallback when no serials match: depth serials {A} and color serials {B} still produce
        // the pair (A, B).
        return new ImiDeviceWrapper(getDeviceType(imiDeviceList.get(0)), imiDeviceList.get(0), uvcDeviceList.get(0));
    }

    /**
     * Maps a depth device's IDs to its model enum. For vendor 0x0AC8 only product 0x3580 yields a
     * type, and every other non-0x2DBB vendor yields null. For vendor 0x2DBB the switch decides,
     * and unlisted products, such as color product 0x0201, give null.
     */
    public ImiDeviceType getDeviceType(UsbDevice device){
        int vendor_id = device.getVendorId();
        int product_id = device.getProductId();
        ImiDeviceType ret = null;
        if(vendor_id != IMI_DEVICE_VID_0x2DBB){
            if(vendor_id == IMI_DEVICE_VID_0x0AC8 && product_id == IMI_DEVICE_PID_0x3580){
                ret = ImiDeviceType.IMI_A200;
            }

            return ret;
        }

        switch (product_id) {
            case IMI_DEVICE_PID_0x0001:
                ret = ImiDeviceType.IMI_A100_3D;
                break;
            case IMI_DEVICE_PID_0x0002:
                ret = ImiDeviceType.IMI_A100M;
                break;
            case IMI_DEVICE_PID_0x0005:
                ret = ImiDeviceType.IMI_A100S;
                break;
            case IMI_DEVICE_PID_0x0004:
                ret = ImiDeviceType.IMI_A100S_PLUS;
                break;
            case IMI_DEVICE_PID_0x0101:
                ret = ImiDeviceType.IMI_A100;
                break;
            case IMI_DEVICE_PID_0x0300:
                ret = ImiDeviceType.IMI_A200;
                break;
            case IMI_DEVICE_PID_0x0301:
                ret = ImiDeviceType.IMI_A200;
                break;
            case IMI_DEVICE_PID_0x0302:
                ret = ImiDeviceType.IMI_A200;
                break;
            case IMI_DEVICE_PID_0x0303:
                ret = ImiDeviceType.IMI_A200;
                break;
            case IMI_DEVICE_PID_0x0304:
                ret = ImiDeviceType.IMI_A200;
                break;
            case IMI_DEVICE_PID_0x0305:
                ret = ImiDeviceType.IMI_A200;
                break;
            case IMI_DEVICE_PID_0x0306:
                ret = ImiDeviceType.IMI_A200;
                break;
            case IMI_DEVICE_PID_0x0307:
                ret = ImiDeviceType.IMI_A200;
                break;
            case IMI_DEVICE_PID_0x0308:
                ret = ImiDeviceType.IMI_A200;
                break;
            case IMI_DEVICE_PID_0x0309:
                ret = ImiDeviceType.IMI_A200;
                break;
            // Products 0x0300 to 0x0309 and 0x0330 all map to IMI_A200. This last case falls into
            // default, which only breaks, so the result is unchanged.
            case IMI_DEVICE_PID_0x0330:
                ret = ImiDeviceType.IMI_A200;
            default:
                break;
        }

        return ret;
    }

    /**
     * Stores the callback under flag and starts the permission flow for the given device; returns
     * false only for a null device. The result is later looked up by getDeviceFlag(device), so
     * flag must match the device's own class or the callback is never found.
     */
    public boolean requestDevice(ImiDeviceFlags flag,
                                 UsbDevice device, ImiPermissionCallbacks callbacks)
    {
        if (device == null){
            return false;
        }
        if (permissionWrappers.get(flag) == null) {
            PermissionWrapper wrapper = new PermissionWrapper();
            permissionWrappers.put(flag, wrapper);
        }
        permissionWrappers.get(flag).perMissionCallBack = callbacks;
        // The callback may already have run when this returns, if permission was held; otherwise
        // it runs later from the receiver.
        RequestDevicePermission(device);
        return true;
    }

    /**
     * Works like requestDevice, but picks the device itself: the first device of the filtered list
     * for flag, using IMI_DEVICE when flag is null. Returns false, without storing the callback,
     * when no matching device is attached.
     */
    public boolean findDevice(ImiDeviceFlags flag, ImiPermissionCallbacks callbacks) {
        if (flag == null) {
            flag = ImiDeviceFlags.IMI_DEVICE;
        }
        HashMap<String, UsbDevice> dvList = getDeviceList(flag);
        if (dvList.isEmpty()) {
            ImiLog.w("no device list");
            return false;
        }

        if (permissionWrappers.get(flag) == null) {
            PermissionWrapper wrapper = new PermissionWrapper();
            permissionWrappers.put(flag, wrapper);
        }
        permissionWrappers.get(flag).perMissionCallBack = callbacks;
        // "First" follows the map's value order, so with several matching devices the choice is
        // not fixed.
        RequestDevicePermission((UsbDevice)dvList.values().toArray()[0]);
        return true;
    }

    /**
     * Filters the system's device map down to devices of the given class by removing the rest
     * through its iterator. A flag other than IMI_DEVICE or IMI_CAMERA keeps every device. A null
     * flag makes the enum switch throw NullPointerException.
     */
    public HashMap<String, UsbDevice> getDeviceList(ImiDeviceFlags flag)
    {
        UsbManager myUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        UsbDevice device;
        int vendor_id;
        int product_id;
        while (iterator.hasNext())
        {
            device = iterator.next();
            vendor_id = device.getVendorId();
            product_id = device.getProductId();
            // Starts as "remove" and is cleared only on a match, so unmatched devices are dropped.
            boolean bRemove = true;
            switch (flag) {
                case IMI_DEVICE:
                {
                    if ((vendor_id == IMI_DEVICE_VID_0x2DBB || vendor_id == IMI_DEVICE_VID_0x0AC8) &&
                            (product_id == IMI_DEVICE_PID_0x0001 ||
                            product_id == IMI_DEVICE_PID_0x0002 ||
                            product_id == IMI_DEVICE_PID_0x0004 ||
                            product_id == IMI_DEVICE_PID_0x0005 ||
                            product_id == IMI_DEVICE_PID_0x0300 ||
                            product_id == IMI_DEVICE_PID_0x0301 ||
                            product_id == IMI_DEVICE_PID_0x0302 ||
                            product_id == IMI_DEVICE_PID_0x3580 ||
                            product_id == IMI_DEVICE_PID_0x0303 ||
                            product_id == IMI_DEVICE_PID_0x0304 ||
                            product_id == IMI_DEVICE_PID_0x0305 ||
                            product_id == IMI_DEVICE_PID_0x0306 ||
                            product_id == IMI_DEVICE_PID_0x0309 ||
                            product_id == IMI_DEVICE_PID_0x0307 ||
                            product_id == IMI_DEVICE_PID_0x0308 ||
                            product_id == IMI_DEVICE_PID_0x0101 ||
                            product_id == IMI_DEVICE_PID_0x0330)
                            ) {
                        bRemove = false;
                    }
                }
                break;
                case IMI_CAMERA:
                {
                    if ((vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0201) ||
                            (vendor_id == 0X05A3 && product_id == 0x9331) ||
                            (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0202) ||
                            (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0203) ||
                            (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0205) ||
                            (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0206) ||
                            (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0204) ||
                            (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0207) ||
                            (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0208) ||
                            (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0209) ||
                            (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0210) ||
                            (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0211) ||
                            (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0212)) {
                        bRemove = false;
                    }
                }
                break;
                // Any other flag value keeps the device.
                default:
                    bRemove = false;
                    break;
            }
            // Removing through the iterator is what allows the map to be pruned while it is being
            // walked; calling deviceList.remove here would break the iteration.
            if (bRemove) iterator.remove();
        }
        return deviceList;
    }

    /**
     * One receiver listens for this instance's permission action plus the system attach and detach
     * broadcasts.
     */
    private void registerReceiver()
    {
        IntentFilter filter = new IntentFilter(mUsbPermissionAct);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, filter);
        mbRegistrated = true;
    }

    /**
     * If the app already holds permission, opens the device at once and reports through the
     * callback stored under the device's own flag; with no stored callback for that flag it does
     * nothing. Otherwise it only sends the system request, and the outcome arrives later as a
     * broadcast carrying mUsbPermissionAct.
     */
    private void RequestDevicePermission(UsbDevice device) {
        // The pending intent broadcasts this instance's action, which is how the permission result
        // reaches mUsbReceiver.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, new Intent(
                mUsbPermissionAct), 0);
        UsbManager myUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (myUsbManager.hasPermission(device)) {
            ImiLog.d("UsbDevice(" + String.format("0x%04x", device.getProductId()) + ") already hasPermission");
            ImiDeviceFlags flag = getDeviceFlag(device);
            PermissionWrapper permissionWrapper = permissionWrappers.get(flag);

            if (permissionWrapper != null) {
                if (permissionWrapper.perMissionCallBack != null) {
                    // Opening is tried twice. If both attempts return null, the callback gets
                    // onDevicePermissionDenied even though permission is held. The descriptor
                    // passed on belongs to the connection saved in the wrapper, which close later
                    // closes.
                    UsbDeviceConnection udc = openDevice(device);
                    if (udc != null) {
                        ImiLog.d("open UsbDevice(" + String.format("0x%04x", device.getProductId()) + ") success");
                        permissionWrapper.perMissionCallBack.onDevicePermissionGranted(udc.getFileDescriptor(), device);
                        permissionWrapper.deviceConn = udc;
                    } else {
                        ImiLog.e("open UsbDevice(" + String.format("0x%04x", device.getProductId()) + ") failed and retry");
                        UsbDeviceConnection udc_retry = openDevice(device);
                        if (udc_retry != null) {
                            ImiLog.d("open UsbDevice(" + String.format("0x%04x", device.getProductId()) + ") success");
                            permissionWrapper.perMissionCallBack.onDevicePermissionGranted(udc_retry.getFileDescriptor(), device);
                            permissionWrapper.deviceConn = udc_retry;
                        } else {
                            ImiLog.e("open UsbDevice(" + String.format("0x%04x", device.getProductId()) + ") failed");
                            permissionWrapper.perMissionCallBack.onDevicePermissionDenied();
                        }
                    }
                }
            }
        } else {
            ImiLog.d("UsbDevice(" + String.format("0x%04x", device.getProductId()) + ") requestPermission");
            myUsbManager.requestPermission(device, pi);
        }
    }


    /**
     * Returns null when the system cannot open the device; callers treat null as a failed attempt.
     */
    private UsbDeviceConnection openDevice(UsbDevice device)
    {
        ImiLog.d("UsbDevice(" + String.format("0x%04x", device.getProductId()) + ") do openDevice");
        UsbManager myUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        return myUsbManager.openDevice(device);
    }

    /**
     * Handles three actions: this instance's permission result, device detach and device attach.
     * Any other action is ignored.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (mUsbPermissionAct.equals(action)) {
                // The lock is the receiver object itself, so it only serializes permission results
                // delivered to this receiver.
                synchronized (this) {
                    PermissionWrapper permissionWrapper = null;
                    UsbDevice device = (UsbDevice) intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (null == device) {
                        ImiLog.e( "get UsbManager.EXTRA_DEVICE error");
                        return;
                    }

                    // The wrapper is chosen by the device's class, not by the flag the request
                    // used. A device that getDeviceFlag does not recognize finds the entry stored
                    // under a null key, if one exists.
                    ImiDeviceFlags flag = getDeviceFlag(device);
                    permissionWrapper = permissionWrappers.get(flag);

                    // A missing EXTRA_PERMISSION_GRANTED extra counts as denied.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                            false)) {
                        if (permissionWrapper != null) {
                            if (permissionWrapper.perMissionCallBack != null) {
                                UsbDeviceConnection udc = openDevice(device);
                                if (udc != null) {
                                    ImiLog.d("open UsbDevice(" + String.format("0x%04x", device.getProductId()) + ") success");
                                    permissionWrapper.perMissionCallBack.onDevicePermissionGranted(udc.getFileDescriptor(), device);
                                    permissionWrapper.deviceConn = udc;
                                } else {
                                    ImiLog.e("open UsbDevice(" + String.format("0x%04x", device.getProductId()) + ") failed and retry");
                                    UsbDeviceConnection udc_retry = openDevice(device);
                                    if (udc_retry != null) {
                                        ImiLog.d("open UsbDevice(" + String.format("0x%04x", device.getProductId()) + ") success");
                                        permissionWrapper.perMissionCallBack.onDevicePermissionGranted(udc_retry.getFileDescriptor(), device);
                                        permissionWrapper.deviceConn = udc_retry;
                                    } else {
                                        ImiLog.e("open UsbDevice(" + String.format("0x%04x", device.getProductId()) + ") failed");
                                        permissionWrapper.perMissionCallBack.onDevicePermissionDenied();
                                    }
                                }
                            }
                        }
                    } else {
                        // On denial the callback learns only that access failed, and no connection
                        // is stored.
                        if (permissionWrapper != null) {
                            if (permissionWrapper.perMissionCallBack != null) {
                                permissionWrapper.perMissionCallBack.onDevicePermissionDenied();
                            }
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (null == device) {
                    ImiLog.e("[DETACHED] get UsbManager.EXTRA_DEVICE error");
                    return;
                }
                // The device name is a path such as /dev/bus/usb/001/002, whose last two parts
                // give bus 1 and device 2 for the native status call. An empty name leaves both at
                // 0.
                String devname = device.getDeviceName();
                String[] temp = null;
                if(!TextUtils.isEmpty(devname)){
                    temp = devname.split("/");
                }

                int busnum = 0;
                int devnum = 0;
                if(temp != null){
                    busnum = Integer.parseInt(temp[temp.length-2]);
                    devnum = Integer.parseInt(temp[temp.length-1]);
                }

                // Depth-class devices are reported to the native layer and to listeners, color
                // devices only to listeners, and devices of neither class are ignored.
                if(getDeviceFlag(device) == ImiDeviceFlags.IMI_DEVICE){
                    NativeMethods.imiDeviceStatusChange(device.getVendorId(),device.getProductId(),busnum,devnum,ImiDeviceState.IMI_DEVICE_STATE_DISCONNECT.toNative());
                    ImiLog.d("[Device] pid(" + String.format("0x%04x", device.getProductId()) + ") " + device.getDeviceName() + " DISCONNECT");
                    onDeviceStateChanged("[Device] pid(" + String.format("0x%04x", device.getProductId()) + ") " + device.getDeviceName(), ImiDeviceState.IMI_DEVICE_STATE_DISCONNECT);
                }else if(getDeviceFlag(device) == ImiDeviceFlags.IMI_CAMERA){
                    ImiLog.d("[Camera] pid(" + String.format("0x%04x", device.getProductId()) + ") " + device.getDeviceName() + " DISCONNECT");
                    onDeviceStateChanged("[Camera] pid(" + String.format("0x%04x", device.getProductId()) + ") " + device.getDeviceName(), ImiDeviceState.IMI_DEVICE_STATE_DISCONNECT);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (null == device) {
                    ImiLog.e("[ATTACHED] get UsbManager.EXTRA_DEVICE error");
                    return;
                }

                // Waits half a second before telling listeners about a new device. The wait blocks
                // the thread delivering broadcasts to this receiver, and an interrupt just ends it
                // early.
                try {
                    Thread.sleep(500);
                }catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // Attach events go only to listeners; unlike detach, nothing is sent to the native
                // layer.
                if(getDeviceFlag(device) == ImiDeviceFlags.IMI_DEVICE){
                    ImiLog.d("[Device] pid(" + String.format("0x%04x", device.getProductId()) + ") " + device.getDeviceName() + " CONNECT");
                    onDeviceStateChanged("[Device] pid(" + String.format("0x%04x", device.getProductId()) + ") " + device.getDeviceName(), ImiDeviceState.IMI_DEVICE_STATE_CONNECT);
                }else if(getDeviceFlag(device) == ImiDeviceFlags.IMI_CAMERA){
                    ImiLog.d("[Camera] pid(" + String.format("0x%04x", device.getProductId()) + ") " + device.getDeviceName() + " CONNECT");
                    onDeviceStateChanged("[Camera] pid(" + String.format("0x%04x", device.getProductId()) + ") " + device.getDeviceName(), ImiDeviceState.IMI_DEVICE_STATE_CONNECT);
                }
            }
        }
    };

    private ImiDeviceFlags getDeviceFlag(UsbDevice device) {
        return getDeviceFlag(device.getVendorId(), device.getProductId());
    }


    /**
     * Classifies a vendor/product pair as IMI_CAMERA, IMI_DEVICE or null. Vendor 0x0AC8 counts as
     * a depth device for product 0x3580, or for any product that is a depth device under 0x2DBB,
     * which the recursive call checks. For example, (0x0AC8, 0x0301) recurses to (0x2DBB, 0x0301)
     * and gives IMI_DEVICE, while (0x0AC8, 0x0201) gives null. The recursion is only one level
     * deep because the inner call uses 0x2DBB, which cannot reach that branch again.
     */
    private ImiDeviceFlags getDeviceFlag(int vendor_id, int product_id) {
        ImiDeviceFlags flag = null;
        if ((vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0201) ||
                (vendor_id == 0X05A3 && product_id == 0x9331) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0202) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0203) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0204) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0205) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0206) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0207) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0208) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0209) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0210) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0211) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_CAMERA_PID_0x0212)) {
            flag = ImiDeviceFlags.IMI_CAMERA;
        } else if ((vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0001) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0002) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0004) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0005) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0101) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0300) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0301) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0302) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0303) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0304) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0307) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0305) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0306) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0309) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0308) ||
                (vendor_id == IMI_DEVICE_VID_0x2DBB && product_id == IMI_DEVICE_PID_0x0330)
                ) {
            flag = ImiDeviceFlags.IMI_DEVICE;
        } else if(vendor_id == IMI_DEVICE_VID_0x0AC8 && (product_id == IMI_DEVICE_PID_0x3580 ||
                getDeviceFlag(IMI_DEVICE_VID_0x2DBB, product_id) == ImiDeviceFlags.IMI_DEVICE)){
            flag = ImiDeviceFlags.IMI_DEVICE;
        }
        else {
            flag =  null;
        }
        return flag;
    }

    /**
     * Closes every stored connection, drops all callbacks and leaves the map null; a second call
     * only logs. Requests use the map, so call them only before close. The receiver stays
     * registered until destroy, and any exception here is caught and ignored.
     */
    public void close() {
        try {
            if(null == permissionWrappers) {
                ImiLog.e("permissionWrappers is null");
                return;
            }
            ImiLog.d("usbhelper: close");
            for (PermissionWrapper permissionWrapper : permissionWrappers.values()) {
                if (permissionWrapper.deviceConn != null) {
                    permissionWrapper.deviceConn.close();
                }
            }
            permissionWrappers.clear();
            permissionWrappers = null;
        } catch (Exception e) {
        }
    }

    /**
     * Unregisters the receiver once, and later calls do nothing. If unregistering throws, the
     * exception is ignored and the flag stays set.
     */
    public void destroy() {
        try {
            if (mbRegistrated) {
                mContext.unregisterReceiver(mUsbReceiver);
                mbRegistrated = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Per-flag record of the latest callback and the connection opened for it.
     */
    private class PermissionWrapper {
        public ImiPermissionCallbacks perMissionCallBack = null;
        public ImiDeviceFlags deviceFlag = null;
        /**
         * Set after each successful open, and closed by close.
         */
        public UsbDeviceConnection deviceConn = null;
    }

    /**
     * Treats the device as rooted when a file named su exists in any of the listed directories; su
     * itself is not run.
     */
    private boolean isRooted() {
        String[] paths = { "/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/" };
        boolean rooted = false;

        for (String path : paths) {
            File su = new File(path + "su");
            if (su.exists()) {
                rooted = true;
                break;
            }
        }

        return rooted;
    }

    /**
     * Hands each attached depth-device node to this app's uid through su. Returns -1 when no su
     * file is found or no depth device is attached. Stops at the first device that fails and
     * returns its -1, and returns 0 only when every device succeeded.
     */
    public int fixRootPermission() {
        if (!isRooted())
            return -1;
        int ret = -1;
        // With an empty list the loop never runs, so ret stays -1.
        HashMap<String, UsbDevice> list = getDeviceList(ImiDeviceFlags.IMI_DEVICE);
        for (UsbDevice dev: list.values()) {
            ret = setRootPermission(dev);
            if (ret != 0) {
                break;
            }
        }

        return ret;
    }


    /**
     * Starts su and writes two commands to its standard input: chown the device node to this app's
     * uid, then chmod 600 so only that owner can read and write it. Returns 0 when the shell exits
     * with status 0. Otherwise returns -1, which also covers a null device, an I/O failure and an
     * interrupted wait.
     */
    private int setRootPermission(UsbDevice device) {
        if (device == null){
            return -1;
        }

        Runtime runTime = Runtime.getRuntime();
        Process process = null;
        OutputStreamWriter osw = null;
        try {
            process = runTime.exec("su");
            osw = new OutputStreamWriter(process.getOutputStream());
            int uid = android.os.Process.myUid();
            // For example, uid 10123 and node /dev/bus/usb/001/002 give "chown 10123
            // /dev/bus/usb/001/002" then "chmod 600 /dev/bus/usb/001/002". Each command ends in a
            // newline so the shell runs it.
            String command = "chown " + uid + " " + device.getDeviceName() + "\n"
                    + "chmod 600 " + device.getDeviceName() + "\n";
            osw.write(command);
            osw.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            // Closing the writer ends the shell's input, which lets it exit after the commands
            // run; without this, waitFor below could block indefinitely.
            try {
                if (osw != null) {
                    osw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            if (process != null) {
                process.waitFor();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return -1;
        }

        int ret = -1;
        // A nonzero exit, such as when su access is refused, maps to -1.
        if (process.exitValue() != 0) {
            ImiLog.i("ImiUsbPermissionHelper", "Root refused to give permissions.");
        } else {
            ret = 0;
        }
        // Releases the finished process after its exit value has been read.
        process.destroy();

        return ret;
    }

    /**
     * Holds one depth device, one color device and the depth device's model from getDeviceType,
     * which may be null. The fields are set only in the constructor, and the getters are
     * package-private.
     */
    public static class ImiDeviceWrapper{
        public ImiDeviceWrapper(ImiDeviceType devType, UsbDevice imiDev, UsbDevice uvcDev){
            m_DevType = devType;
            mImiDev = imiDev;
            mUvcDev = uvcDev;
        }

        ImiDeviceType getDeviceType(){
            return m_DevType;
        }

        UsbDevice getImiDev(){
            return mImiDev;
        }

        UsbDevice getUvcDev(){
            return mUvcDev;
        }

        private ImiDeviceType m_DevType;
        private UsbDevice mImiDev;
        private UsbDevice mUvcDev;
    }

    /**
     * Model of a depth device, with the integer used on the native side; values run from 1 to 6 in
     * declaration order.
     */
    public enum ImiDeviceType {
        IMI_A100(1),
        IMI_A100_3D(2),
        IMI_A100M(3),
        IMI_A100S_PLUS(4),
        IMI_A100S(5),
        IMI_A200(6);

        public int toNative() {
            return mValue;
        }

        /**
         * Linear search over the six values. Any other number, such as 0 or 7, throws
         * NoSuchElementException rather than returning null.
         */
        public static ImiDeviceType fromNative(int value) {
            for (ImiDeviceType at : ImiDeviceType.values()) {
                if (at.mValue == value) {
                    return at;
                }
            }
            throw new NoSuchElementException();
        }

        private final int mValue;
        ImiDeviceType(int value) { mValue = value; }
    }
}
