/*
 * Holds an immutable snapshot of one remote drive object for the local database. It is built from
 * a server ObjectInfo, from a syncable item, or from a stored byte record. getData and the
 * byte-array constructor form a matched pair: only the name, a file/folder flag and, for files,
 * the content version and size go into the bytes. The id, parent id, md5 and filter status are
 * stored beside the record and passed back in separately.
 */
package com.amazon.adrive.client.sync.impl;

import com.amazon.adrive.client.sync.exception.SyncTransientException;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.ObjectStatus;
import com.amazon.clouddrive.device.client.ObjectType;
import com.amazon.clouddrive.device.sync.ADriveSyncableItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Representation of remote files in DB. Equality/hashCode have default behavior
 * (two instances are same if they share pointer).
 */
public class RemoteDBItem {
	
	public final String objectId;
	public final String name;
	public final String parentObjectId;
	public final ItemType type;
	public final long fileContentVersion;		// 0 is default value when object is folder
	public final long fileSize;            		// 0 is default value when object is folder
	public final String md5;
	public final FilterStatus filterStatus;
	
	/**
	 * Every public constructor except the byte-array one delegates here, so the field assignments
	 * live in one place.
	 */
	private RemoteDBItem(String objectId, String name, String parentObjectId, ItemType type, long fileContentVersion, long fileSize, String md5, FilterStatus filterStatus) {
		assert(objectId != null);
		this.objectId = objectId;
		this.name = name;
		this.parentObjectId = parentObjectId;
		this.type = type;
		this.fileContentVersion = fileContentVersion;
		this.fileSize = fileSize;
		this.md5 = md5;
		this.filterStatus = filterStatus;
	}
	
	/**
	 * Rebuilds an item from the serialized data produced by getData().
	 */
	public RemoteDBItem(String objectId, String parentObjectId, String md5, byte[] data, FilterStatus fs) throws SyncTransientException {
		assert(objectId != null);
		this.objectId = objectId;
		this.parentObjectId = parentObjectId;
		this.filterStatus = fs;
		// Fields must be read in exactly the order getData writes them: UTF name, type flag, then
		// the two longs only for files.
		DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
		try {
			name = ds.readUTF();
			// The flag is true for FILE and false for FOLDER, matching the boolean getData writes.
			type = ds.readBoolean() ? ItemType.FILE : ItemType.FOLDER;
			this.md5 = md5;
			if (type == ItemType.FILE) {
				fileContentVersion = ds.readLong();
				fileSize = ds.readLong();
			} else {
				// Folder records carry no version or size, so these fall back to the documented
				// default of 0.
				fileContentVersion = 0;
				fileSize = 0;				
			}
		} catch (IOException e) {
			// Truncated or malformed input surfaces as an IOException from the stream and is
			// rethrown as transient.
			throw new SyncTransientException(e);
		}
		// Round-trip check: re-serializing must reproduce the input exactly, so extra trailing
		// bytes fail here when assertions are on.
		assert(Arrays.equals(data, getData()));
	}
	
	public RemoteDBItem(ObjectInfo objInfo) {
		this(objInfo.getObjectId(), objInfo.getName(), objInfo.getParentObjectId(),
				objInfo.getType() == ObjectType.FILE ? ItemType.FILE : ItemType.FOLDER,
				objInfo.getFileContentVersion(),
				objInfo.getSize(),
				objInfo.getMd5(),
				FilterStatus.SYNCABLE);
		assert(objInfo.getObjectStatus() == ObjectStatus.RECYCLED || objInfo.getObjectStatus() == ObjectStatus.AVAILABLE) 
		: "only process available or recycled objects";
	}
	
	public RemoteDBItem(ADriveSyncableItem item, FilterStatus fs) {
		// The type is inferred from the md5: null means folder and anything else means file. This
		// is why an empty md5 is rejected below.
		this(item.getSyncId(), item.getName(), item.getParentSyncId(), item.getMd5hex() == null ? ItemType.FOLDER : ItemType.FILE, 
				item.getFileContentVersion(), item.getSize(), item.getMd5hex(), fs);
		assert(!"".equals(item.getMd5hex())) : "md5 cannot be empty string";
	}
	
	public byte[] getData() throws SyncTransientException {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bs);
		try {
			ds.writeUTF(name);
			ds.writeBoolean(type == ItemType.FILE ? true : false);
			// For example, a file named "a.txt" serializes to 2+5+1+8+8 = 24 bytes, while a folder
			// named "a" takes 2+1+1 = 4 bytes.
			if (type == ItemType.FILE) {
				ds.writeLong(fileContentVersion);
				ds.writeLong(fileSize);	
			}
		} catch (IOException e) {
			throw new SyncTransientException(e);
		}
		return bs.toByteArray();
	}
	
	/**
	 * Convert to sync able item format
	 */
	public ADriveSyncableItem toSyncableItem() {
		// The final flag is true only for TOMBSTONE entries; every other filter status maps to
		// false.
		return new ADriveSyncableItem(objectId, name, parentObjectId, md5, fileContentVersion, fileSize, null, filterStatus == FilterStatus.TOMBSTONE);
	}
}
