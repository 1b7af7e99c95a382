/*
 * Immutable triple of paths for the main firmware, UVC colour and bridge images; the getters
 * return them as given, with no check that the files exist.
 */
package com.drarelio.api.iminect;

/**
 * Paths of the firmware images for an offline upgrade.
 */
public class ImiUpgradeRomPath {
    private final String fwRomPath;
    private final String uvcColorRomPath;
    private final String bridgeFwRomPath;

    public ImiUpgradeRomPath(String fwRomPath, String uvcColorRomPath, String bridgeFwRomPath) {
        this.fwRomPath = fwRomPath;
        this.uvcColorRomPath = uvcColorRomPath;
        this.bridgeFwRomPath = bridgeFwRomPath;
    }

    public String getFwRomPath() {
        return fwRomPath;
    }

    public String getUvcColorRomPath() {
        return uvcColorRomPath;
    }

    public String getBridgeFwRomPath() {
        return bridgeFwRomPath;
    }
}
