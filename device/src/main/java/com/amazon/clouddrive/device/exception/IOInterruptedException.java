package com.amazon.clouddrive.device.exception;

import java.io.InterruptedIOException;

/**
 * A transfer that its monitor cancelled while it ran.
 */
public class IOInterruptedException extends InterruptedIOException {

    private static final long serialVersionUID = 1L;
}
