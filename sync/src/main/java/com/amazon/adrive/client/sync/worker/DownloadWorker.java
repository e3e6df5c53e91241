package com.amazon.adrive.client.sync.worker;

import com.amazon.adrive.client.sync.SyncEngineCallback;
import com.amazon.adrive.client.sync.exception.LocalOutOfDiskSpaceException;
import com.amazon.adrive.client.sync.exception.SyncLocalModifiedException;
import com.amazon.adrive.client.sync.exception.SyncTransientException;
import com.amazon.adrive.client.sync.impl.FileFilter;
import com.amazon.adrive.client.sync.impl.FilterStatus;
import com.amazon.adrive.client.sync.impl.ItemType;
import com.amazon.adrive.client.sync.impl.LocalDBItem;
import com.amazon.adrive.client.sync.impl.MD5;
import com.amazon.adrive.client.sync.impl.RemoteDBItem;
import com.amazon.adrive.client.sync.impl.S3BasedConfig;
import com.amazon.adrive.client.sync.impl.SQLiteController;
import com.amazon.adrive.client.sync.sql.WorkerConnection;
import com.amazon.clouddrive.device.client.monitor.OperationMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DownloadWorker implements cloud-to-local mirroring
 */
public class DownloadWorker extends SyncWorker {
    private final Logger logger = LoggerFactory.getLogger(DownloadWorker.class);
    /**
     * Computed once from os.name. It only enables the delete-then-rename fallback in replace.
     */
    public static final boolean OS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("windows");

    private final SQLiteController db;
    private final RemoteDBItem newRemote;
    private final LocalDBItem syncedLocal;
    private final RemoteDBItem syncedRemote;
    private File targetFile;
    private boolean markForUpload;

    /**
     * Depth of nested move workers spawned while removing blockers; bounded
     * because a move may trigger other moves.
     */
    private int recursionDepth = 0;

    public DownloadWorker(final LocalDBItem local, final RemoteDBItem syncedRemote, final RemoteDBItem newRemote, final SQLiteController db) {
        this.syncedLocal = local;
        this.syncedRemote = syncedRemote;
        this.newRemote = newRemote;
        this.db = db;
        this.targetFile = null;
        this.markForUpload = false;
    }

    /**
     * Call
     *
     * Places the remote item locally: resolves the parent folder, applies a
     * pending move, then creates the folder or downloads the file, and records
     * the result as synced.
     */
    @Override
    public Void call() throws SyncTransientException, InterruptedException, FileFilter.FileFilteredException {
        WorkerConnection conn = db.getConnection(SQLiteController.ConnectionMode.WORKER);
        try {
            // Resolving the parent may create missing ancestor folders through nested workers. It
            // therefore has to run before the move and the download.
            File parent = obtainParentFile(newRemote.parentObjectId);
            targetFile = childFile(parent, newRemote.name);
            // The move runs first so an existing local item is renamed into place.
            // resolveConflicts then finds it there and can skip the download when the content
            // matches.
            if (isMove()) {
                processMove();
            }
            if (isFolder()) {
                // A folder that was synced before only needs the move. A folder is created only
                // when it is new.
                if (syncedRemote == null && resolveConflicts()) {
                    logger.debug("Creating folder: {}", targetFile);
                    mkdirSafe();
                }
            } else
                if (resolveConflicts()) {
                    downloadFile();
                }
            // The synced record is stored under the canonical path.
            targetFile = targetFile.getCanonicalFile();
            conn.syncedUpdate(targetFile, db.getRootFolder(), newRemote);
            // The time is set one second ahead of now, after the synced record is written.
            if (markForUpload) {
                // bump the modification time so that the local version is
                // uploaded in a future pass
                targetFile.setLastModified(System.currentTimeMillis() + 1000);
            }
        } catch (CloudDriveException e) {
            logger.error("Cloud drive failure getting {}", newRemote.name);
            throw new SyncTransientException(e);
        } catch (IOException e) {
            logger.error("IO failure getting {}", newRemote.name);
            throw new SyncTransientException(e);
        } catch (SyncTransientException e) {
            logger.error("Transient failure getting {}", newRemote.name);
            throw e;
        }
        return null;
    }

