package com.amazon.clouddrive.device.exception;

/**
 * The service refused an argument of the request.
 */
public class InvalidParameterException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public InvalidParameterException() {
    }

    public InvalidParameterException(String message) {
        super(message);
    }
}
