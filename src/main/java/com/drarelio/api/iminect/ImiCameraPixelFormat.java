package com.drarelio.api.iminect;

/**
 * Pixel format of the UVC camera; each maps to one ImiPixelFormat.
 */
public enum ImiCameraPixelFormat {
    IMI_CAMERA_PIXEL_FORMAT_RGB888(0),
    IMI_CAMERA_PIXEL_FORMAT_YUYV(1),
    IMI_CAMERA_PIXEL_FORMAT_YUV420SP(2),
    IMI_CAMERA_PIXEL_FORMAT_MJPEG(3);

    private final int mValue;

    ImiCameraPixelFormat(int value) {
        mValue = value;
    }

    public int toNative() {
        return mValue;
    }
}
