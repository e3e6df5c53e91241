package com.amazon.clouddrive.device.client;

/**
 * What the service does when a name is already taken in the target folder. The constant names
 * are sent as the "conflictResolution" form value.
 */
public enum ConflictResolution {
    /** No special handling */
    NONE,

    /** Give the new node another name */
    RENAME
}
