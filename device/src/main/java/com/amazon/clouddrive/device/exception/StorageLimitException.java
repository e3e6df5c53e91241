/*
 * Checked CloudDriveException subtype for full storage, catchable apart from other service errors.
 */
package com.amazon.clouddrive.device.exception;

/**
 * The account's storage is full.
 */
public class StorageLimitException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public StorageLimitException() {
    }

    public StorageLimitException(String message) {
        super(message);
    }
}
