/*
 * Immutable holder for one colour-camera frame. The constructor takes all ten values at once, and
 * each getter returns one of them unchanged, with no checks.
 */
package com.drarelio.api.iminect;

import java.nio.ByteBuffer;

/**
 * A frame as the UVC camera delivers it; ImiDevice turns it into an ImiFrame of type COLOR.
 */
public class ImiCameraFrame {
    private final int frameNum;
    private final int fps;
    private final int width;
    private final int height;
    /**
     * Byte count as given by the caller; nothing here ties it to width, height or the buffer's
     * capacity.
     */
    private final int size;
    private final long timeStamp;
    private final ByteBuffer data;
    /**
     * Kept as a raw int; ImiRotationAngle.fromNative turns 0, 90, 180 or 270 into the enum and
     * throws for anything else.
     */
    private final int rotationAngle;
    /**
     * Also a raw int; ImiBitPerPixelType.fromNative accepts only 16 or 24.
     */
    private final int bitPerPixel;
    private final int pictureMode;

    public ImiCameraFrame(int frameNum, int fps, int width, int height, int size, long timeStamp,
                          ByteBuffer data, int rotationAngle, int bitPerPixel, int pictureMode) {
        this.frameNum = frameNum;
        this.fps = fps;
        this.width = width;
        this.height = height;
        this.size = size;
        this.timeStamp = timeStamp;
        // The buffer reference is stored as given, so the caller and every getData() reader share
        // one buffer and its position.
        this.data = data;
        this.rotationAngle = rotationAngle;
        this.bitPerPixel = bitPerPixel;
        this.pictureMode = pictureMode;
    }

    public int getFrameNum() {
        return frameNum;
    }

    public int getFps() {
        return fps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSize() {
        return size;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public ByteBuffer getData() {
        return data;
    }

    public int getRotationAngle() {
        return rotationAngle;
    }

    public int getBitPerPixel() {
        return bitPerPixel;
    }

    public int getPictureMode() {
        return pictureMode;
    }
}
