/*
 * Contract for receiving sync progress. The engine calls onEvent with an event type and a
 * SyncEngineEvent that holds the sync state, a counter, an optional exception, the affected item
 * and a transfer direction. For example, CloudToDbScanner reports a remote name the local system
 * cannot hold as SCAN_CLOUD, with counter 1, an InvalidLocalFilenameException, the item's sync id
 * and NOTAPPLY.
 */
package com.amazon.adrive.client.sync;

public interface SyncEngineCallback {

    public static enum SyncEngineEventType {
        BEGIN_SCAN_CLOUD, SCAN_CLOUD, END_SCAN_CLOUD, BEGIN_SCAN_LOCAL, END_SCAN_LOCAL,
        TRANSFER_REMOTE, DELETE_REMOTE, TRANSFER_LOCAL, DELETE_LOCAL, TRANSIENT_ERROR, SYNC_SUCCESS
    }

    public static enum SyncTransferDirection {
        UPLOAD, DOWNLOAD, NOTAPPLY
    }

    public static class SyncEngineEvent {
        private SyncState syncState;
        private int counter;
        private Throwable triggerException;
        private String triggerItem;
        private SyncTransferDirection syncTransferDirection;

        /**
         * Deprecated and package-private, so code outside this package cannot read the state from
         * an event.
         */
        @Deprecated
        SyncState getState() {
            return this.syncState;
        }

        public int getCounter() {
            return this.counter;
        }

        public Throwable getTriggerException() {
            return this.triggerException;
        }

        public String getTriggerItem() {
            return this.triggerItem;
        }

        public SyncTransferDirection getSyncTransferDirection() {
            return this.syncTransferDirection;
        }

        public SyncEngineEvent(SyncState syncState, int counter, Throwable triggerException, String triggerItem, SyncTransferDirection syncTransferDirection) {
            this.syncState = syncState;
            this.counter = counter;
            this.triggerException = triggerException;
            this.triggerItem = triggerItem;
            this.syncTransferDirection = syncTransferDirection;
        }
    }

    public void onEvent(SyncEngineEventType eventType, SyncEngineEvent event);
}
