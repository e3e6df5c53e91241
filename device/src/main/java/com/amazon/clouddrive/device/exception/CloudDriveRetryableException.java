package com.amazon.clouddrive.device.exception;

/**
 * A failure that may pass when the call is tried again.
 */
public class CloudDriveRetryableException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public CloudDriveRetryableException() {
    }

    public CloudDriveRetryableException(String message) {
        super(message);
    }

    public CloudDriveRetryableException(Throwable cause) {
        super(cause);
    }
}
