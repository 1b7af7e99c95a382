package com.drarelio.api.iminect;

/**
 * Temperatures of property 4194: four shorts in the order the device sends them.
 */
public class ImiDeviceTemperature {
    private final short temperature1;
    private final short temperature2;
    private final short temperature3;
    private final short temperature4;

    public ImiDeviceTemperature(short temperature1, short temperature2, short temperature3, short temperature4) {
        this.temperature1 = temperature1;
        this.temperature2 = temperature2;
        this.temperature3 = temperature3;
        this.temperature4 = temperature4;
    }
}
