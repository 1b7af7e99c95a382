/*
 * Holds nine version values, six ints and three strings, read through getters. With no constructor
 * arguments and no setters, the ints read 0 and the strings null until something fills the private
 * fields.
 */
package com.drarelio.api.iminect;

/**
 * SDK, firmware and hardware versions; the driver fills an empty object.
 */
public class ImiVersions {
    private int sdkMajor;
    private int sdkMinor;
    private int sdkRevision;
    private int fwMajor;
    private int fwMinor;
    private int fwRevision;
    /**
     * Hardware, UVC colour and bridge versions are kept as text rather than split into numbers.
     */
    private String hwVersion;
    private String uvcColorVersion;
    private String bridgeFwVersion;

    public int getSdkMajor() {
        return sdkMajor;
    }

    public int getSdkMinor() {
        return sdkMinor;
    }

    public int getSdkRevision() {
        return sdkRevision;
    }

    public int getFwMajor() {
        return fwMajor;
    }

    public int getFwMinor() {
        return fwMinor;
    }

    public int getFwRevision() {
        return fwRevision;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public String getUvcColorVersion() {
        return uvcColorVersion;
    }

    public String getBridgeFwVersion() {
        return bridgeFwVersion;
    }
}
