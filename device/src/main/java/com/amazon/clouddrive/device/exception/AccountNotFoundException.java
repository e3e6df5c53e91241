/*
 * Checked CloudDriveException subtype for a missing account; the no-argument form leaves the
 * message null.
 */
package com.amazon.clouddrive.device.exception;

/**
 * The token's account does not exist.
 */
public class AccountNotFoundException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public AccountNotFoundException() {
    }

    public AccountNotFoundException(String message) {
        super(message);
    }
}
