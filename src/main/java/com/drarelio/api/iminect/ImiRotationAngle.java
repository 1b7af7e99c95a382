/*
 * Four rotations whose native value is the angle in degrees itself, so
 * IMI_ROTATION_ANGLE_90.toNative() is 90.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

/**
 * Rotation of a frame or of the device output, in degrees.
 */
public enum ImiRotationAngle {
    IMI_ROTATION_ANGLE_0(0),
    IMI_ROTATION_ANGLE_90(90),
    IMI_ROTATION_ANGLE_180(180),
    IMI_ROTATION_ANGLE_270(270);

    private final int mValue;

    ImiRotationAngle(int value) {
        mValue = value;
    }

    public int toNative() {
        return mValue;
    }

    /**
     * Only exact matches are accepted; 360 or -90 throw NoSuchElementException rather than being
     * normalised to 0 or 270.
     */
    public static ImiRotationAngle fromNative(int value) {
        for (ImiRotationAngle v : values()) {
            if (v.mValue == value) {
                return v;
            }
        }
        throw new NoSuchElementException();
    }
}
