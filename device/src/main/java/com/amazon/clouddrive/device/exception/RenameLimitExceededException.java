/*
 * Checked CloudDriveException subtype for a rename refused by a limit; the no-argument form gives
 * a null message.
 */
package com.amazon.clouddrive.device.exception;

/**
 * The object was renamed too often.
 */
public class RenameLimitExceededException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public RenameLimitExceededException() {
    }

    public RenameLimitExceededException(String message) {
        super(message);
    }
}
