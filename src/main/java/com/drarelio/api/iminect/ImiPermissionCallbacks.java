package com.drarelio.api.iminect;

import android.hardware.usb.UsbDevice;

/**
 * Answer to a USB permission request of ImiUsbPermissionHelper.
 */
public interface ImiPermissionCallbacks {
    /**
     * @param fd file descriptor of the opened USB connection
     */
    void onDevicePermissionGranted(int fd, UsbDevice device);

    void onDevicePermissionDenied();
}
