package com.drarelio.api.iminect;

/**
 * State of the device's stored parameters; filled by the driver.
 */
public class ImiDeviceParamsStatus {
}
