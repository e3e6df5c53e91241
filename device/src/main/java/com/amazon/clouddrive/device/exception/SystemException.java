package com.amazon.clouddrive.device.exception;

/**
 * The service failed on its side.
 */
public class SystemException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public SystemException() {
    }

    public SystemException(String message) {
        super(message);
    }
}
