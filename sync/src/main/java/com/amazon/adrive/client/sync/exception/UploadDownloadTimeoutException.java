/*
 * Transient error for an upload or download that timed out; it carries only a message.
 */
package com.amazon.adrive.client.sync.exception;

public class UploadDownloadTimeoutException extends SyncTransientException {

    private static final long serialVersionUID = 7733776115676153170L;

    public UploadDownloadTimeoutException(String message) {
        super(message);
    }

}
