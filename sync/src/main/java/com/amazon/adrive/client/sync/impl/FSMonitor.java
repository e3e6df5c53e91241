/*
 * Watches a directory through native calls on its own thread and exposes "something changed"
 * through the Observable changed flag. The flag starts set, so the first poll sees a change. After
 * each native change event, observers are notified once and the flag is left set until a poller
 * clears it.
 */
package com.amazon.adrive.client.sync.impl;

import com.amazon.adrive.nativeclient.NativeOperations;

import java.util.Observable;

public class FSMonitor extends Observable implements Runnable {

    private final Thread monitor;
    private final int handle;

    public FSMonitor(String path) {
        setChanged();
        // handle and monitor are assigned before the thread starts, so run can read both safely.
        this.handle = NativeOperations.startWatchDir(path);
        this.monitor = new Thread(this, "FSMonitor " + path);
        monitor.start();
    }

    @Override
    public void run() {
        assert this.monitor == Thread.currentThread();
        while (!this.monitor.isInterrupted()) {
            NativeOperations.waitForNextChange(this.handle);
            // Notifying observers clears the flag, so it is set again afterwards. While the flag
            // stays set, later events neither notify observers nor touch it.
            if (!hasChanged()) {
                setChanged();
                notifyObservers();
                setChanged();
            }
        }
    }
}
