package com.drarelio.api.iminect;

/**
 * Which driver serves the devices; ImiNect hands it out.
 */
public class ImiDriverInfo {
    private final ImiDriverType driverType;

    public ImiDriverInfo(ImiDriverType driverType) {
        this.driverType = driverType;
    }

    public ImiDriverType getDriverType() {
        return driverType;
    }
}
