package com.drarelio.api.iminect;

/**
 * Format, resolution and frame rate of a stream. The driver fills an existing object in place,
 * so the fields are not final.
 */
public class ImiFrameMode {
    ImiPixelFormat format;
    int resolutionX;
    int resolutionY;
    int framerate;

    public ImiFrameMode(ImiPixelFormat format, int resolutionX, int resolutionY, int framerate) {
        this.format = format;
        this.resolutionX = resolutionX;
        this.resolutionY = resolutionY;
        this.framerate = framerate;
    }

    public ImiPixelFormat getFormat() {
        return format;
    }

    public int getResolutionX() {
        return resolutionX;
    }

    public int getResolutionY() {
        return resolutionY;
    }

    public int getFramerate() {
        return framerate;
    }
}
