package com.amazon.clouddrive.device.client;

/**
 * Result of emptying a recycle bin. partial is true when some nodes are still left in it.
 */
public class EmptyRecycleBinResponse {
    private final String customerId;
    private final boolean partial;

    public EmptyRecycleBinResponse(String customerId, boolean partial) {
        this.customerId = customerId;
        this.partial = partial;
    }
}
