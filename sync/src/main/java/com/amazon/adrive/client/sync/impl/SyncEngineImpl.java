package com.amazon.adrive.client.sync.impl;

import com.amazon.adrive.client.sync.Authorization;
import com.amazon.adrive.client.sync.SyncEngine;
import com.amazon.adrive.client.sync.SyncEngineCallback;
import com.amazon.adrive.client.sync.SyncFatalException;
import com.amazon.adrive.client.sync.SyncState;
import com.amazon.adrive.client.sync.exception.SyncRootDirectoryNotFoundException;
import com.amazon.adrive.client.sync.exception.SyncTransientException;
import com.amazon.adrive.client.sync.sql.InitConnection;
import com.amazon.adrive.client.sync.worker.NamedThreadFactory;
import com.amazon.adrive.nativeclient.NativeOperations;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that manages the lifecycle of the automatic syncing threads
 */
public class SyncEngineImpl implements SyncEngine, Runnable, Observer {

    private static final Logger logger = LoggerFactory.getLogger(SyncEngineImpl.class);

    // Size of the ring buffer holding the start times of recent sync cycles
    private static final int NUM_RECENT_CYCLES = 10;

    // set upon construction and changed in start() and stop()
    private final Authorization auth;
    /**
     * Null means sync is not running. start() creates the executor, and shutdown() and a failing
     * run() shut it down and clear it, so start() can run again later.
     */
    private ScheduledThreadPoolExecutor executor = null;
    private File syncRoot = null;

    /**
     * The lock on the ".lock" file inside the sync root is held for as long as this channel is
     * open. Closing the channel releases it.
     */
    private FileChannel rootLockChannel = null;

    private SQLiteController db;

    // runtime changes
    private Queue<Long> recentSyncCycles = new ArrayBlockingQueue<Long>(NUM_RECENT_CYCLES);
    /**
     * Multiplier on the sync interval. It doubles after each throttled cycle, up to the configured
     * maximum, and goes back to 1 after an unthrottled one.
     */
    private int backoffFactor = 1;
    private CloudToDbScanner remoteScanner;
    private LocalToDbScanner localScanner;

    /**
     * Events are only trace-logged until setSyncEngineCallback() is called. start() hands the
     * current callback to the SQLiteController, so a callback set later reaches only controllers
     * built by later start() calls.
     */
    private SyncEngineCallback callback = new SyncEngineCallback() {

        @Override
        public void onEvent(SyncEngineEventType eventType, SyncEngineEvent event) {
            logger.trace("onEvent called with event: {}", event);
        }
    };

    public SyncEngineImpl(Authorization auth) {
        assert auth != null;
        this.auth = auth;
    }

