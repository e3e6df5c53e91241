package com.amazon.clouddrive.device.exception;

/**
 * The service refused access to the account or object.
 */
public class AccessDeniedException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public AccessDeniedException() {
    }

    public AccessDeniedException(String message) {
        super(message);
    }
}
