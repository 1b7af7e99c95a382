package com.drarelio.api.iminect;

/**
 * What the device supports; filled by the driver.
 */
public class ImiSupportCapacity {
}
