package com.amazon.clouddrive.device.exception;

/**
 * The request carries no valid device token.
 */
public class InvalidTokenException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public InvalidTokenException() {
    }

    public InvalidTokenException(String message) {
        super(message);
    }
}
