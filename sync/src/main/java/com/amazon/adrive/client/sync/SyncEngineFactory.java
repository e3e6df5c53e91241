/*
 * Single accessor through which callers obtain a SyncEngine.
 */
package com.amazon.adrive.client.sync;

public interface SyncEngineFactory {
    public SyncEngine getSyncEngine();
}
