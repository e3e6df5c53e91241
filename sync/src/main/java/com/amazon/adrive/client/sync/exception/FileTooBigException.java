/*
 * Checked exception for a file that is too large; its message is the name passed in.
 */
package com.amazon.adrive.client.sync.exception;

public class FileTooBigException extends Exception {

    private static final long serialVersionUID = -8266416310166760335L;

    public FileTooBigException(String invalidName) {
        super(invalidName);
    }
}
