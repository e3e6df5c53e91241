/*
 * Checked CloudDriveException subtype for a locked account, so callers can catch it apart from
 * other service errors.
 */
package com.amazon.clouddrive.device.exception;

/**
 * The account is locked.
 */
public class AccountLockedException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public AccountLockedException() {
    }

    public AccountLockedException(String message) {
        super(message);
    }
}
