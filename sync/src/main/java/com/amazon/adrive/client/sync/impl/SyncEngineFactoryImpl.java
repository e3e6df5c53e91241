package com.amazon.adrive.client.sync.impl;

import com.amazon.adrive.client.sync.Authorization;
import com.amazon.adrive.client.sync.SyncEngine;
import com.amazon.adrive.client.sync.SyncEngineFactory;

/**
 * Sync engine factory
 */
public class SyncEngineFactoryImpl implements SyncEngineFactory {

    /**
     * Implementation of sync engine
     */
    private SyncEngine syncEngine = null;

    /**
     * Constructor to sync engine factory
     * @param authM authorization used by the sync engine
     */
    public SyncEngineFactoryImpl(Authorization authM) {
        // Built once here, so getSyncEngine returns this same instance on every call.
        this.syncEngine = new SyncEngineImpl(authM);
    }

    /**
     * Get sync engine instance
     */
    @Override
    public SyncEngine getSyncEngine() {
       return syncEngine;
    }
}
