/*
 * Checked CloudDriveException subtype for an object without stored content; built without text,
 * its message is null.
 */
package com.amazon.clouddrive.device.exception;

/**
 * The object has no stored content.
 */
public class FileBinaryDataNotFoundException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public FileBinaryDataNotFoundException() {
    }

    public FileBinaryDataNotFoundException(String message) {
        super(message);
    }
}
