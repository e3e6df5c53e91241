package com.amazon.clouddrive.device.exception;

/**
 * The account holds as many objects as it may.
 */
public class ObjectLimitException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public ObjectLimitException() {
    }

    public ObjectLimitException(String message) {
        super(message);
    }
}
