package com.amazon.adrive.client.sync;

/**
 * The state of the sync engine. SQLiteController keeps the current one; a worker's failure sets a
 * transient error state that finalizeSyncState folds in at the end of a cycle.
 */
public enum SyncState {
    SYNCING(0),
    SYNCED(1),
    SYNCING_WITH_TRANSIENT_ERROR(2),
    CLOUD_OUT_OF_STORAGE(3),
    LOCAL_DISK_OUT_OF_STORAGE(4),
    ACCESS_DENIED_EXCEPTION(5);

    private final int code;

    private SyncState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
