/*
 * Unchecked error for conditions sync cannot recover from; MD5 throws it when the digest algorithm
 * is unavailable.
 */
package com.amazon.adrive.client.sync;

public class SyncFatalException extends RuntimeException {

    private static final long serialVersionUID = 5926477319342238962L;

    public SyncFatalException(String msg) {
        super(msg);
    }

    public SyncFatalException(String msg, Throwable t) {
        super(msg, t);
    }
}
