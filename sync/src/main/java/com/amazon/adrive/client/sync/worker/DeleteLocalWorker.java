package com.amazon.adrive.client.sync.worker;

import com.amazon.adrive.client.sync.SyncEngineCallback;
import com.amazon.adrive.client.sync.exception.SyncTransientException;
import com.amazon.adrive.client.sync.impl.LocalDBItem;
import com.amazon.adrive.client.sync.impl.RemoteDBItem;
import com.amazon.adrive.client.sync.impl.SQLiteController;
import com.amazon.adrive.client.sync.sql.WorkerConnection;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.ObjectStatus;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.MetadataNotFoundException;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DeleteLocalWorker removes local files, and is the counterpart to the
 * DeleteRemoteWorker
 */
public class DeleteLocalWorker extends SyncWorker {
    private static final Logger logger = LoggerFactory.getLogger(DeleteLocalWorker.class);
    private final LocalDBItem local;
    private final RemoteDBItem remote;
    private final SQLiteController db;

    public DeleteLocalWorker(final LocalDBItem syncedLocal, final RemoteDBItem remote, final SQLiteController db) {
        this.db = db;
        this.local = syncedLocal;
        this.remote = remote;
    }

    @Override
    public Void call() throws SyncTransientException, InterruptedException {
        logger.debug("Deleting {}", local.path);
        // tryGetCurrentFile returns null when the synced item has moved or changed. The deletion
        // is skipped, but the synced record is still removed below.
        File file = local.tryGetCurrentFile(db.getRootFolder(), true);
        if (file == null) {
            logger.warn("Conflict, {} has moved or changed. Overriding deletion", local.path);
        } else if (!file.delete() && !tryDeletingZombies(file)) {
            // Reached only when File.delete failed and zombie cleanup did not empty the folder.
            // With no remote, or a remote still gone, the failure is thrown as transient so it is
            // retried. If the cloud item is available again, the local copy is kept.
            if (remote == null || isRemotelyDeleted(remote.objectId)) {
                logger.warn("Failed to delete {}", file);
                throw new SyncTransientException(file.toString());
            } else {
                logger.warn("{} no longer deleted on the server. Overriding deletion", local.path);
            }
        }
        // Every path that does not throw drops the synced record, whether or not the file was
        // removed.
        WorkerConnection conn = db.getConnection(SQLiteController.ConnectionMode.WORKER);
        conn.syncedDelete(local);
        return null;
    }

    /**
     * Try deleting the local item as if it were a non-empty folder
     *
     * Filtered children are deleted directly. A child that is already deleted
     * on the cloud is handed to a new DeleteLocalWorker.
     *
     * If a child file still has a cloud item, then we assume the cloud is
     * truth and keep the folder.
     *
     * @param folder The non-empty folder
     * @return true if the folder was successfully deleted
     * @throws SyncTransientException
     * @throws InterruptedException
     */
    private boolean tryDeletingZombies(File folder) throws SyncTransientException, InterruptedException {
        // A plain file gets here only after File.delete failed, so there is nothing more to try.
        if (!folder.isDirectory()) {
            return false;
        }
        for (File child : folder.listFiles()) {
            // filtered zombie children can be safely deleted
            // other children are deleted only if they are gone from the
            // cloud, otherwise all ancestors are preserved
            if (db.filterLocalItem(child)) {
                logger.debug("Deleting filtered local file: {}", child);
                if (!FileUtils.deleteQuietly(child)) {
                    logger.warn("Unable to delete {}", child);
                }
            } else {
                // The child is looked up by inode with no remote. A child that was never synced
                // counts as not deleted, so it keeps the folder.
                LocalDBItem childLocal = new LocalDBItem(db.getRootFolder(), child, null);
                if (isRemotelyDeleted(childLocal)) {
                    logger.debug("Creating new delete worker to handle {}", child);
                    // With a null remote, a failure to delete this child throws instead of being
                    // overridden.
                    DeleteLocalWorker childWorker = new DeleteLocalWorker(childLocal, null, db);
                    childWorker.call();
                    continue;
                }
                logger.warn("{} still has local child {}", folder, child.getName());
                return false;
            }
        }
        // Returns false if anything is still in the folder.
        return folder.delete();
    }

    /**
     * Determines whether a local item's synced cloud counterpart is deleted
     * from the cloud. Items without a synced counterpart count as not deleted.
     *
     * @param fileLocal the local item
     * @return true if the synced cloud item is deleted
     * @throws SyncTransientException
     * @throws InterruptedException
     */
    private boolean isRemotelyDeleted(final LocalDBItem fileLocal) throws SyncTransientException, InterruptedException {
        WorkerConnection conn = db.getConnection(SQLiteController.ConnectionMode.WORKER);
        RemoteDBItem fileRemote = conn.lookupSyncedRemote(fileLocal.inodeId);
        // This false result makes tryDeletingZombies keep the folder.
        if (fileRemote == null) {
            // if we haven't seen it, it doesn't exist
            return false;
        }
        logger.debug("Checking remote deletion of {}, id {}", fileRemote.name, fileRemote.objectId);
        return isRemotelyDeleted(fileRemote.objectId);
    }

    /**
     * Checks whether an item is deleted or unavailable on the cloud
     *
     * @param objectId the cloud object id
     * @return true if the item is missing or not available
     * @throws SyncTransientException
     * @throws InterruptedException
     */
    public boolean isRemotelyDeleted(final String objectId) throws InterruptedException, SyncTransientException {
        try {
            // A missing object counts as deleted. Any other cloud failure is thrown as transient
            // rather than treated as present.
            final ObjectInfo info = db.getClient().getInfoById(
                    "", objectId, Collections.singleton("adrive"), new SimpleMonitor());
            // Any status other than AVAILABLE counts as deleted.
            return info.getObjectStatus() != ObjectStatus.AVAILABLE;
        } catch (MetadataNotFoundException e) {
            return true;
        } catch (CloudDriveException e) {
            throw new SyncTransientException(e);
        }
    }

    @Override
    public String getTriggerItemPath() {
        return db.localPathToCloudPath(local.path);
    }

    @Override
    public SyncEngineCallback.SyncTransferDirection getDirection() {
        return SyncEngineCallback.SyncTransferDirection.NOTAPPLY;
    }
}
