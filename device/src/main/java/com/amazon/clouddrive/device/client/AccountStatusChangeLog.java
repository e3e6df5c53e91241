package com.amazon.clouddrive.device.client;

/**
 * An entry of the status history of an account. The client does not read the history from the
 * service, so AccountDetails always holds an empty list of these.
 */
public class AccountStatusChangeLog {
}
