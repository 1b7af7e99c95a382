/*
 * Two connection states with driver values 0 for connect and 1 for disconnect; only toNative is
 * offered, with no reverse lookup.
 */
package com.drarelio.api.iminect;

public enum ImiDeviceState {
    IMI_DEVICE_STATE_CONNECT(0),
    IMI_DEVICE_STATE_DISCONNECT(1);

    private final int mValue;

    ImiDeviceState(int value) {
        mValue = value;
    }

    public int toNative() {
        return mValue;
    }
}
