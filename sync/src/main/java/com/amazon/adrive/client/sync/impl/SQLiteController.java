/*
 * Runs one sync cycle against a local SQLite database. The constructor resolves the sync root and
 * its partition, then creates the database or runs an integrity check on it. Each generate method
 * runs a DiffConnection query for one direction, turns result rows into workers through a
 * WorkerFactory, and runs them on a thread pool capped by a semaphore, with separate passes for
 * folders and files. Failed workers report to setExceptionState, which records a transient state,
 * storage-shortage timestamps and a throttle flag; execute and the storage checks read these back.
 * finalizeSyncState moves the transient state into the persistent one at the end of a cycle.
 */
package com.amazon.adrive.client.sync.impl;

import com.amazon.adrive.client.sync.Authorization;
import com.amazon.adrive.client.sync.SyncEngineCallback;
import com.amazon.adrive.client.sync.SyncFatalException;
import com.amazon.adrive.client.sync.SyncState;
import com.amazon.adrive.client.sync.exception.FileTooBigException;
import com.amazon.adrive.client.sync.exception.LocalOutOfDiskSpaceException;
import com.amazon.adrive.client.sync.exception.SyncTransientException;
import com.amazon.adrive.client.sync.exception.UploadDownloadTimeoutException;
import com.amazon.adrive.client.sync.sql.ConnectionWrapper;
import com.amazon.adrive.client.sync.sql.DiffConnection;
import com.amazon.adrive.client.sync.sql.InitConnection;
import com.amazon.adrive.client.sync.sql.QueryResult;
import com.amazon.adrive.client.sync.sql.ScanConnection;
import com.amazon.adrive.client.sync.sql.WorkerConnection;
import com.amazon.adrive.client.sync.worker.DeleteLocalWorker;
import com.amazon.adrive.client.sync.worker.DeleteRemoteWorker;
import com.amazon.adrive.client.sync.worker.DownloadWorker;
import com.amazon.adrive.client.sync.worker.NamedThreadFactory;
import com.amazon.adrive.client.sync.worker.SyncWorker;
import com.amazon.adrive.client.sync.worker.UploadWorker;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.CustomerInformation;
import com.amazon.clouddrive.device.exception.AccessDeniedException;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.StorageLimitException;
import com.amazon.clouddrive.device.sync.ADriveSyncableItem;
import com.amazon.clouddrive.device.sync.CloudDriveSyncClient;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data structure for sync engine
 */
public final class SQLiteController {

    /** SQLite connection type. */
    public enum ConnectionMode {
        /**
         * connectToDb maps each mode to one cached wrapper class. The constructor opens INIT and
         * closes it again before it returns.
         */
        INIT,
        DIFF,
        SCAN,
        WORKER,
    }

    private final Logger logger = LoggerFactory.getLogger(SQLiteController.class);

    private final File rootFolder;
    private final File rootFolderPartition;
    private final LocalDBItem rootLocalItem;
    private final Authorization auth;
    private final File dbLoc;
    /**
     * Null means no known local shortage. Otherwise this holds the time of the last failure, and
     * checkLocalStorage fails fast inside STORAGE_CHECK_INTERVAL_MS. It is volatile because worker
     * threads write it through setExceptionState.
     */
    private volatile Long lastLocalStorageCheck = null;
    /**
     * This is the remote counterpart of lastLocalStorageCheck. setExceptionState sets it, and
     * checkRemoteStorage reads it and clears it.
     */
    private volatile Long lastRemoteStorageCheck = null;
    /**
     * This is the state from the last finalizeSyncState. execute switches it to SYNCING on the
     * calling thread once it submits a worker.
     */
    private SyncState syncState = SyncState.SYNCED;
    /**
     * Worker threads set this error state for the current cycle. getSyncState prefers it over
     * syncState, and finalizeSyncState clears it.
     */
    private volatile SyncState transientSyncState = null;
    /**
     * setExceptionState sets this when an error message starts with "ThrottlingException". execute
     * checks it before handling each row.
     */
    private boolean isThrottled = false;
    /**
     * This holds at most one open wrapper per mode. getConnection reads it without a lock, and
     * connectToDb fills it under the object lock.
     */
    private final EnumMap<ConnectionMode, ConnectionWrapper<?>> connections = new EnumMap<>(ConnectionMode.class);
    private final SyncEngineCallback callback;

