package com.drarelio.api.iminect;

/**
 * Result codes. IMI_OK is 0, the SDK compares results with 0 and with IMI_OK alike; failures are
 * negative and distinct (-9 is left to the raw "UVC pipe error").
 */
public enum ImiErrorCode {
    IMI_OK(0),
    IMI_FAILURE(-1),
    IMI_INVALID_PARAM(-2),
    IMI_NOT_IMPLEMENTED(-3),
    IMI_NOT_FOUND(-4),
    IMI_NOT_PERMITTED(-5),
    IMI_NOT_SUPPORTED(-6),
    IMI_NOT_OPEN(-7),
    IMI_NOT_INITIALIZED(-8),
    IMI_INVALID_OPERATION(-10),
    IMI_DEVICE_BUSY(-11),
    IMI_INVALID_DEVICE(-12),
    IMI_INVALID_MODE(-13);

    private final int mValue;

    ImiErrorCode(int value) {
        mValue = value;
    }

    public int toNative() {
        return mValue;
    }
}
