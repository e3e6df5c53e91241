package com.amazon.clouddrive.device.exception;

/**
 * Base of the errors that a cloud drive call reports, from the service or from the transport.
 */
public class CloudDriveException extends Exception {

    private static final long serialVersionUID = 1L;

    public CloudDriveException() {
    }

    public CloudDriveException(String message) {
        super(message);
    }

    public CloudDriveException(Throwable cause) {
        super(cause);
    }

    public CloudDriveException(String message, Throwable cause) {
        super(message, cause);
    }
}
