package com.amazon.clouddrive.device.client;

/**
 * Storage of one kind within an account. The client does not read these from the service, so
 * AccountDetails always holds an empty list of them.
 */
public class StorageDetails {
}
