package com.drarelio.api.iminect;

/**
 * Identity of an opened device: USB ids, serial number and the URI or device node it was opened
 * through.
 */
public class ImiDeviceAttribute {
    private final int vendorId;
    private final short productId;
    private final int deviceId;
    private final String serialNumber;
    private final String uri;

    public ImiDeviceAttribute(int vendorId, short productId, int deviceId, String serialNumber, String uri) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.deviceId = deviceId;
        this.serialNumber = serialNumber;
        this.uri = uri;
    }

    public int getVendorId() {
        return vendorId;
    }

    public short getProductId() {
        return productId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Nothing the SDK knows of a device (USB ids, serial number) marks it as portrait-mounted, so
     * every device counts as landscape.
     */
    public boolean isPortraitDevice() {
        return false;
    }
}
