/*
 * Checked exception carrying a name the OS filter rejects; CloudToDbScanner sends it inside a
 * SCAN_CLOUD event.
 */
package com.amazon.adrive.client.sync.exception;

public class InvalidLocalFilenameException extends Exception {

    private static final long serialVersionUID = -8266416310166760335L;

    public InvalidLocalFilenameException(String invalidName) {
        super(invalidName);
    }
}
