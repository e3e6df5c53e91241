/*
 * Pushes one local file or folder to cloud drive and records the synced local/remote pair. call()
 * first resolves the remote parent id, creating missing parent folders with nested workers on the
 * same thread. It then either creates a new remote object or applies a rename or move to the
 * synced one. For files it uploads content only when size and MD5 differ, via an upload URL, an S3
 * transfer watched by FileCheckMonitor, and a final applyChange carrying the storage key.
 * CloudDriveException is rethrown as SyncTransientException.
 */
package com.amazon.adrive.client.sync.worker;

import com.amazon.adrive.client.sync.SyncEngineCallback;
import com.amazon.adrive.client.sync.exception.FileTooBigException;
import com.amazon.adrive.client.sync.exception.SyncTransientException;
import com.amazon.adrive.client.sync.impl.FilterStatus;
import com.amazon.adrive.client.sync.impl.ItemType;
import com.amazon.adrive.client.sync.impl.LocalDBItem;
import com.amazon.adrive.client.sync.impl.MD5;
import com.amazon.adrive.client.sync.impl.RemoteDBItem;
import com.amazon.adrive.client.sync.impl.S3BasedConfig;
import com.amazon.adrive.client.sync.impl.SQLiteController;
import com.amazon.adrive.client.sync.sql.WorkerConnection;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.client.FileUtil;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.ObjectStatus;
import com.amazon.clouddrive.device.client.ObjectType;
import com.amazon.clouddrive.device.client.UploadUrlResponse;
import com.amazon.clouddrive.device.client.monitor.OperationMonitor;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.sync.ADriveSyncableItem;
import com.amazon.clouddrive.device.sync.CloudDriveSyncClient;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadWorker extends SyncWorker {
    private final Logger logger = LoggerFactory.getLogger(UploadWorker.class);

    /**
     * Carries the storage key and hex MD5 from uploadToS3 to the applyChange call in upload().
     */
    class UploadResult {
        String storageKey;
        String md5AsHex;
    }

    private final RemoteDBItem syncedRemote;
    private final LocalDBItem syncedLocal;
    private final LocalDBItem newLocal;
    private final SQLiteController db;

    /**
     * Set only at the end of a successful call(); obtainRemoteParent reads it from a nested worker
     * to learn the new folder's id.
     */
    private String syncedRemoteObjectId = null;

    /**
     * syncedLocal and syncedRemote are null for an item with no sync history; obtainRemoteParent
     * passes both as null.
     */
    public UploadWorker(LocalDBItem local, LocalDBItem syncedLocal, RemoteDBItem remote, SQLiteController db) {
        this.newLocal = local;
        this.syncedLocal = syncedLocal;
        this.syncedRemote = remote;
        this.db = db;
    }

    public Void call() throws SyncTransientException, InterruptedException {
        try {
            // The parent is resolved first because both creating and moving need the parent's
            // remote object id.
            final String parentId = obtainRemoteParent(newLocal.parentInodeId);

            RemoteDBItem currentRemote;
            // No synced remote means the item has never been uploaded, so a new remote object is
            // created.
            if (syncedRemote == null) {
                if (newLocal.type == ItemType.FOLDER) {
                    ObjectInfo object = createItem(ObjectType.FOLDER, parentId, newLocal.name);
                    currentRemote = new RemoteDBItem(object);
                } else {
                    File file = newLocal.getCurrentFile(db.getRootFolder(), true);
                    // The size check runs before createItem, so an oversized file throws before
                    // any remote object is created.
                    validateFileSize(file);
                    ObjectInfo object = createItem(ObjectType.FILE, parentId, newLocal.name);
                    // The content is uploaded when the created object is still pending or its
                    // size/MD5 differ from the local file.
                    if (object.getObjectStatus() == ObjectStatus.PENDING
                            || !MD5.contentMatches(file, object.getSize(), object.getMd5())) {
                        final ADriveSyncableItem newItem = upload(new ADriveSyncableItem(object), file);
                        currentRemote = getRemote(newItem);
                    } else {
                        // Upload isn't needed; the remote MD5 is only consulted when the object is not pending
                        logger.debug("File {} exists remotely and content matches, skip upload", file.getAbsolutePath());
                        currentRemote = new RemoteDBItem(object);
                    }
                }
            } else {
                // processMove returns null when there is no sync history or neither name nor
                // parent changed.
                currentRemote = processMove();
                if (currentRemote == null) {
                    // No need to move, the current remote object has no differences in name/parent/etc
                    currentRemote = syncedRemote;
                }
                if (newLocal.type == ItemType.FILE) {
                    File file = newLocal.getCurrentFile(db.getRootFolder(), true);
                    validateFileSize(file);
                    // The comparison uses the post-move remote, since applyChange in processMove
                    // returns the object's current size and MD5.
                    if (!MD5.contentMatches(file, currentRemote.fileSize, currentRemote.md5)) {
                        final ADriveSyncableItem newItem = upload(currentRemote.toSyncableItem(), file);
                        currentRemote = getRemote(newItem);
                    } else {
                        // Upload isn't needed
                        logger.debug("File {} content matches remote file {}, skip upload",
                                file, currentRemote.objectId);
                    }
                }
            }

            WorkerConnection conn = db.getConnection(SQLiteController.ConnectionMode.WORKER);
            // The pair is written before syncedRemoteObjectId is set, so a parent worker only sees
            // an id whose record was stored.
            conn.syncedUpdate(newLocal, currentRemote);
            syncedRemoteObjectId = currentRemote.objectId;
            return null;
        } catch (CloudDriveException e) {
            logger.error("Cloud drive failure handling {}", newLocal.path);
            // Cloud failures are wrapped so callers handle a single transient exception type;
            // InterruptedException passes through unchanged.
            throw new SyncTransientException(e);
        } catch (SyncTransientException e) {
            logger.error("Transient failure handling {}", newLocal.path);
            throw e;
        }
    }

    /**
     * Get the remote synced item for parentInodeId. If none exists, run a new UploadWorker to upload the folder
     * and return its object id. This UploadWorker waits until the new UploadWorker has uploaded the folder.
     *
     * @param parentInodeId The database id of the local item whose synced info we want
     * @return the object id of the synced folder
     */
    private String obtainRemoteParent(long parentInodeId) throws SyncTransientException, InterruptedException {
        // The sync root maps directly to the configured root object id with no lookup.
        if (db.getRootInodeId() == parentInodeId) {
            return db.getRootObjectId();
        }

        final WorkerConnection workConn = db.getConnection(SQLiteController.ConnectionMode.WORKER);
        final RemoteDBItem parentRemote = workConn.lookupSyncedRemote(parentInodeId);
        if (parentRemote != null) {
            final String parentId = parentRemote.objectId;
            final RemoteDBItem scannedRemote = workConn.lookupRemoteScan(parentId);
            // A parent whose scanned remote is missing or SYNCABLE is reused. Otherwise its sync
            // history is deleted and the code falls through to upload the parent again as a new
            // folder.
            if (scannedRemote == null || scannedRemote.filterStatus == FilterStatus.SYNCABLE) {
                return parentId;
            } else {
                logger.debug("Resolving conflict by removing sync history record of parent {} / {}", parentId,
                        scannedRemote.name);

                final LocalDBItem parentLocal = workConn.lookupSyncedLocal(parentId);
                workConn.syncedDelete(parentLocal);
            }
        }

        // Re-creating the parent requires its local scan record; without one the upload cannot
        // continue.
        final LocalDBItem parentLocal = workConn.lookupLocalScan(parentInodeId);
        if (parentLocal == null) {
            throw new SyncTransientException(parentInodeId + " not found in local scan table");
        }
        logger.debug("Spinning new worker for {}: {}", parentLocal.name, parentInodeId);

        // The nested worker has no history, so it creates a new folder; its own call() first
        // resolves its parent, so missing ancestors are created top-down on this thread.
        final UploadWorker worker = new UploadWorker(parentLocal, null, null, db);
        worker.call();

        final String remoteParent = worker.syncedRemoteObjectId;
        assert remoteParent != null;
        return remoteParent;
    }

    private RemoteDBItem getRemote(ADriveSyncableItem newItem) {
        return new RemoteDBItem(newItem, FilterStatus.SYNCABLE);
    }

    private ObjectInfo createItem(ObjectType type, String parentId, String name)
            throws CloudDriveException, InterruptedException, SyncTransientException {
        ObjectInfo object = null;

        CloudDriveClient client = db.getClient();
        // A plain SimpleMonitor is used here, so folder/file creation runs no periodic file check.
        OperationMonitor monitor = new SimpleMonitor();

        object = client.createById("", type, parentId, name, false, ConflictResolution.NONE, monitor);
        logger.debug("Created {}: {}", type.toString(), newLocal.path);

        return object;
    }

    private RemoteDBItem processMove() throws SyncTransientException, CloudDriveException, InterruptedException {
        if (syncedLocal == null) {
            // No previous sync history, so it can't be a move operation
            return null;
        }

        final long parentId = newLocal.parentInodeId;
        final String newParentObjectId;
        // Same parent with the same name means nothing changed; same parent with a new name is a
        // rename that keeps the synced remote parent.
        if (syncedLocal.parentInodeId == parentId) {
            // Not a move
            if (syncedLocal.name.equals(newLocal.name)) {
                // Nothing has changed
                return null;
            } else {
                newParentObjectId = syncedRemote.parentObjectId;
            }
        } else if (parentId == db.getRootInodeId()) {
            newParentObjectId = db.getRootObjectId();
        } else {
            // Move
            final WorkerConnection conn = db.getConnection(SQLiteController.ConnectionMode.WORKER);
            // call() has already run obtainRemoteParent on this parent, which stores a synced
            // remote for it when none existed.
            newParentObjectId = conn.lookupSyncedRemote(parentId).objectId;
        }
        logger.debug("Moving to parent {}, name {}", newParentObjectId, newLocal.name);

        final CloudDriveSyncClient syncClient = db.getSyncClient();
        // before mirrors the remote as last synced and after carries the new name and parent;
        // applyChange receives both.
        final ADriveSyncableItem before = syncedRemote.toSyncableItem();
        final ADriveSyncableItem after = syncedRemote.toSyncableItem();
        after.setName(newLocal.name);
        after.setParentSyncId(newParentObjectId);

        final ADriveSyncableItem result = syncClient.applyChange("", before, after);
        logger.debug("Remotely moved {} to {}", syncedLocal.name, newLocal.path);

        return getRemote(result);
    }

    private ADriveSyncableItem upload(ADriveSyncableItem current, File file)
            throws SyncTransientException, CloudDriveException, InterruptedException {
        logger.debug("Uploading {}", file.getAbsolutePath());
        // Bytes go to S3 first; the object's metadata is changed only afterwards by applyChange
        // with the returned storage key.
        final UploadResult result = uploadToS3(current.getSyncId(), current.getName(), file);

        final ADriveSyncableItem after = current.makeCopy();
        assert StringUtils.isNotBlank(result.md5AsHex);
        assert !after.isTombstone();
        after.setMd5hex(result.md5AsHex);
        // The size is taken from the file at this point, after the transfer has finished.
        after.setSize(file.length());

        // Called only for its check; the result is discarded, but a SyncTransientException here
        // stops the commit.
        newLocal.getCurrentFile(db.getRootFolder(), false);

        final ADriveSyncableItem item = db.getSyncClient().applyChange("", current, after, result.storageKey);
        logger.debug("{} uploaded successfully", file.getAbsolutePath());
        return item;
    }

    private UploadResult uploadToS3(String objectId, String remoteFileName, File file)
            throws CloudDriveException, InterruptedException {
        // Runnable.run cannot throw checked exceptions, so a SyncTransientException leaves the
        // monitor's setBytesTransferred as a RuntimeException, once every 100 KiB of progress.
        Runnable checkFileNotMoved = new Runnable() {
            @Override
            public void run() {
                try {
                    newLocal.getCurrentFile(UploadWorker.this.db.getRootFolder(), false);
                } catch (SyncTransientException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // The same monitor instance tracks both the upload URL request and the file transfer.
        OperationMonitor monitor = new FileCheckMonitor(newLocal.path, checkFileNotMoved);

        final UploadUrlResponse urlResp = db.getClient().getUploadUrlById("", objectId, file.length(), monitor);
        // The file is sent as a generic binary body named with the remote file name.
        ContentBody contentBody = new FileBody(file, remoteFileName, "application/octet-stream", "UTF-8");

        final UploadResult result = new UploadResult();

        result.md5AsHex = FileUtil.uploadFileToS3(urlResp.getHttpRequest(), contentBody, remoteFileName,
                file.length(), monitor);
        // The storage key from the URL response is what applyChange later attaches to the remote
        // object.
        result.storageKey = urlResp.getStorageKey();
        return result;
    }

    public static final void validateFileSize(File file) throws SyncTransientException {
        long maxFileSize = S3BasedConfig.getConfigLong(S3BasedConfig.KEYS.MAX_FILE_SIZE_B);
        // Only sizes strictly above the configured maximum fail: with a maximum of 100 bytes, a
        // 100-byte file passes and a 101-byte file throws. The limit is read from config on each
        // call.
        if (file.length() > maxFileSize) {
            throw new SyncTransientException(new FileTooBigException("file bigger than cloud drive max size"));
        }
    }

    @Override
    public String getTriggerItemPath() {
        // Reports the item as a cloud-side path, converted from the local scan path.
        return db.localPathToCloudPath(newLocal.path);
    }

    @Override
    public SyncEngineCallback.SyncTransferDirection getDirection() {
        return SyncEngineCallback.SyncTransferDirection.UPLOAD;
    }
}
