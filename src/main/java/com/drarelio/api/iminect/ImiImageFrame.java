/*
 * Immutable holder for one depth-device frame. The constructor takes eleven values and each getter
 * returns one unchanged. Compared with ImiCameraFrame, it adds the frame type and a skeleton array
 * and has no picture mode.
 */
package com.drarelio.api.iminect;

import java.nio.ByteBuffer;

/**
 * A frame as the depth device delivers it; the type is the driver's ImiFrameType value.
 */
public class ImiImageFrame {
    /**
     * Raw driver value; ImiFrameType.fromNative maps 0 to 7 onto the enum and throws for anything
     * else.
     */
    private final int type;
    private final int frameNum;
    private final int fps;
    private final int width;
    private final int height;
    private final int size;
    private final long timeStamp;
    /**
     * The buffer and the skeleton array are stored by reference, so the code that built the frame
     * and every getter caller see the same objects.
     */
    private final ByteBuffer data;
    private final ImiSkeletonData[] skeletonData;
    /**
     * Raw degrees; ImiRotationAngle.fromNative accepts only 0, 90, 180 and 270.
     */
    private final int rotationAngle;
    private final int bitPerPixel;

    public ImiImageFrame(int type, int frameNum, int fps, int width, int height, int size, long timeStamp,
                         ByteBuffer data, ImiSkeletonData[] skeletonData, int rotationAngle, int bitPerPixel) {
        this.type = type;
        this.frameNum = frameNum;
        this.fps = fps;
        this.width = width;
        this.height = height;
        this.size = size;
        this.timeStamp = timeStamp;
        this.data = data;
        this.skeletonData = skeletonData;
        this.rotationAngle = rotationAngle;
        this.bitPerPixel = bitPerPixel;
    }

    public int getType() {
        return type;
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

    public ImiSkeletonData[] getSkeletonData() {
        return skeletonData;
    }

    public int getRotationAngle() {
        return rotationAngle;
    }

    public int getBitPerPixel() {
        return bitPerPixel;
    }
}