    /**
     * A factory reads the row at the cursor's current position, while execute advances the cursor.
     * It returns null when the row's item type does not match the pass, or when it handles the row
     * some other way.
     */
    private interface WorkerFactory {
        public SyncWorker getWorker(ResultSet result, ItemType type)
                throws SyncTransientException, SQLException;
    }

    public SQLiteController(File dbLoc, Authorization auth, File syncRoot, SyncEngineCallback callback) {
        this.dbLoc = dbLoc;
        this.auth = auth;
        this.callback = callback;
        // This assert only runs when assertions are enabled. getPartition depends on an absolute
        // path to reach a filesystem root.
        assert syncRoot.isAbsolute();
        this.rootFolder = syncRoot;
        this.rootFolderPartition = getPartition(syncRoot);
        try {
            // This item is a snapshot of the root taken at startup. checkRoot uses it to detect
            // that the root was replaced, and getRootInodeId reads its inode. Failing to stat the
            // root is fatal.
            this.rootLocalItem = new LocalDBItem(rootFolder, rootFolder, null);
        } catch (SyncTransientException e) {
            throw new SyncFatalException("Unable to stat sync root: " + rootFolder, e);
        }
        // Existence is read before the INIT connection opens. A missing file gets create(), and an
        // existing one gets the integrity check instead.
        boolean dbExists = dbLoc.exists();
        // The default is "ok", so a freshly created database never reaches handleIntegrityFailure.
        String integrity = "ok";
        InitConnection init = getConnection(ConnectionMode.INIT);
        try {
            if (!dbExists) {
                init.create();
            } else {
                integrity = init.runPragma("integrity_check");
            }
        } catch (SQLException e) {
            throw new SyncFatalException("db initialization error", e);
        } finally {
            // INIT is closed, and removed from the cache, on both success and failure.
            close(ConnectionMode.INIT);
        }
        if (!"ok".equals(integrity)) {
            // handleIntegrityFailure always throws, so construction never completes on a corrupt
            // database. The next construction finds no file and creates a new one.
            handleIntegrityFailure(integrity);
        }
    }

    /** Get the partition of the drive that actually stores syncRoot */
    private File getPartition(File syncRoot) {
        assert syncRoot.isAbsolute();
        File partition = syncRoot;
        List<File> roots = Arrays.asList(File.listRoots());
        while (!roots.contains(partition)) {
            assert partition.getParentFile() != null;
            partition = partition.getParentFile(); 
        }
        return partition;
    }

    private void handleIntegrityFailure(String integrity) {
        logger.error("Database integrity check failed: {}", integrity);
        logger.error("Flushing database at {}", dbLoc);
        // A failed delete is only logged, and the fatal exception is thrown either way.
        if (!dbLoc.delete()) {
            logger.error("Unable to delete db file");
        }
        throw new SyncFatalException("Reset db");
    }

    public CloudDriveClient getClient() {
        return auth.getCloudDriveClient();
    }

    public CloudDriveSyncClient getSyncClient() {
        return auth.getCloudDriveSyncClient();
    }

    /** Check if a local file should be filtered from syncing */
    public boolean filterLocalItem(File file) throws SyncTransientException {
        // The root itself is always filtered. The filter is also told whether the file sits
        // directly under the root.
        return rootFolder.equals(file)
                || S3BasedConfig.getFilter().filter(file.getName(), rootFolder.equals(file.getParentFile()));
    }

    /** Check if a remote item should be filtered from syncing */
    public boolean filterRemoteItem(ADriveSyncableItem item) throws SyncTransientException {
        // This is the remote counterpart of filterLocalItem. It compares sync ids with the root
        // object id instead of files with the root folder.
        return isRemoteRoot(item.getSyncId())
                || S3BasedConfig.getFilter().filter(item.getName(), isRemoteRoot(item.getParentSyncId()));
    }

    public boolean isRemoteRoot(String objectId) {
        // equals is called on the root id, so a null objectId gives false instead of an exception,
        // as long as the root id is non-null.
        return getRootObjectId().equals(objectId);
    }

    /**
     * Throw a fatal error if the root of the sync folder is moved during sync, because it's not clear what the
     * expected behavior should be (e.g. should delete all or move all)
     */
    private void checkRoot() throws SyncTransientException {
        // A null result from the saved root item means the root folder was moved or replaced.
        if (rootLocalItem.tryGetCurrentFile(rootFolder, false) == null) {
            throw new SyncFatalException("Sync folder has been moved or replaced: " + rootFolder);
        }
    }

