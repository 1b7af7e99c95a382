package com.drarelio.api.iminect;

/**
 * USB devices open through the permission path; file and net drivers open a URI synchronously.
 */
public enum ImiDriverType {
    IMI_DRIVER_USB,
    IMI_DRIVER_FILE,
    IMI_DRIVER_NET
}
