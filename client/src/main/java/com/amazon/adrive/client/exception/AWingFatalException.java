package com.amazon.adrive.client.exception;

/**This exception is used for unrecoverable errors. If this exception is thrown, the system will quit*/
public class AWingFatalException extends Exception {

    private static final long serialVersionUID = 1L;

    public AWingFatalException() {
        super();
    }

    public AWingFatalException(String message, Throwable cause) {
        super(message, cause);
    }

    public AWingFatalException(String message) {
        super(message);
    }

    public AWingFatalException(Throwable cause) {
        super(cause);
    }
}
