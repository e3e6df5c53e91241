/*
 * Lifecycle contract for a sync engine: start, stop, shut down and unregister it, choose its sync
 * root folder, read its state and attach a callback.
 */
package com.amazon.adrive.client.sync;

import java.io.File;

public interface SyncEngine {
    public void start();
    public void stop();
    public void shutdown();
    public void unRegister();
    public File getSyncRoot();
    public void setSyncRoot(File rootLocation);
    public SyncState getCurrentState();
    public void setSyncEngineCallback(SyncEngineCallback callback);
}
