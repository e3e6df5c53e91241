/*
 * Base type for sync tasks run as Callables, which also report their triggering item path and
 * transfer direction.
 */
package com.amazon.adrive.client.sync.worker;

import com.amazon.adrive.client.sync.SyncEngineCallback;

import java.util.concurrent.Callable;

public abstract class SyncWorker implements Callable<Void> {
    public abstract String getTriggerItemPath();
    public abstract SyncEngineCallback.SyncTransferDirection getDirection();
}
