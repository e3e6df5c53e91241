package com.amazon.adrive.client.sync.impl;

/**
 * CloudToDbScanner reuses a stored status unless it was TOMBSTONE or the item's name or parent
 * changed.
 */
public enum FilterStatus {
    UNKNOWN,          // Default and recoverable state. If the item is not yet insync and is unknown,
    // it retries to filter.
    SYNCABLE,         // Performer can safely download contents
    FILTER_BY_NAME,   // Filtered by name. Non recoverable until user adjust it. So we wont fetch it.
    FILTER_INHERITED, // Filtered as parents hierarchy contains FILTER_BY_NAME state. Recoverable as it will
    // auto recover when its hierarchy no longer contains filtered by name
    TOMBSTONE         // Non recoverable state reflecting expected deletion in remote
}
