/*
 * Maps the two bit depths, 16 and 24, to their constants and back: toNative returns the stored
 * count and fromNative scans the constants for a match.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

/**
 * Bits per pixel of a frame's samples.
 */
public enum ImiBitPerPixelType {
    IMI_BIT_PER_PIXEL_16(16),
    IMI_BIT_PER_PIXEL_24(24);

    private final int mValue;

    ImiBitPerPixelType(int value) {
        mValue = value;
    }

    public int toNative() {
        return mValue;
    }

    /**
     * Linear scan over values(); any count other than 16 or 24 throws NoSuchElementException
     * instead of returning null.
     */
    public static ImiBitPerPixelType fromNative(int value) {
        for (ImiBitPerPixelType v : values()) {
            if (v.mValue == value) {
                return v;
            }
        }
        throw new NoSuchElementException();
    }
}
