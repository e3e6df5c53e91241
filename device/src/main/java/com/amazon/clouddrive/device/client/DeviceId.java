package com.amazon.clouddrive.device.client;

/**
 * Identifies the device that sends a request. Either part may be null when there are no
 * credentials.
 */
public class DeviceId {
    private final String deviceType;
    private final String deviceSerialNumber;

    public DeviceId(String deviceType, String deviceSerialNumber) {
        this.deviceType = deviceType;
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }
}