    /** Generate local to remote delete worker */
    public void generateLocalToRemoteDeleteWorker() throws SyncTransientException, InterruptedException {
        // Only the SYNCED columns are read here, and the type comes from the synced remote record,
        // because the local side has been deleted.
        WorkerFactory deleteRemotes = new WorkerFactory() {
            @Override
            public SyncWorker getWorker(ResultSet result, ItemType type)
                    throws SyncTransientException, SQLException {
                QueryResult qr = new QueryResult(result, EnumSet.of(QueryResult.QR.SYNCED));
                return qr.getSyncedRemote().type == type
                        ? new DeleteRemoteWorker(qr.getSyncedRemote(), qr.getSyncedLocal(), SQLiteController.this)
                        : null;
            }}; 
        // Files are deleted first, with up to MAX_WORKER_THREADS running at once. execute waits
        // for its workers before returning, so the single-threaded folder pass starts only after
        // every file delete ends or times out.
        int numWorkers = S3BasedConfig.getConfigNumber(S3BasedConfig.KEYS.MAX_WORKER_THREADS);
        execute(DiffConnection.Query.LOCAL_DELETE, ItemType.FILE, numWorkers, deleteRemotes);
        // Folders are deleted by a single thread
        execute(DiffConnection.Query.LOCAL_DELETE, ItemType.FOLDER, 1, deleteRemotes);
    }

    /** Generate remote to local delete worker */
    public void generateRemoteToLocalDeleteWorker() throws SyncTransientException, InterruptedException {
        // This mirrors deleteRemotes, but takes the type from the synced local record, because the
        // remote side has been deleted.
        WorkerFactory  deleteLocals = new WorkerFactory() {
            @Override
            public SyncWorker getWorker(ResultSet result, ItemType type)
                    throws SyncTransientException, SQLException {
                QueryResult qr = new QueryResult(result, EnumSet.of(QueryResult.QR.SYNCED));
                return qr.getSyncedLocal().type == type
                        ? new DeleteLocalWorker(qr.getSyncedLocal(), qr.getSyncedRemote(), SQLiteController.this)
                        : null;
            }
        };
        int numWorkers = S3BasedConfig.getConfigNumber(S3BasedConfig.KEYS.MAX_WORKER_THREADS);
        execute(DiffConnection.Query.REMOTE_DELETE, ItemType.FILE, numWorkers, deleteLocals);
        execute(DiffConnection.Query.REMOTE_DELETE, ItemType.FOLDER, 1, deleteLocals);
    }

    /** Generate local to remote transfer worker */
    public void generateLocalToRemoteTransferWorker() 
            throws SyncTransientException, InterruptedException {
        // A known cloud-storage shortage aborts the whole upload direction before any query runs.
        checkRemoteStorage();
        WorkerFactory localToRemotes = new WorkerFactory() {
            @Override
            public SyncWorker getWorker(ResultSet result, ItemType type)
                    throws SyncTransientException, SQLException {
                // The SYNCED and LOCAL_SCAN columns are both read here. The type comes from the
                // scanned local item, because it may have no remote record yet.
                QueryResult qr = new QueryResult(result, EnumSet.of(QueryResult.QR.SYNCED, QueryResult.QR.LOCAL_SCAN));
                return qr.getScannedLocal().type == type
                        ? new UploadWorker(
                                qr.getScannedLocal(), qr.getSyncedLocal(), qr.getSyncedRemote(),
                                SQLiteController.this)
                        : null;
            }
        };
        int numWorkers = S3BasedConfig.getConfigNumber(S3BasedConfig.KEYS.MAX_WORKER_THREADS);
        int numLoadWorkers = S3BasedConfig.getConfigNumber(S3BasedConfig.KEYS.MAX_UPLOAD_DOWNLOAD_THREADS);
        // The folder pass finishes before the file pass starts. File transfers are capped by
        // MAX_UPLOAD_DOWNLOAD_THREADS instead of MAX_WORKER_THREADS.
        execute(DiffConnection.Query.LOCAL_TO_REMOTE, ItemType.FOLDER, numWorkers, localToRemotes);
        execute(DiffConnection.Query.LOCAL_TO_REMOTE, ItemType.FILE, numLoadWorkers, localToRemotes);
    }

