/*
 * Keeps four values, fixed at construction in final fields, with no method that reads or changes
 * them.
 */
package com.amazon.clouddrive.device.client;

/**
 * Where the service stores the content of a node.
 */
public class StorageSystem {
    private final String type;
    private final String storageKey;
    private final boolean encrypted;
    private final String payerId;

    /**
     * No argument is checked, so null strings are stored as given.
     */
    public StorageSystem(String type, String storageKey, boolean encrypted, String payerId) {
        this.type = type;
        this.storageKey = storageKey;
        this.encrypted = encrypted;
        this.payerId = payerId;
    }
}
