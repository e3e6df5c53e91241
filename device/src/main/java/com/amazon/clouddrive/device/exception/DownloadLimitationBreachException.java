/*
 * Checked CloudDriveException subtype for an exceeded download limit; callers can catch it
 * separately from other failures.
 */
package com.amazon.clouddrive.device.exception;

/**
 * The account passed its download limit.
 */
public class DownloadLimitationBreachException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public DownloadLimitationBreachException() {
    }

    public DownloadLimitationBreachException(String message) {
        super(message);
    }
}
