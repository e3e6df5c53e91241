/*
 * A CloudDriveException subtype that only carries a message and an optional cause, so callers can
 * catch it apart from other sync errors.
 */
package com.amazon.clouddrive.device.sync;

import com.amazon.clouddrive.device.exception.CloudDriveException;

public class SyncItemModifiedException extends CloudDriveException {

    private static final long serialVersionUID = -1464640103814782303L;

    public SyncItemModifiedException(String message) {
        super(message);
    }

    public SyncItemModifiedException(String message, Throwable cause) {
        super(message, cause);
    }

}
