package com.amazon.adrive.client.sync.worker;

import com.amazon.adrive.client.sync.SyncEngineCallback;
import com.amazon.adrive.client.sync.exception.SyncTransientException;
import com.amazon.adrive.client.sync.impl.ItemType;
import com.amazon.adrive.client.sync.impl.LocalDBItem;
import com.amazon.adrive.client.sync.impl.RemoteDBItem;
import com.amazon.adrive.client.sync.impl.SQLiteController;
import com.amazon.adrive.client.sync.sql.WorkerConnection;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.sync.ADriveSyncableItem;
import com.amazon.clouddrive.device.sync.SyncException;
import com.amazon.clouddrive.device.sync.SyncItemModifiedException;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DeleteRemoteWorker removes remote items from the Amazon Drive cloud, and
 * is the counterpart to the DeleteLocalWorker
 */
public class DeleteRemoteWorker extends SyncWorker {
    private static final Logger logger = LoggerFactory.getLogger(DeleteRemoteWorker.class);
    private final SQLiteController db;
    private final RemoteDBItem remote;
    private final LocalDBItem syncedLocal;

    public DeleteRemoteWorker(final RemoteDBItem remote, final LocalDBItem local, final SQLiteController sqliteDb) {
        this.remote = remote;
        this.syncedLocal = local;
        this.db = sqliteDb;
    }

    @Override
    public Void call() throws SyncTransientException, InterruptedException, CloudDriveException {
        WorkerConnection conn = db.getConnection(SQLiteController.ConnectionMode.WORKER);
        // This check runs before the tombstone is sent. A new file at the same path is then
        // uploaded over the remote item instead of being deleted with it.
        if (locallyReplaced(conn)) {
            // The local replacement was uploaded instead of deleting the
            // remote object.
            return null;
        }
        String objectId = remote.objectId;
        logger.debug("Deleting remote object {}: {}", objectId, remote.name);
        // Both items come from the same record. before is the last synced state; after is that
        // state tombstoned. SyncItemModifiedException signals that the cloud item changed since
        // before.
        ADriveSyncableItem before = remote.toSyncableItem();
        ADriveSyncableItem after = remote.toSyncableItem();
        after.setTombstone(true);
        try {
            db.getSyncClient().applyChange("", before, after);
        } catch (SyncItemModifiedException e) {
            // conflict resolution
            logger.info("Item has been modified since last synced {} / {}", remote.objectId, remote.name);
            // The deletion is dropped, but the synced record is still removed below, so the pair
            // is no longer tracked.
            logger.info("detected conflict: overriding deletion of {}", objectId);
        } catch (SyncException e) {
            // A non-empty folder is recognised only by this message suffix. Any other
            // SyncException, or a folder whose children remain, is rethrown. Exceptions from the
            // retry propagate.
            if (!(remote.type == ItemType.FOLDER && e.getMessage().endsWith(" is not an empty folder")
                    && tryDeletingZombies())) {
                // not a folder, not a non-empty folder failure, or the children could not be removed
                throw e;
            }
            // retry the deletion now that the zombie children are gone
            db.getSyncClient().applyChange("", before, after);
        }
        // Reached after a tombstone succeeds, after a retry succeeds, or after a conflict is
        // overridden.
        conn.syncedDelete(syncedLocal);
        return null;
    }

    private boolean tryDeletingZombies() throws SyncTransientException, InterruptedException {
        try {
            // An empty listing returns true, so the deletion is retried.
            List<ObjectInfo> children = db.getClient().listById("", remote.objectId, null, null, 5L,
                    Collections.<String>emptySet(), true, null, null);
            for (ObjectInfo info : children) {
                ADriveSyncableItem child = new ADriveSyncableItem(info);
                // Filtered children are tombstoned one at a time. The first child that is not
                // filtered stops the scan and keeps the folder. Children tombstoned before it stay
                // deleted.
                if (db.filterRemoteItem(child)) {
                    logger.info("Deleting zombie child {}: {}", child.getSyncId(), child.getName());
                    ADriveSyncableItem deletedChild = new ADriveSyncableItem(info);
                    deletedChild.setTombstone(true);
                    db.getSyncClient().applyChange("", child, deletedChild);
                    continue;
                }
                return false;
            }
        } catch (CloudDriveException e) {
            // Cloud failures are thrown as transient so the whole deletion is retried.
            throw new SyncTransientException(e);
        }
        return true;
    }

    /**
     * Determine whether the synced local file has been replaced by a new,
     * unsynced file at the same path and handle it by uploading the
     * replacement as an update. Otherwise, the remote deletion should proceed.
     *
     * @param conn a worker dbconnection
     * @return true if we should short-circuit, because the replacement was uploaded.
     * @throws SyncTransientException
     * @throws InterruptedException
     */
    private boolean locallyReplaced(WorkerConnection conn) throws SyncTransientException, InterruptedException {
        // Only files are checked. A folder at the old path never short-circuits the deletion.
        if (syncedLocal.type == ItemType.FILE) {
            File localFile = new File(db.getRootFolder(), syncedLocal.path);
            if (localFile.isFile()) {
                LocalDBItem newLocal = new LocalDBItem(db.getRootFolder(), localFile, null);
                // An inode with no synced remote is a new file replacing the synced one. Passing
                // the old local and remote items makes the upload an update of the existing cloud
                // item.
                if (conn.lookupSyncedRemote(newLocal.inodeId) == null) {
                    logger.debug("{} was locally replaced. Treating as an update", localFile);
                    UploadWorker uploader = new UploadWorker(newLocal, syncedLocal, remote, db);
                    uploader.call();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getTriggerItemPath() {
        return db.localPathToCloudPath(syncedLocal.path);
    }

    @Override
    public SyncEngineCallback.SyncTransferDirection getDirection() {
        return SyncEngineCallback.SyncTransferDirection.NOTAPPLY;
    }
}
