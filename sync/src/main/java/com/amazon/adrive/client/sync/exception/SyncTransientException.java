/*
 * Checked error for recoverable sync failures. When it is built from a cause no message of its own
 * is set, so toString shows the cause instead.
 */
package com.amazon.adrive.client.sync.exception;

public class SyncTransientException extends Exception {

	private static final long serialVersionUID = 2110202625524199243L;

	public SyncTransientException(Throwable t) {
		initCause(t);
	}

	public SyncTransientException(String string) {
		super(string);
	}

	@Override
	public String toString() {
		if (getCause() != null) {
			return getCause().toString();
		}
		
		return super.toString();
	}
}
