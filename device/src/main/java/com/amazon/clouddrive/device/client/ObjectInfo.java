/*
 * Holds one node's description as the service reports it, for callers to read. The constructor
 * takes all 29 values positionally and stores each in a same-named final field, with no checks or
 * conversion. Nine of the fields have getters; the rest are stored but not exposed here. Because
 * nothing reassigns a field after construction, an instance keeps the values it was built with.
 */
package com.amazon.clouddrive.device.client;

import java.util.Date;

/**
 * A node (file or folder) of an account as the service describes it. The constructor takes the
 * fields in the order JSONToAdriveObjectUtil reads them.
 */
public class ObjectInfo {
    /**
     * Every field is final and assigned exactly once, in the constructor.
     */
    private final String customerId;
    private final String name;
    private final String keyName;
    private final String objectId;
    private final String parentObjectId;
    private final String parentPathBeforeRecycle;
    private final ObjectType type;
    private final ObjectStatus objectStatus;
    /**
     * Boxed Long fields, like size, version and fileContentVersion, can hold null, unlike the
     * primitive long type.
     */
    private final Long size;
    private final String md5;
    private final Date creationDate;
    private final Date lastUpdatedDate;
    private final String permissions;
    private final StorageSystem storageSystem;
    private final MetadataMap metadata;
    private final String path;
    private final String extension;
    /**
     * hidden, uploaded and purchased are primitive booleans, so they are never null and take
     * whatever value the caller passes.
     */
    private final boolean hidden;
    private final String localFilePath;
    private final Date purchaseDate;
    private final String asin;
    private final String orderId;
    private final String payerId;
    private final boolean uploaded;
    private final boolean purchased;
    private final Long version;
    private final Long fileContentVersion;
    private final String assetListKey;
    private final String mimeType;

    /**
     * Many neighbouring parameters share a type, such as the runs of Strings and Dates, so
     * swapping two compiles without error and only mixes up the stored values. Keep the argument
     * order exactly aligned with this list.
     */
    public ObjectInfo(String customerId, String name, String keyName, String objectId, String parentObjectId,
            String parentPathBeforeRecycle, ObjectType type, ObjectStatus objectStatus, Long size, String md5,
            Date creationDate, Date lastUpdatedDate, String permissions, StorageSystem storageSystem,
            MetadataMap metadata, String path, String extension, boolean hidden, String localFilePath,
            Date purchaseDate, String asin, String orderId, String payerId, boolean uploaded, boolean purchased,
            Long version, Long fileContentVersion, String assetListKey, String mimeType) {
        // Each parameter is assigned as given, with no validation, so nulls are accepted and
        // stored for every reference-typed field.
        this.customerId = customerId;
        this.name = name;
        this.keyName = keyName;
        this.objectId = objectId;
        this.parentObjectId = parentObjectId;
        this.parentPathBeforeRecycle = parentPathBeforeRecycle;
        this.type = type;
        this.objectStatus = objectStatus;
        this.size = size;
        this.md5 = md5;
        this.creationDate = creationDate;
        this.lastUpdatedDate = lastUpdatedDate;
        this.permissions = permissions;
        this.storageSystem = storageSystem;
        this.metadata = metadata;
        this.path = path;
        this.extension = extension;
        this.hidden = hidden;
        this.localFilePath = localFilePath;
        this.purchaseDate = purchaseDate;
        this.asin = asin;
        this.orderId = orderId;
        this.payerId = payerId;
        this.uploaded = uploaded;
        this.purchased = purchased;
        this.version = version;
        this.fileContentVersion = fileContentVersion;
        this.assetListKey = assetListKey;
        this.mimeType = mimeType;
    }

    public String getName() {
        return name;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getParentObjectId() {
        return parentObjectId;
    }

    public ObjectType getType() {
        return type;
    }

    public ObjectStatus getObjectStatus() {
        return objectStatus;
    }

    /**
     * @return size of the content in bytes; 0 for folders
     */
    public Long getSize() {
        // Assigning this to a primitive long unboxes it, which throws NullPointerException when
        // the stored value is null.
        return size;
    }

    /**
     * @return hex MD5 of the content; null for folders
     */
    public String getMd5() {
        return md5;
    }

    /**
     * @return lastUpdatedDate, or null when the service sent none
     */
    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public Long getFileContentVersion() {
        // This value is kept separately from version, and only this one has a getter.
        return fileContentVersion;
    }
}