    @Override
    public synchronized void shutdown() {
        if (executor == null) {
            return;
        }
        logger.info("Stopping sync tasks");
        // shutdownNow interrupts a running cycle and drops the scheduled one. The wait is capped
        // at one sync interval.
        executor.shutdownNow();
        try {
            executor.awaitTermination(getSyncIntervalMs(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new SyncFatalException("Shutdown interrupted", e);
        } finally {
            // Runs even if the wait was interrupted, so connections are closed and executor is
            // cleared, and start() works again.
            db.closeConnections();
            executor = null;
        }
        logger.info("Shutdown complete");
    }

    @Override
    public void stop() {
        shutdown();
    }

    /**
     * Shut down sync, unlock sync folder, delete sync database
     */
    @Override
    public synchronized void unRegister() {
        shutdown();
        unlockSyncRoot();
        // db is null if sync was never started. Connections are closed by shutdown() before the
        // file is removed.
        if (db != null) deleteSyncDb(db.getDbLoc());
    }

    private void deleteSyncDb(File dbFile) {
        // A missing database is not an error. Only a failed delete of an existing file throws.
        if (!dbFile.exists()) return;
        logger.info("Deleting previous sync database at {}", dbFile);
        if (!dbFile.delete()) throw new SyncFatalException("Failed to delete " + dbFile, null);
    }

    @Override
    public synchronized File getSyncRoot() {
        return this.syncRoot;
    }

    /**
     * Set the location of the sync root. If sync is running it will be stopped and restarted.
     */
    @Override
    public synchronized void setSyncRoot(File newSyncRoot) {
        // Made absolute first so the equality check compares like with like. The first root is
        // stored absolute; a moved root is stored canonical.
        newSyncRoot = newSyncRoot.getAbsoluteFile();
        if (syncRoot == null) { // Initial setup.
            assert executor == null : "Sync should not be running without root";
            syncRoot = newSyncRoot;
            return;
        }
        if (syncRoot.equals(newSyncRoot)) {
            logger.debug("Sync root unchanged: {}", newSyncRoot);
            return;
        }
        boolean wasRunning = executor != null;
        shutdown();
        logger.info("Moving sync folder to {}", newSyncRoot);
        // If the old folder is gone there is nothing to move, and the new path is simply adopted.
        // renameTo reports failure by returning false, not by throwing.
        if (syncRoot.exists() && !syncRoot.renameTo(newSyncRoot)) {
            throw new SyncFatalException("Cannot move sync folder to " + newSyncRoot.toString(), null);
        }
        try {
            syncRoot = newSyncRoot.getCanonicalFile();
        } catch (IOException e) {
            throw new SyncFatalException("Cannot access " + newSyncRoot.toString(), e);
        }
        if (wasRunning) {
            // start() releases the old root's lock, locks the new root and derives the database
            // name from the new root. The name can therefore differ, and a different database file
            // may be used.
            start(); // repeat locking for new sync root
        }
    }

    /**
     * Starts the sync engine with the current sync root if it has not been started already
     */
    @Override
    public synchronized void start() {
        // Calling start() again is a no-op while running or before a root is set.
        if (syncRoot == null || executor != null) {
            logger.info("Ignoring start request");
            return;
        }
        logger.info("Starting sync engine with root {}", syncRoot);
        assert syncRoot.isAbsolute() : "sync root is made absolute in the setter";
        // The folder must exist before the .lock file can be created in it and before its file
        // system id can be read for the database name.
        createSyncRootIfNeeded();
        lockSyncRoot();
        File dbFile = new File(auth.getDataPath(), makeDbName()).getAbsoluteFile();
        db = new SQLiteController(dbFile, auth, syncRoot, callback);

        ThreadFactory threads = new NamedThreadFactory("Sync main");
        // A single thread, so sync cycles never overlap. Runs queued by update() and scheduled
        // runs execute one after another.
        executor = new ScheduledThreadPoolExecutor(1, threads);

        remoteScanner = new CloudToDbScanner(db);
        localScanner = new LocalToDbScanner(db);
        localScanner.addObserver(this);

        // The first cycle runs at once. Every later cycle is scheduled by run() itself.
        executor.execute(this);
    }

    private int getSyncIntervalMs() {
        return S3BasedConfig.getConfigNumber(S3BasedConfig.KEYS.SYNC_INTERVAL_MS);
    }

    /**
     * Builds the database name from the sync root's file system id, the schema hash and the root object id
     *
     * @return filename
     */
    private String makeDbName() {
        // The database name is the hash of these four values. A change in the root's file system
        // id, the schema, the root object id or the "v3" marker selects a different file and
        // leaves the old one unused. Arrays.hashCode can be negative, giving a name such as
        // "sync--12345.db".
        long rootInode = NativeOperations.getFileSystemId(syncRoot.getPath());

        int schemaHash = InitConnection.getSchemaHash();

        String rootObjectId = auth.getRootObjectId();

        assert rootInode != 0 && schemaHash != 0 && !rootObjectId.equals("");
        Object[] dbNameInvariants = {rootInode, schemaHash, rootObjectId,
                "v3"};
        return String.format("sync-%s.db", Arrays.hashCode(dbNameInvariants));
    }

    private void lockSyncRoot() {
        try {
            unlockSyncRoot(); // Switching roots.
            RandomAccessFile lockFile = new RandomAccessFile(new File(syncRoot, ".lock"), "rw");
            rootLockChannel = lockFile.getChannel();
            // Blocks until an exclusive lock on the file is available.
            rootLockChannel.lock();
        } catch (IOException e) {
            // Every IOException here is reported as the sync folder not being found.
            throw new SyncRootDirectoryNotFoundException("Cannot lock sync folder at " + syncRoot.toString());
        }
    }

    private void unlockSyncRoot() {
        try {
            // Harmless when no lock was ever taken or it was already released.
            if (rootLockChannel != null && rootLockChannel.isOpen()) rootLockChannel.close();
        } catch (IOException e) {
            throw new SyncRootDirectoryNotFoundException("Cannot unlock sync folder at " + syncRoot.toString());
        }
    }

    private void createSyncRootIfNeeded() {
        if (!syncRoot.isDirectory()) {
            logger.info("Sync root folder does not exist, creating it");
            if (!syncRoot.mkdirs()) {
                throw new SyncFatalException("Cannot create sync folder at " + syncRoot);
            }
        }
    }

    /**
     * Polls the sync database to get the current state
     *
     * @return SyncState Description of the current state of sync
     */
    @Override
    public SyncState getCurrentState() {
        // Before the first start there is no database, and the state reads as SYNCED.
        return db == null ? SyncState.SYNCED : db.getSyncState();
    }

    /**
     * One execution of sync logic, run in a scheduled thread pool. The next call is scheduled when this finishes, so
     * sync continues until stopped or until a call throws an exception other than SyncTransientException.
     */
    @Override
    public void run() {
        assert executor != null : "Called without executor";
        try {
            oneSyncCycle();
        } catch (SyncTransientException e) {
            // Transient failures are recorded and sync carries on with the next scheduled cycle.
            db.setExceptionState(e, null, SyncEngineCallback.SyncTransferDirection.NOTAPPLY);
        } catch (InterruptedException e) {
            logger.warn("Sync interrupted", e);
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so the executor can still see the shutdown request.
            Thread.currentThread().interrupt();
        } catch (SyncFatalException e) {
            logger.error("Stopping sync", e);
            // Shutting the executor down ends its thread and drops any queued cycle, and clearing
            // it marks sync as stopped. Rethrowing skips scheduleNextCycle(), so no further cycle
            // is scheduled.
            executor.shutdownNow();
            executor = null;
            throw e;
        } catch (Exception e) {
            logger.error("Stopping sync", e);
            executor.shutdownNow();
            executor = null;
            throw new SyncFatalException("Unexpected runtime exception", e);
        } finally {
            // Runs on every outcome, so connections never stay open between cycles.
            db.closeConnections();
            db.finalizeSyncState();
            logger.debug("After one round, Sync State {}", db.getSyncState());
        }

        scheduleNextCycle();
    }

    private void scheduleNextCycle() {
        // Skip if another cycle is already queued
        if (executor.getQueue().size() > 0) {
            logger.info("Next sync cycle already scheduled");
            return;
        }

        if (db.isThrottled()) {
            // With a maximum of 8, successive throttled cycles give factors of 2, 4, 8, 8.
            backoffFactor = Math.min(backoffFactor * 2,
                    S3BasedConfig.getConfigNumber(S3BasedConfig.KEYS.MAX_INTERVAL_BACKOFF));
            logger.debug("Client was throttled, backing off by factor {}", backoffFactor);
            db.setThrottled(false);
        } else {
            backoffFactor = 1; // successfully resumed.
        }

        // With a 60000 ms interval and a factor of 4, the next cycle starts after 240000 ms.
        long delay = getSyncIntervalMs() * backoffFactor;
        logger.debug("Next cycle after {}ms", delay);
        executor.schedule(this, delay, TimeUnit.MILLISECONDS);
    }


    /**
     * Work to be done for one sync cycle
     */
    private void oneSyncCycle() throws SyncTransientException,
            InterruptedException {

        // refuse to run if too many cycles started within one sync interval
        long current = System.currentTimeMillis();
        // The queue holds the start times of the last 10 cycles. If the oldest of them is less
        // than one interval old, this cycle is skipped and not recorded. For example, with a 60000
        // ms interval, an oldest entry at 0 and the current time at 45000, the cycle is skipped.
        // The oldest entry is polled before adding, because the bounded queue rejects an add when
        // full.
        if (recentSyncCycles.size() >= NUM_RECENT_CYCLES) {
            long oldest = recentSyncCycles.peek();
            if (current - oldest < getSyncIntervalMs()) {
                logger.debug("{} sync cycles run within {} ms, refusing to run more", NUM_RECENT_CYCLES, current
                        - oldest);
                return;
            }
            recentSyncCycles.poll();
        }
        recentSyncCycles.add(current);

        // If not synced, workers are generated even when scanning finds no changes.
        boolean synced = db.getSyncState() == SyncState.SYNCED;

        // Enable debug logging when the marker file exists in the sync root
        File logFile = new File(syncRoot, "enable_cloud_drive_debug_log.txt");
        if (logFile.exists()) {
            String thisPkg = this.getClass().getPackage().getName();
            // The level is only ever raised here. Deleting the marker file does not lower it
            // again.
            org.apache.log4j.Logger.getLogger(thisPkg).setLevel(org.apache.log4j.Level.DEBUG);
        }

        // remote
        if (remoteScanner.scanCloud() || !synced) {
            db.generateRemoteToLocalDeleteWorker();
            db.generateRemoteToLocalTransferWorker();
        }

        // local
        if (localScanner.scanFolder() || !synced) {
            db.generateLocalToRemoteDeleteWorker();
            db.generateLocalToRemoteTransferWorker();
        }
    }


    /**
     * Will be called by the LocalScanner when changes are found
     */
    @Override
    public void update(Observable o, Object arg) {
        assert arg == null;

        // A scanner left over from an earlier start(), or one notifying after stop, detaches
        // itself instead of triggering a cycle.
        if (o != localScanner || executor == null) {
            logger.warn("Got update from {} while executor not current, deleting observer", o);
            o.deleteObserver(this);
            return;
        }

        logger.debug("Found local change");
        // Drops the pending scheduled cycle so this immediate run replaces it. run() then
        // schedules the next one.
        executor.getQueue().clear();
        executor.execute(this);
    }

    @Override
    public void setSyncEngineCallback(SyncEngineCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("SyncEngineCallback can not be null");
        }

        this.callback = callback;
    }

}
