/*
 * Transient error for a local file or folder that is missing or changed during a scan; the message
 * is its path.
 */
package com.amazon.adrive.client.sync.exception;

import java.io.File;

public class SyncLocalModifiedException extends SyncTransientException {

    private static final long serialVersionUID = -5567039257482574055L;

    public SyncLocalModifiedException(String s) {
        super(s);
    }

    public SyncLocalModifiedException(File file) {
        super(file.toString());
    }
}
