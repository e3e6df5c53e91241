/*
 * Checked CloudDriveException subtype for an account that already exists; built without text, its
 * message is null.
 */
package com.amazon.clouddrive.device.exception;

/**
 * The account to create exists already.
 */
public class AccountAlreadyExistsException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public AccountAlreadyExistsException() {
    }

    public AccountAlreadyExistsException(String message) {
        super(message);
    }
}
