/*
 * Eight frame types numbered 0 to 7 in declaration order; toNative gives the number, and
 * fromNative finds the constant by scanning values().
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

/**
 * The driver's frame type, one for each ImiDevice.ImiStreamType.
 */
public enum ImiFrameType {
    COLOR(0),
    DEPTH(1),
    IR(2),
    DEPTH_SKELETON(3),
    USER_INDEX_SKELETON(4),
    SKELETON(5),
    DEPTH_IR(6),
    FLOOD_IR(7);

    private final int mValue;

    ImiFrameType(int value) {
        mValue = value;
    }

    public int toNative() {
        return mValue;
    }

    /**
     * ImiImageFrame keeps its type as a raw int, and this turns it back into a constant; values
     * outside 0 to 7 throw NoSuchElementException.
     */
    public static ImiFrameType fromNative(int value) {
        for (ImiFrameType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        throw new NoSuchElementException();
    }
}
