package com.amazon.clouddrive.device.sync;

import com.amazon.clouddrive.device.exception.CloudDriveException;

/**
 * The sync service refused a change, or its answer could not be read.
 */
public class SyncException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public SyncException(String message) {
        super(message);
    }
}
