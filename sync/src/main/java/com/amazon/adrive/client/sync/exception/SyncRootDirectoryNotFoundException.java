/*
 * Unchecked exception for a sync root directory that cannot be found; it carries only a message.
 */
package com.amazon.adrive.client.sync.exception;

public class SyncRootDirectoryNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 902675822968910227L;

    public SyncRootDirectoryNotFoundException(String msg) {
        super(msg);
    }

}
