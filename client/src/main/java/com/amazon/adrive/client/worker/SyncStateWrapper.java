package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.sync.SyncState;

/**
 * Wraps the sync state into an object that can be returned by the service.
 */
public final class SyncStateWrapper {

    private final int state;
    private final String name;

    /**
     * Copies the code and name once. A null state throws NullPointerException.
     */
    public SyncStateWrapper(SyncState state) {
        this.state = state.getCode();
        this.name = state.name();
    }

    public int getState() {
        return state;
    }

    public String getName() {
        return name;
    }
}
