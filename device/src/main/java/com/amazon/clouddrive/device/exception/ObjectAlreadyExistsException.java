package com.amazon.clouddrive.device.exception;

/**
 * An object of that name exists already.
 */
public class ObjectAlreadyExistsException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public ObjectAlreadyExistsException() {
    }

    public ObjectAlreadyExistsException(String message) {
        super(message);
    }
}
