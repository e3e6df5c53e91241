/*
 * Snapshot of one local file or folder as the scan database holds it. The inode id and
 * root-relative path sit beside a binary record of name, parent inode, type and, for files only,
 * the modification time. One constructor decodes that record, the other builds it from a live File
 * through native inode lookups, and getData re-encodes it. tryGetCurrentFile and getCurrentFile
 * compare a stored item with what is on disk now to detect moves or edits.
 */
package com.amazon.adrive.client.sync.impl;

import com.amazon.adrive.client.sync.exception.SyncLocalModifiedException;
import com.amazon.adrive.client.sync.exception.SyncTransientException;
import com.amazon.adrive.nativeclient.NativeOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalDBItem {

    private static Logger logger = LoggerFactory.getLogger(LocalDBItem.class);

    public final long inodeId;
    public final String path;
    public final String name;
    public final long parentInodeId;
    public final ItemType type;
    public final long lastModified;
    
    /**
     * Decodes the layout that getData writes. Malformed or truncated data surfaces as
     * SyncTransientException, and the closing assertion checks that the bytes re-encode
     * identically.
     */
    public LocalDBItem(long inodeId, String path, byte[] data) throws SyncTransientException {
        assert inodeId != 0;
        this.inodeId = inodeId;
        this.path = path;

        final DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
        try {
            this.name = ds.readUTF();
            this.parentInodeId = ds.readLong();
            this.type = ds.readBoolean() ? ItemType.FILE : ItemType.FOLDER;
            if (this.type == ItemType.FILE) {
                this.lastModified = ds.readLong();
            } else {
                this.lastModified = 0;
            }
        } catch (IOException e) {
            throw new SyncTransientException(e);
        }

        assert Arrays.equals(data, getData());
    }

    /**
     * The path is made root-relative by cutting off the root prefix: root /s and file /s/a/b.txt
     * give /a/b.txt. The parent inode comes from parent when one is given, otherwise from a native
     * lookup of the parent directory.
     */
    public LocalDBItem(File syncRoot, File file, LocalDBItem parent) throws SyncTransientException {
        final String rootPath = syncRoot.getPath();
        assert file.isAbsolute();
        assert file.getPath().startsWith(rootPath);

        this.lastModified = file.lastModified();
        this.inodeId = NativeOperations.getFileSystemId(file.getAbsolutePath());
        this.path = file.getPath().substring(rootPath.length());
        this.name = file.getName();
        this.parentInodeId = parent != null ? parent.inodeId : NativeOperations.getFileSystemId(file.getParentFile().getAbsolutePath());
        this.type = file.isFile() ? ItemType.FILE : ItemType.FOLDER;

        // lastModified is compared with a second read taken after the native lookups. A value of 0
        // means the file is missing, since File.lastModified returns 0 then. A differing value
        // means the file changed meanwhile, and inode 0 means the lookup failed.
        if (lastModified == 0 || lastModified != file.lastModified() || inodeId == 0) {
            throw new SyncLocalModifiedException(file.toString() + " not found or changed");
        }
    }

    /**
     * Layout: name as modified UTF-8 with a 2-byte length, then an 8-byte parent inode, a 1-byte
     * isFile flag, and an 8-byte lastModified for files only. Folder records therefore ignore
     * timestamps.
     */
    public byte[] getData() throws SyncTransientException {
        final ByteArrayOutputStream bs = new ByteArrayOutputStream();
        final DataOutputStream ds = new DataOutputStream((bs));
        try {
            ds.writeUTF(this.name);
            ds.writeLong(this.parentInodeId);
            ds.writeBoolean(this.type == ItemType.FILE);
            if (this.type == ItemType.FILE) {
                ds.writeLong(this.lastModified);
            }
        } catch (IOException e) {
            throw new SyncTransientException(e);
        }
        return bs.toByteArray();
    }

    /**
     * Returns null, with a log line, when the path is gone, holds another inode, or (with
     * checkFields) differs in name, parent, type or file timestamp. Building current can itself
     * throw SyncLocalModifiedException if the file vanishes during the check.
     */
    public File tryGetCurrentFile(File syncRoot, boolean checkFields) throws SyncTransientException {
        final File file = new File(syncRoot, this.path);

        try {
            assert file.getPath().equals(file.getCanonicalPath());
        } catch (IOException e) {
            throw new SyncTransientException(e);
        }

        if (!file.exists()) {
            logger.info("File does not exist: {}", file);
        } else {
            final LocalDBItem current = new LocalDBItem(syncRoot, file, null);
            if (this.inodeId != current.inodeId) {
                logger.info("Expected inode {} but found {}", this.inodeId, current.inodeId);
            } else if (checkFields && !Arrays.equals(getData(), current.getData())) {
                logger.info("Expected fields {} but found {}", new String(getData()), new String(current.getData()));
            } else {
                return file;
            }
        }
        return null;
    }

    /**
     * Throwing form of tryGetCurrentFile; the exception message is the root-relative path.
     */
    public File getCurrentFile(File syncRoot, boolean checkFields) throws SyncTransientException {
        final File file = tryGetCurrentFile(syncRoot, checkFields);
        if (file == null) {
            throw new SyncLocalModifiedException(this.path);
        }

        return file;
    }
}
