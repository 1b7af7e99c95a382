package com.drarelio.api.iminect;

/**
 * The two USB halves of a device: the depth device and the colour (UVC) camera.
 */
public enum ImiDeviceFlags {
    IMI_DEVICE(1),
    IMI_CAMERA(2);

    private final int mValue;

    ImiDeviceFlags(int value) {
        mValue = value;
    }

    public int toNative() {
        return mValue;
    }
}