    private static File childFile(final File parent, final String name) throws FileFilter.FileFilteredException {
        File file = new File(parent, name);
        // Rejects names that would not place the item directly in parent: empty, "." and "..",
        // names containing '/' or the local separator, and any name whose resolved parent differs.
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)
                || name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0
                || !parent.equals(file.getParentFile())) {
            throw new FileFilter.FileFilteredException("Invalid item name: " + name);
        }
        return file;
    }

    private void mkdirSafe() throws SyncTransientException {
        // An existing directory is accepted, so a repeated run does not fail.
        if (!targetFile.isDirectory() && !targetFile.mkdir()) {
            throw new SyncTransientException(targetFile.toString() + " could not be created");
        }
    }

    public boolean isFolder() {
        return newRemote.type == ItemType.FOLDER;
    }

    public boolean isMove() {
        // A move is any change of parent or name against the synced remote. An item with no synced
        // remote is never a move.
        return syncedRemote != null
                && (!syncedRemote.parentObjectId.equals(newRemote.parentObjectId)
                    || !syncedRemote.name.equals(newRemote.name));
    }

    private void processMove() throws SyncTransientException, InterruptedException, IOException, FileFilter.FileFilteredException {
        // The move is applied when the target path is free (or was cleared),
        // or when the target path is not in its canonical form.
        if (resolveConflicts() || !isLocallyCanonical()) {
            // Falls back to the synced local entry of the remote object. lookupInLocalTables may
            // throw if that item was deleted locally.
            File source = syncedLocal.tryGetCurrentFile(db.getRootFolder(), false);
            if (source == null) {
                source = lookupInLocalTables(syncedRemote.objectId);
            }
            if (!source.renameTo(targetFile)) {
                logger.warn("Unable to rename {} to {}", source, targetFile);
                throw new SyncTransientException(targetFile.toString());
            }
            logger.debug("Moved {} to {}", source, targetFile);
            WorkerConnection conn = db.getConnection(SQLiteController.ConnectionMode.WORKER);
            // Runs only after the rename succeeded.
            conn.fixupMove(source.getPath(), targetFile.getPath());
        }
    }

    /**
     * isLocallyCanonical checks whether the target path equals its canonical
     * path on the local filesystem
     */
    private boolean isLocallyCanonical() throws IOException {
        return targetFile.getPath().equals(targetFile.getCanonicalPath());
    }

    /**
     * Checks whether a local item already occupies the target path and, if
     * needed, moves it out of the way.
     *
     * The checks performed here are:
     *
     * do the types differ? Then the local item is shadow copied.
     *
     * is the local item synced to a different remote item? Then we try to
     * remove or move that blocker first, and shadow copy it if it remains.
     *
     * is the file content already correct? If it is, then we're done here.
     *
     * is the local file unmodified since the last sync? Then the server
     * version overwrites it.
     *
     * is only the local file changed? Then it is marked for a future upload.
     *
     * is the local file empty? Then it is overwritten. Otherwise it is
     * shadow copied.
     *
     * @return true if the remote item should be written to the target path
     * @throws InterruptedException
     * @throws FileFilteredException
     */
    private boolean resolveConflicts() throws SyncTransientException, InterruptedException, IOException, FileFilter.FileFilteredException {
        // The checks run in the documented order, and the first one that applies decides.
        // Reordering them changes which version survives a conflict.
        if (!targetFile.exists()) {
            return true;
        }
        LocalDBItem fileLocal = new LocalDBItem(db.getRootFolder(), targetFile, null);
        // types don't match - shadow copy immediately
        if (fileLocal.type != newRemote.type) {
            logger.debug("Type mismatch for {}", targetFile);
            makeShadowCopy();
            return true;
        }
        // True when the item at the target is the one synced last time, matched by inode.
        boolean syncedSameId = syncedLocal != null && syncedLocal.inodeId == fileLocal.inodeId;
        WorkerConnection conn = db.getConnection(SQLiteController.ConnectionMode.WORKER);
        // if the target is synced to a different remote item, try to clear it
        if (!syncedSameId) {
            RemoteDBItem fileRemote = conn.lookupSyncedRemote(fileLocal.inodeId);
            if (fileRemote != null && !fileRemote.objectId.equals(newRemote.objectId)) {
                tryRemoveBlocker(fileLocal, fileRemote, conn);
                // shadow copy if the blocker is still there
                if (targetFile.exists()) {
                    // The blocker could not be moved or deleted, so it is set aside before the
                    // remote item is written.
                    makeShadowCopy();
                    return true;
                }
            }
        }
        // Folders need no content checks; an existing folder is reused.
        if (isFolder()) {
            logger.debug("Folder already exists: {}", targetFile);
            return false;
        }
        if (MD5.contentMatches(targetFile, newRemote.fileSize, newRemote.md5)) {
            logger.debug("File exists and content matches: {}", targetFile);
            return false;
        }
        // The inode is the same and the modification time is unchanged, so the local copy was not
        // edited and the server copy replaces it.
        if (syncedSameId && syncedLocal.lastModified == fileLocal.lastModified) {
            logger.debug("Server version newer, overwriting: {}", targetFile);
            return true;
        }
        // The cloud content is unchanged since the last sync, so the difference comes from a local
        // edit.
        if (syncedSameId && StringUtils.equals(newRemote.md5, syncedRemote.md5)) {
            logger.debug("Client version newer: {}", targetFile);
            logger.debug("Skipping download and marking for future upload");
            markForUpload = true;
            return false;
        }
        // An empty local file loses nothing when it is overwritten.
        if (targetFile.length() == 0) {
            logger.debug("Overwriting empty file: {}", targetFile);
            return true;
        }
        logger.debug("Conflicting data: {}", targetFile);
        makeShadowCopy();
        // The shadow copy keeps the synced inode. Its history is dropped so it is no longer
        // tracked as the synced item.
        if (syncedSameId) {
            // drop the sync history of the renamed shadow copy
            logger.debug("Deleting history for shadow copy id: {}", targetFile);
            conn.syncedDelete(fileLocal);
        }
        return true;
    }

    /**
     * Attempts to remove a blocker from the target path.
     *
     * If the blocker is no longer syncable on the remote, a DeleteLocalWorker
     * deletes it. Otherwise, if the blocker was moved on the remote, a new
     * DownloadWorker applies that move, up to a bounded recursion depth.
     *
     * @param blockerLocal the local item occupying the target path
     * @param blockerRemote the remote item synced to the blocker
     * @param conn a worker dbconnection
     * @throws InterruptedException
     * @throws FileFilteredException
     */
    private void tryRemoveBlocker(final LocalDBItem blockerLocal, final RemoteDBItem blockerRemote, WorkerConnection conn) throws SyncTransientException, InterruptedException, FileFilter.FileFilteredException {
        // refresh blocker, which may trigger a DeleteLocalWorker
        String blockerObjectId = blockerRemote.objectId;
        // The remote scan entry holds the blocker's current cloud state.
        RemoteDBItem blockerNewRemote = conn.lookupRemoteScan(blockerObjectId);
        // A blocker that has no remote scan entry or is no longer syncable is deleted locally,
        // which frees the target path.
        if (blockerNewRemote == null || blockerNewRemote.filterStatus != FilterStatus.SYNCABLE) {
            logger.debug("Spinning up new delete worker for {} / {}", targetFile, blockerObjectId);
            DeleteLocalWorker dlw = new DeleteLocalWorker(blockerLocal, blockerRemote, db);
            dlw.call();
        } else if (recursionDepth < 20) {
            DownloadWorker dw = new DownloadWorker(blockerLocal, blockerRemote, blockerNewRemote, db);
            // Only a move frees the target path. A blocker whose cloud path is unchanged is left
            // for the shadow copy.
            if (dw.isMove()) {
                logger.debug("Spinning up new move worker for {} / {}", targetFile, blockerObjectId);
                dw.recursionDepth = recursionDepth + 1;
                dw.call();
            }
        }
    }

    private void downloadFile() throws CloudDriveException, InterruptedException, IOException, SyncTransientException {
        // Space is checked once up front and again through the monitor while the transfer runs.
        checkLocalSpace();
        logger.debug("Downloading {}", targetFile);
        Runnable checkLocalSpace = new Runnable() {
            @Override
            public void run() {
                try {
                    checkLocalSpace();
                } catch (SyncTransientException e) {
                    // Runnable cannot throw checked exceptions, so the transient failure is
                    // wrapped.
                    throw new RuntimeException(e);
                }
            }
        };
        final OperationMonitor monitor = new FileCheckMonitor(targetFile.getPath(), checkLocalSpace);

        // Data is written to a sibling temp file and renamed over the target only when complete,
        // so a failed transfer never leaves a partial target.
        File tmpFile = new File(targetFile.getPath() + ".cddownload");
        FileOutputStream os = new FileOutputStream(tmpFile);
        try {
            if (!tryCopy(os, monitor)) {
                // no local copy with the same content, download from the cloud
                db.getClient().downloadFileById("", newRemote.objectId, os, monitor);
            }
            // The stream is closed before the rename. The second close in finally has no effect on
            // a closed stream.
            os.close();
            if (!replace(tmpFile)) {
                throw new IOException(String.format("%s rename to %s failed", tmpFile.getPath(), targetFile.getPath()));
            }
        } finally {
            os.close();
            // After a successful rename the temp path no longer exists. Otherwise this removes the
            // partial data.
            tmpFile.delete();
        }
        logger.debug("Downloaded {}", targetFile);
    }

    /**
     * This function attempts to replace the target file with the download temp
     * file.
     *
     * A non-empty target file is only replaced if it is the synced local file;
     * otherwise it was modified locally and SyncLocalModifiedException is
     * thrown.
     *
     * On windows, if the rename fails, the target file is deleted first and
     * the rename retried.
     *
     * @param tmpFile the tempFile
     * @return true if targetFile was successfully overwritten
     */
    boolean replace(final File tmpFile) throws SyncTransientException {
        if (!targetFile.exists()) {
            return tmpFile.renameTo(targetFile);
        }
        // A non-empty file that is not the synced local file is never overwritten. An empty file
        // is replaced regardless.
        if (targetFile.length() > 0) {
            File syncedFile = (syncedLocal == null) ? null : syncedLocal.getCurrentFile(db.getRootFolder(), true);
            if (!targetFile.equals(syncedFile)) {
                throw new SyncLocalModifiedException(targetFile);
            }
        }
        // attempt to overwrite targetFile
        if (tmpFile.renameTo(targetFile)) {
            return true;
        }
        // Renaming onto an existing file can fail on Windows, so the target is deleted first. If
        // the second rename fails, false is returned with the target already deleted.
        if (OS_WINDOWS) {
            return targetFile.delete() && tmpFile.renameTo(targetFile);
        }
        return false;
    }

    private void checkLocalSpace() throws SyncTransientException {
        long usableSpace = db.getUsableSpace();
        long minFreeSpace = S3BasedConfig.getConfigLong(S3BasedConfig.KEYS.MIN_LOCAL_FS_B);
        // For example, 1000 bytes usable with a 300-byte file and a 800-byte minimum gives 1000 <
        // 1100, so the check throws.
        if (usableSpace < newRemote.fileSize + minFreeSpace) {
            LocalOutOfDiskSpaceException e = new LocalOutOfDiskSpaceException(targetFile, newRemote.fileSize, usableSpace, minFreeSpace);
            throw new SyncTransientException(e);
        }
    }

    private boolean tryCopy(final FileOutputStream os, final OperationMonitor monitor) throws IOException {
        try {
            WorkerConnection conn = db.getConnection(SQLiteController.ConnectionMode.WORKER);
            // Any local file with the same MD5 serves as the source, so no download is needed.
            File sourceFile = conn.lookupByMd5(newRemote.md5, db.getRootFolder());
            if (sourceFile == null) {
                return false;
            }
            logger.debug("Copying from {}", sourceFile);
            FileInputStream is = new FileInputStream(sourceFile);
            FileChannel destChannel = os.getChannel();
            try {
            FileChannel sourceChannel = is.getChannel();
            // The copy moves 102400 bytes per step. A 250000-byte source takes steps at positions
            // 0, 102400 and 204800.
            for (long i = 0; i < sourceChannel.size(); i += FileCheckMonitor.CHECK_THRESHOLD) {
                destChannel.transferFrom(sourceChannel, i, FileCheckMonitor.CHECK_THRESHOLD);
                // Progress reports the total written so far, not the size of this step.
                monitor.setBytesTransferred(destChannel.size());
            }
            } finally {
                is.close();
            }
        } catch (SyncTransientException e) {
            logger.error("Error getting local copy", e);
            return false;
        }
        return true;
    }

    /**
     * This function renames targetFile to a conflict name, keeping the local
     * version aside.
     *
     * @throws SyncTransientException
     */
    private void makeShadowCopy() throws SyncTransientException, IOException {
        logger.info("Handling conflict: {} <-> {}", targetFile.getPath(), newRemote.objectId);
        // Without HOSTNAME, "client" is used in the conflict name.
        String hostName = System.getenv("HOSTNAME");
        if (hostName == null) {
            hostName = "client";
        }
        // The name comes from the canonical file, so the on-disk spelling is used.
        String baseName = targetFile.getCanonicalFile().getName();
        String ext = "";
        // For example, "notes.txt" becomes "notes.<host>.<seconds>.conflict.txt", and "Makefile"
        // becomes "Makefile.<host>.<seconds>.conflict". A leading-dot name such as ".rc" has an
        // empty base.
        int extensionPos = baseName.lastIndexOf('.');
        if (extensionPos != -1) {
            ext = baseName.substring(extensionPos);
            baseName = baseName.substring(0, extensionPos);
        }
        String conflictName = String.format("%s.%s.%d.conflict%s", baseName, hostName, System.currentTimeMillis() / 1000, ext);
        File destination = new File(targetFile.getParentFile(), conflictName);
        logger.info("Renaming {} to {}", targetFile, destination);
        if (!targetFile.renameTo(destination)) {
            throw new SyncTransientException("Unable to rename: " + destination.toString());
        }
    }

    private File obtainParentFile(String parentObjectId) throws SyncTransientException, InterruptedException, FileFilter.FileFilteredException {
        File file;
        // The sync root needs no lookup.
        if (db.getRootObjectId().equals(parentObjectId)) {
            return db.getRootFolder();
        }
        // A parent that already exists locally is reused.
        if ((file = lookupInLocalTables(parentObjectId)) != null) {
            return file;
        }
        WorkerConnection workConn = db.getConnection(SQLiteController.ConnectionMode.WORKER);
        RemoteDBItem remote = workConn.lookupRemoteScan(parentObjectId);
        if (remote == null) {
            throw new SyncTransientException(parentObjectId + " not found");
        }
        // A parent that is not syncable means this item should have been filtered along with it.
        if (remote.filterStatus != FilterStatus.SYNCABLE) {
            logger.warn("Found unfiltered ancestor: {} / {}", remote.objectId, remote.name);
            throw new FileFilter.FileFilteredException("Ancestor should have been filtered: " + remote.name);
        }
        logger.debug("Spinning new worker for {}: {}", remote.name, parentObjectId);
        // A nested worker with no synced state creates the parent. Its own call resolves the
        // grandparent the same way, so the chain is built top-down.
        DownloadWorker worker = new DownloadWorker(null, null, remote, db);
        worker.call();
        return worker.getFile();
    }

    /**
     * Checks to see if the item already exists locally, otherwise returns
     * null. If we see upon lookup that the item has been deleted locally (i.e.
     * we still have a synced local entry, but the item no longer exists), we
     * delete the synced table history for the item and throw.
     *
     * @return the existing file, or null
     * @throws SyncTransientException
     * @throws SyncLocalModifiedException
     */
    private File lookupInLocalTables(final String objectId) throws SyncTransientException, SyncLocalModifiedException {
        WorkerConnection workConn = db.getConnection(SQLiteController.ConnectionMode.WORKER);
        LocalDBItem local = workConn.lookupSyncedLocal(objectId);
        if (local == null) {
            return null;
        }
        File file = local.tryGetCurrentFile(db.getRootFolder(), false);
        if (file != null) {
            return file;
        }
        // The synced path is gone, but a scan entry with the same inode means the item was moved
        // locally.
        LocalDBItem scannedLocal = workConn.lookupLocalScan(local.inodeId);
        if (scannedLocal != null) {
            return scannedLocal.getCurrentFile(db.getRootFolder(), false);
        }
        // Neither the path nor the inode exists, so the item was deleted locally. Its history is
        // dropped and the caller aborts.
        logger.debug("Flushing sync history for locally deleted {}", local.path);
        workConn.syncedDelete(local);
        throw new SyncLocalModifiedException(local.path);
    }

    /**
     * This should always return a non-null value if getFile is called after
     * the call to the DownloadWorker
     *
     * @return the File represented by this worker
     */
    private File getFile() {
        assert targetFile != null;
        return targetFile;
    }

    @Override
    public String getTriggerItemPath() {
        // For example, root "/r/Drive" and target "/r/Drive/a/b.txt" give "/a/b.txt", with
        // separators turned into '/'.
        int rootPathLength = db.getRootFolder().getAbsolutePath().length();
        if (targetFile != null) {
            return targetFile.getAbsolutePath().substring(rootPathLength).replace(File.separatorChar, '/');
        } else {
            return null;
        }
    }

    @Override
    public SyncEngineCallback.SyncTransferDirection getDirection() {
        return SyncEngineCallback.SyncTransferDirection.DOWNLOAD;
    }
}
