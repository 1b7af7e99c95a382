/*
 * Has a single picture type, NORMAL, with native value 0; fromNative returns it for 0 and throws
 * NoSuchElementException for any other number.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

/**
 * Picture type of a frame; device frames always carry 0.
 */
public enum ImiPictureType {
    IMI_PICTURE_TYPE_NORMAL(0);

    private final int mValue;

    ImiPictureType(int value) {
        mValue = value;
    }

    public int toNative() {
        return mValue;
    }

    public static ImiPictureType fromNative(int value) {
        for (ImiPictureType v : values()) {
            if (v.mValue == value) {
                return v;
            }
        }
        throw new NoSuchElementException();
    }
}
