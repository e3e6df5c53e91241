/*
 * Mutable value type for one node of the synced tree. Equality is field by field, so two instances
 * with the same id but a different name, parent or tombstone flag are not equal.
 */
package com.amazon.clouddrive.device.sync;

import java.util.Objects;

/**
 * An item of the synced tree: its id, its name, its parent's id and whether it is deleted.
 */
public class SyncableItem {
    private String syncId;
    private String name;
    private String parentSyncId;
    private boolean tombstone;

    /**
     * Builds a live item whose tombstone flag starts false.
     */
    public SyncableItem(String syncId, String name, String parentSyncId) {
        this(syncId, name, parentSyncId, false);
    }

    public SyncableItem(String syncId, String name, String parentSyncId, boolean tombstone) {
        this.syncId = syncId;
        this.name = name;
        this.parentSyncId = parentSyncId;
        this.tombstone = tombstone;
    }

    public String getSyncId() {
        return syncId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentSyncId() {
        return parentSyncId;
    }

    public void setParentSyncId(String parentSyncId) {
        this.parentSyncId = parentSyncId;
    }

    public boolean isTombstone() {
        return tombstone;
    }

    public void setTombstone(boolean tombstone) {
        this.tombstone = tombstone;
    }

    /**
     * Id, name and parent may be null here, and Objects.equals treats two nulls as equal. The
     * instanceof check lets a subclass instance equal a plain item when the four fields match.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SyncableItem)) {
            return false;
        }
        SyncableItem other = (SyncableItem) obj;
        return tombstone == other.tombstone && Objects.equals(syncId, other.syncId)
                && Objects.equals(name, other.name) && Objects.equals(parentSyncId, other.parentSyncId);
    }

    /**
     * Uses the same four fields as equals, so equal items hash alike. Calling a setter on an item
     * held in a HashSet or used as a map key changes its hash and leaves it unreachable there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(syncId, name, parentSyncId, tombstone);
    }

    @Override
    public String toString() {
        return "SyncableItem [syncId=" + syncId + ", name=" + name + ", parentSyncId=" + parentSyncId
                + ", tombstone=" + tombstone + "]";
    }
}
