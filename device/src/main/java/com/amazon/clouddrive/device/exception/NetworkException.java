package com.amazon.clouddrive.device.exception;

/**
 * The service could not be reached or the transfer broke off.
 */
public class NetworkException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public NetworkException() {
    }

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(Throwable cause) {
        super(cause);
    }
}
