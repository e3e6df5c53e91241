package com.amazon.clouddrive.device.exception;

/**
 * The object asked for does not exist.
 */
public class MetadataNotFoundException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public MetadataNotFoundException() {
    }

    public MetadataNotFoundException(String message) {
        super(message);
    }
}
