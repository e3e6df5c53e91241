/*
 * Extends SyncableItem with content fields (MD5 hex digest, content version, size and last-update
 * time) so a sync item can be built from an ObjectInfo, from parsed JSON, or copied. All
 * constructors except the three-argument one pass through the eight-argument constructor. That
 * constructor's setters turn a null version or size into 0, while lastUpdated stays nullable.
 * equals and hashCode add these four fields to the superclass comparison.
 */
package com.amazon.clouddrive.device.sync;

import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.ObjectStatus;

/**
 * An Item which can be used for Drive sync
 */
public class ADriveSyncableItem extends SyncableItem {
    private String md5hex;
    private long fileContentVersion;
    /**
     * Unlike version and size, this stays a nullable Long, so an unknown update time survives
     * copying and equality and is left out when serialized.
     */
    private Long lastUpdated;
    private long size;
    
    /**
     * Leaves the content fields at their Java defaults: version and size 0, md5hex and lastUpdated
     * null.
     */
    public ADriveSyncableItem(String syncId, String name, String parentSyncId) {
        super(syncId, name, parentSyncId);
    }
    
    public ADriveSyncableItem(String syncId, String name, String parentSyncId, boolean tombstone) {
        // The nulls for version and size become 0 through the setters, so this tombstone equals
        // one built with explicit zeros.
        this(syncId, name, parentSyncId, null/*md5*/, null/*fileContentVersion*/, 
                null/*size*/, null/*lastUpdated*/, tombstone);
    }
    
    public ADriveSyncableItem(String syncId, String name, String parentSyncId, String md5hex, 
            long fileContentVersion) {
        // The primitive version is boxed; size ends at 0, lastUpdated null, and the item is not a
        // tombstone.
        this(syncId, name, parentSyncId, md5hex, fileContentVersion, null, null, false);
    }
    
    public ADriveSyncableItem(String syncId, String name, String parentSyncId, String md5hex, 
            Long fileContentVersion, Long size, Long lastUpdated, boolean tombstone) {
        super(syncId, name, parentSyncId, tombstone);
        this.md5hex = md5hex;
        this.lastUpdated = lastUpdated;
        // Setters are used instead of direct assignment so that a null version or size is stored
        // as 0.
        setFileContentVersion(fileContentVersion);
        setSize(size);
    }
    
    public ADriveSyncableItem(ObjectInfo object) {
        // Only a RECYCLED status marks the item as a tombstone, and a missing last-updated date
        // stays null instead of calling getTime() on null.
        this(object.getObjectId(), object.getName(), object.getParentObjectId(), 
                object.getMd5(), object.getFileContentVersion(),
                object.getSize(),
                object.getLastUpdatedDate() == null ? null : object.getLastUpdatedDate().getTime(),
                ObjectStatus.RECYCLED.equals(object.getObjectStatus()));
    }

    /**
     * The primitive version and size are boxed back into Longs, so the copy holds the same values
     * and equals the original.
     */
    public ADriveSyncableItem makeCopy() {
        return new ADriveSyncableItem(getSyncId(), getName(), getParentSyncId(), md5hex, 
                fileContentVersion, size, lastUpdated, isTombstone());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Superclass fields are checked first, then the exact runtime class, so a subclass
        // instance never equals a plain ADriveSyncableItem.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ADriveSyncableItem other = (ADriveSyncableItem) obj;
        // Version and size are primitives, so an item built with null and one built with 0 compare
        // equal here.
        if (fileContentVersion != other.fileContentVersion) {
            return false;
        }
        if (lastUpdated == null) {
            if (other.lastUpdated != null) {
                return false;
            }
        } else if (!lastUpdated.equals(other.lastUpdated)) {
            return false;
        }
        if (md5hex == null) {
            if (other.md5hex != null) {
                return false;
            }
        } else if (!md5hex.equals(other.md5hex)) {
            return false;
        }
        if (size != other.size) {
            return false;
        }
        return true;
    }

    public long getFileContentVersion() {
        return fileContentVersion;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public String getMd5hex() {
        return md5hex;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Folds the 64-bit value into 32 bits by XOR of its high and low halves, the same as
        // Long.hashCode; e.g. 0x1_00000002 gives 2 ^ 1 = 3.
        result = prime * result + (int) (fileContentVersion ^ (fileContentVersion >>> 32));
        result = prime * result + ((lastUpdated == null) ? 0 : lastUpdated.hashCode());
        result = prime * result + ((md5hex == null) ? 0 : md5hex.hashCode());
        result = prime * result + (int) (size ^ (size >>> 32));
        return result;
    }
    
    
    @Override
    public String toString() {
        return "ADriveSyncableItem [md5hex=" + md5hex 
                + ", fileContentVersion=" + fileContentVersion
                + ", lastUpdated=" + lastUpdated
                + ", size=" + size
                + ", getName()=" + getName() 
                + ", getParentSyncId()=" + getParentSyncId()
                + ", getSyncId()=" + getSyncId() 
                + ", isTombstone()=" + isTombstone() 
                + ", toString()=" + super.toString() 
                + "]";
    }

    public void setFileContentVersion(Long fileContentVersion) {
        // Null is stored as 0, so the getter cannot tell an unset version from version 0.
        this.fileContentVersion = (fileContentVersion == null) ? 0 : fileContentVersion;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setMd5hex(String md5hex) {
        this.md5hex = md5hex;
    }

    public void setSize(Long size) {
        this.size = (size == null) ? 0 : size;
    }

 }
