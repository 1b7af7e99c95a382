package com.drarelio.api.iminect;

/**
 * Pixel format of a frame mode. DEP_IR_16BIT frames carry a depth half and an IR half.
 */
public enum ImiPixelFormat {
    IMI_PIXEL_FORMAT_DEP_16BIT(0),
    IMI_PIXEL_FORMAT_IR_16BIT(1),
    IMI_PIXEL_FORMAT_DEP_IR_16BIT(2),
    IMI_PIXEL_FORMAT_IMAGE_RGB24(3),
    IMI_PIXEL_FORMAT_IMAGE_YUV422(4),
    IMI_PIXEL_FORMAT_IMAGE_YUV420SP(5),
    IMI_PIXEL_FORMAT_IMAGE_MJPEG(6);

    private final int mValue;

    ImiPixelFormat(int value) {
        mValue = value;
    }

    public int toNative() {
        return mValue;
    }
}
