package com.drarelio.api.iminect;

/**
 * Frame mode of the UVC camera. An empty object is filled in place by the driver.
 */
public class ImiCameraFrameMode {
    ImiCameraPixelFormat pixelFormat;
    int width;
    int height;
    int fps;

    public ImiCameraFrameMode() {
    }

    public ImiCameraFrameMode(ImiCameraPixelFormat pixelFormat, int width, int height, int fps) {
        this.pixelFormat = pixelFormat;
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public ImiCameraPixelFormat getPixelFormat() {
        return pixelFormat;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }
}
