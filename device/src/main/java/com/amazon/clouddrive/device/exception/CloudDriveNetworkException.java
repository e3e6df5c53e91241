package com.amazon.clouddrive.device.exception;

/**
 * A network failure met while talking to the service.
 */
public class CloudDriveNetworkException extends NetworkException {

    private static final long serialVersionUID = 1L;

    public CloudDriveNetworkException() {
    }

    public CloudDriveNetworkException(String message) {
        super(message);
    }

    public CloudDriveNetworkException(Throwable cause) {
        super(cause);
    }
}
