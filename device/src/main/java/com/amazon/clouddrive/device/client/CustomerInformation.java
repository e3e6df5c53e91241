package com.amazon.clouddrive.device.client;

/**
 * Storage usage of an account, in bytes. The getters name the fields of the getCloudStorage
 * answer, which is this object serialized as JSON.
 */
public class CustomerInformation {
    private final String customerId;
    private final long totalSpace;
    private final long usedSpace;
    private final long freeSpace;

    public CustomerInformation(String customerId, long totalSpace, long usedSpace, long freeSpace) {
        this.customerId = customerId;
        this.totalSpace = totalSpace;
        this.usedSpace = usedSpace;
        this.freeSpace = freeSpace;
    }

    public String getCustomerId() {
        return customerId;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }
}