    /** Throws SyncTransientException if out of space */
    private void checkRemoteStorage() throws InterruptedException, SyncTransientException {
        // With no recorded shortage, the check makes no network call.
        if (lastRemoteStorageCheck == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Inside the interval this fails without asking the server. For example, with an interval
        // of 600000 ms, a failure at t=1000000 and a call at t=1300000, the gap of 300000 is below
        // the interval, so it throws.
        if (now - lastRemoteStorageCheck < S3BasedConfig.getConfigNumber(
                S3BasedConfig.KEYS.STORAGE_CHECK_INTERVAL_MS)) {
            throw new SyncTransientException(
                    new StorageLimitException("Out of cloud storage, last checked at " + lastRemoteStorageCheck));
        }
        try {
            // Once the interval has passed, the server is queried. Positive free space clears the
            // timestamp, and zero or less throws StorageLimitException.
            CustomerInformation info = getClient().getUserStorage("", null);
            if (info.getFreeSpace() <= 0) {
                String msg = String.format(
                        "Cloud storage used: %d, storage quota: %d", info.getUsedSpace(), info.getTotalSpace());
                throw new SyncTransientException(new StorageLimitException(msg));
            } else {
                logger.debug("Now have sufficient cloud storage: {}", info.getFreeSpace());
                lastRemoteStorageCheck = null;
            }
        } catch (CloudDriveException e) {
            // Client errors are wrapped as transient, so they abort this pass without being
            // treated as fatal.
            throw new SyncTransientException(e);
        }
    }

    /** Generate remote to local transfer worker */
    public void generateRemoteToLocalTransferWorker() throws SyncTransientException, InterruptedException {
        checkLocalStorage();
        // getWorker runs on the thread that iterates the results inside execute, so a plain list
        // is enough here.
        final List<DownloadWorker> folderMoveWorkers = new ArrayList<>();
        WorkerFactory remoteToLocals = new WorkerFactory() {
            @Override
            public SyncWorker getWorker(ResultSet result, ItemType type)
                    throws SyncTransientException, SQLException {
                QueryResult qr = new QueryResult(result, EnumSet.of(QueryResult.QR.SYNCED, QueryResult.QR.REMOTE_SCAN));
                // The type comes from the scanned remote item, which is the side being brought
                // down to local.
                if (qr.getScannedRemote().type != type) {
                    return null;
                }
                DownloadWorker worker = new DownloadWorker(
                        qr.getSyncedLocal(), qr.getSyncedRemote(), qr.getScannedRemote(),
                        SQLiteController.this);
                // A folder move is held back. Returning null means execute does not take a permit,
                // fire an event or submit the worker.
                if (worker.isFolder() && worker.isMove()) {
                    folderMoveWorkers.add(worker);
                    return null;
                } else {
                    return worker;
                }
            }
        };
        int numWorkers = S3BasedConfig.getConfigNumber(S3BasedConfig.KEYS.MAX_WORKER_THREADS);
        int numLoadWorkers = S3BasedConfig.getConfigNumber(S3BasedConfig.KEYS.MAX_UPLOAD_DOWNLOAD_THREADS);
        execute(DiffConnection.Query.REMOTE_TO_LOCAL, ItemType.FOLDER, numWorkers, remoteToLocals);
        execute(DiffConnection.Query.REMOTE_TO_LOCAL, ItemType.FILE, numLoadWorkers, remoteToLocals);
        // Run folder move operations last
        for (DownloadWorker worker : folderMoveWorkers) {
            wrap(worker, null).run();
        }
    }

    /** Throws LocalOutOfDiskSpaceException if out of space */
    private void checkLocalStorage() {
        // Unlike the remote check, this one measures free space locally and records the timestamp
        // itself when space is short.
        if (lastLocalStorageCheck == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastLocalStorageCheck < S3BasedConfig.getConfigNumber(
                S3BasedConfig.KEYS.STORAGE_CHECK_INTERVAL_MS)) {
            throw new LocalOutOfDiskSpaceException("Out of local storage, last checked at " + lastLocalStorageCheck);
        }
        // Usable space must be strictly greater than MIN_LOCAL_FS_B. With a minimum of 100 MB and
        // exactly 100 MB usable, it records now and throws.
        long usableSpace = getUsableSpace();
        long minimumSpace = S3BasedConfig.getConfigLong(S3BasedConfig.KEYS.MIN_LOCAL_FS_B);
        if (usableSpace > minimumSpace) {
            logger.debug("Now have sufficient space: {}", usableSpace);
            lastLocalStorageCheck = null;
        } else {
            lastLocalStorageCheck = now;
            throw new LocalOutOfDiskSpaceException(usableSpace, minimumSpace);
        }        
    }

    /** Fires the sync action event for a delete or transfer query result */
    private void fireSyncActionEvent(DiffConnection.Query query, ResultSet result, ItemType type) throws SQLException {
        // Remote deletes and downloads are reported by remote_id, while local deletes and uploads
        // are reported by local_path. Each event counts one item and carries the syncState that
        // execute has just set to SYNCING.
        SyncEngineCallback.SyncEngineEventType eventType = null;
        String triggerItem = null;
        SyncEngineCallback.SyncTransferDirection direction = SyncEngineCallback.SyncTransferDirection.NOTAPPLY;
        switch(query) {
            case LOCAL_DELETE:
                eventType = SyncEngineCallback.SyncEngineEventType.DELETE_REMOTE; 
                triggerItem = result.getString("remote_id");
                break;
            case REMOTE_DELETE:
                eventType = SyncEngineCallback.SyncEngineEventType.DELETE_LOCAL;
                triggerItem = result.getString("local_path");
                break;
            case LOCAL_TO_REMOTE:
                eventType = SyncEngineCallback.SyncEngineEventType.TRANSFER_REMOTE; 
                triggerItem = result.getString("local_path");
                direction = SyncEngineCallback.SyncTransferDirection.UPLOAD;
                break;
            case REMOTE_TO_LOCAL:
                eventType = SyncEngineCallback.SyncEngineEventType.TRANSFER_LOCAL;
                triggerItem = result.getString("remote_id");
                direction = SyncEngineCallback.SyncTransferDirection.DOWNLOAD;
                break;
            // Only the four queries above are handled here, and any other Query constant is fatal.
            default:
                assert false;
                throw new SyncFatalException("Query type not expected");
        }
        SyncEngineCallback.SyncEngineEvent event = new SyncEngineCallback.SyncEngineEvent(syncState, 1, null,
                triggerItem, direction);
        callback.onEvent(eventType, event);
    }

    private void execute(
            final DiffConnection.Query query, final ItemType type, int maxThreads, WorkerFactory workerFactory)
            throws SyncTransientException, InterruptedException {
        // The root is checked again before every pass, so a move of the root during a cycle stops
        // the next pass.
        checkRoot();
        // The cached pool can grow without limit, so the semaphore is what caps the outstanding
        // workers. Permits are taken on this thread and released in wrap. With maxThreads 1, each
        // acquire waits until the previous worker finishes, so workers run in result order.
        final Semaphore capThreads = new Semaphore(maxThreads);
        ThreadFactory threads = new NamedThreadFactory(query.name());
        ExecutorService executor = Executors.newCachedThreadPool(threads);
        // The DIFF connection stays cached and is not closed here.
        DiffConnection diff = getConnection(ConnectionMode.DIFF);
        try {
            ResultSet result = diff.getResults(query);
            try {
                while (result.next()) {
                    // A break stops new submissions only. Workers already submitted still run and
                    // are awaited below.
                    if (isThrottled()) {
                        logger.warn("Throttled by server.  Ending sync cycle early.");
                        break;
                    }
                    SyncWorker worker = workerFactory.getWorker(result, type);
                    if (worker != null) {
                        // The permit is taken before the event and the submit, so this thread
                        // blocks here while maxThreads workers are running. An interrupt here
                        // reaches the InterruptedException handler below.
                        capThreads.acquire(); // limit outstanding workers
                        syncState = SyncState.SYNCING;
                        fireSyncActionEvent(query, result, type);
                        executor.submit(wrap(worker, capThreads));
                    }
                }
            } finally {
                // The result set is closed before waiting, even when the loop throws.
                result.close();
            }
            executor.shutdown();
            int timeout = S3BasedConfig.getConfigNumber(S3BasedConfig.KEYS.WORKER_TIMEOUT_S);
            // WORKER_TIMEOUT_S bounds the whole pass, not each worker. On timeout the running
            // workers are interrupted and the pass fails with UploadDownloadTimeoutException.
            if (!executor.awaitTermination(timeout, TimeUnit.SECONDS)) {
                String reason = "Sync workers timed out after " + timeout + "s";
                hardShutdown(executor, reason);
                throw new UploadDownloadTimeoutException(reason);
            }
        } catch (SQLException e) {
            // Only the query name is logged, and the SQL error travels as the cause of the
            // transient exception.
            logger.error("{}", query.name());
            throw new SyncTransientException(e);
        } catch (InterruptedException e) {
            // An interrupt while acquiring or waiting cancels the running workers before it is
            // rethrown.
            hardShutdown(executor, "Sync workers interrupted");
            throw e;
        }
        logger.debug("Finished {} for {}s, sync state {}", query.name(), type, getSyncState());
    }

    public void hardShutdown(ExecutorService executor, String reason) throws InterruptedException {
        logger.warn(reason);
        // shutdownNow interrupts the running workers, and the method returns once they end or
        // SHUTDOWN_TIMEOUT_S passes, whichever is first.
        executor.shutdownNow();
        executor.awaitTermination(S3BasedConfig.getConfigNumber(
                S3BasedConfig.KEYS.SHUTDOWN_TIMEOUT_S), TimeUnit.SECONDS);
    }

    public Runnable wrap(final SyncWorker worker, final Semaphore capThreads) {
        return new Runnable() {
            @Override
            public void run() {
                // Every Throwable is caught, so a worker failure never escapes into the executor.
                // It is reported through setExceptionState instead.
                try {
                    worker.call();
                } catch (Throwable e) {
                    setExceptionState(e, worker.getTriggerItemPath(), worker.getDirection());
                } finally {
                    // The permit is released on success and on failure. Inline runs pass null
                    // because they hold no permit.
                    if (capThreads != null) {
                        capThreads.release();
                    }
                }
            }
        };
    }

    /**
     * Sets a transient sync state corresponding to the uncaught exception thrown, and fires callback.
     * @param e the exception thrown by a worker
     * @param itemPath path of the item being synced
     * @param direction SyncTransferDirection
     */
    public void setExceptionState(Throwable e, String itemPath, SyncEngineCallback.SyncTransferDirection direction) {
        // The loop unwraps SyncTransientException chains down to the first cause of another type.
        // For example, SyncTransientException(StorageLimitException) becomes StorageLimitException
        // and then maps to CLOUD_OUT_OF_STORAGE.
        while (e.getCause() != null && e instanceof SyncTransientException) {
            e = e.getCause();
        }
        logger.error("Sync failed", e);
        // Interrupts, such as those from hardShutdown, are turned into a timeout exception for the
        // item. The chain below then classifies the replacement.
        if (e instanceof InterruptedException) {
            e = new UploadDownloadTimeoutException(itemPath);
            transientSyncState = SyncState.SYNCING_WITH_TRANSIENT_ERROR;
        }
        // The first matching type wins, and every branch except the filtered one sets
        // transientSyncState.
        if (e instanceof AccessDeniedException) {
            transientSyncState = SyncState.ACCESS_DENIED_EXCEPTION;
        } else if (e instanceof StorageLimitException) {
            transientSyncState = SyncState.CLOUD_OUT_OF_STORAGE;
            // This timestamp makes checkRemoteStorage fail fast for the next interval.
            lastRemoteStorageCheck = System.currentTimeMillis();
        } else if (e instanceof LocalOutOfDiskSpaceException)  {
            transientSyncState = SyncState.LOCAL_DISK_OUT_OF_STORAGE;
            lastLocalStorageCheck = System.currentTimeMillis();
        } else if (e instanceof FileTooBigException) {
            transientSyncState = SyncState.SYNCING_WITH_TRANSIENT_ERROR;
        } else if (e instanceof FileFilter.FileFilteredException) {
            // Filtered items set no state and fire no event, although they were already logged as
            // errors above.
            return;
        } else {
            // The flag stops execute's row loop on its next iteration.
            if (e.getMessage() != null && e.getMessage().startsWith("ThrottlingException")) {
                setThrottled(true);
            }
            transientSyncState = SyncState.SYNCING_WITH_TRANSIENT_ERROR;                
        }
        // The event carries the persistent syncState, not the transient one just set.
        SyncEngineCallback.SyncEngineEvent transientEvent = new SyncEngineCallback.SyncEngineEvent(syncState, 1, e,
                itemPath, direction);
        callback.onEvent(SyncEngineCallback.SyncEngineEventType.TRANSIENT_ERROR, transientEvent);
    }

    /**  Replaces platform-specific separator chars with '/' */
    public String localPathToCloudPath(String localPath) {
        // For example, on Windows "a\b\c.txt" becomes "a/b/c.txt", while on Unix the path is
        // unchanged.
        return localPath.replace(File.separatorChar, '/');
    }
    
    public File getDbLoc() {
        return dbLoc;
    }

    public File getRootFolder() {
        return rootFolder;
    }

    public long getUsableSpace() {
        // This reads free space from the partition found by getPartition, not from the root folder
        // itself.
        return rootFolderPartition.getUsableSpace();
    }

    public long getRootInodeId() {
        return rootLocalItem.inodeId;
    }

    public String getRootObjectId() {
        return auth.getRootObjectId();
    }

    public SyncState getSyncState() {
        return transientSyncState != null ? transientSyncState : syncState;
    }

    @SuppressWarnings("unchecked")
    public <T extends ConnectionWrapper<?>> T getConnection(ConnectionMode c) {
        // The cached lookup is lock-free. On a miss, connectToDb checks again under the lock. The
        // cast is unchecked, so the caller's type must match the mode, such as DIFF with
        // DiffConnection, or the caller's assignment throws ClassCastException.
        ConnectionWrapper<?> cw = connections.get(c);
        if (cw == null) {
            cw = connectToDb(c);
        }
        return (T) cw;
    }

    public SyncEngineCallback getCallback() {
        return callback;
    }

    public boolean isThrottled() {
        return isThrottled;
    }

    public void setThrottled(boolean isThrottled) {
        this.isThrottled = isThrottled;
    }

    private synchronized ConnectionWrapper<?> connectToDb(ConnectionMode c) {
        // This repeat lookup under the lock stops two threads from each creating a wrapper for the
        // same mode.
        ConnectionWrapper<?> cw = connections.get(c);
        if (cw != null) {
            return cw;
        }
        switch (c) {
        case DIFF:
            cw = new DiffConnection(dbLoc);
            break;
        case INIT:
            cw = new InitConnection(dbLoc);
            break;
        case SCAN:
            cw = new ScanConnection(dbLoc);
            break;
        case WORKER:
            cw = new WorkerConnection(dbLoc);
            break;
        default:
            // This branch is unreachable for the four current modes.
            throw new SyncFatalException("Unexpected connection type");
        }
        connections.put(c, cw);
        return cw;
    }

    /**
     * Closes the connection of the given mode, if open
     * @param c ConnectionMode invoking close
     */
    public void close(ConnectionMode c) {
        ConnectionWrapper<?> cw = connections.get(c);
        if (cw != null) {
            logger.debug("Closing connection: {}", c);
            cw.close();
            // The entry is removed after closing, so the next getConnection opens a fresh wrapper.
            connections.remove(c);
        }
    }

    public void closeConnections() {
        // Modes that were never opened are skipped by close.
        for (ConnectionMode c : ConnectionMode.values()) {
            close(c);
        }
    }

    public void finalizeSyncState() {
        if (transientSyncState != null) {
            // Access denied becomes fatal. The throw comes before the clear below, so the
            // transient state stays set.
            if (transientSyncState == SyncState.ACCESS_DENIED_EXCEPTION) {
                throw new SyncFatalException(SyncState.ACCESS_DENIED_EXCEPTION.name());
            }
            // An error cycle promotes its state and fires no event here, because the error was
            // already reported as TRANSIENT_ERROR.
            syncState = transientSyncState;
            transientSyncState = null;
        } else {
            // Only a cycle with no transient error reports SYNC_SUCCESS, with a count of 0.
            syncState = SyncState.SYNCED;
            SyncEngineCallback.SyncEngineEvent syncedEvent = new SyncEngineCallback.SyncEngineEvent(SyncState.SYNCED,
                    0, null, null, SyncEngineCallback.SyncTransferDirection.NOTAPPLY);
            callback.onEvent(SyncEngineCallback.SyncEngineEventType.SYNC_SUCCESS, syncedEvent);
        }
    }   
}
