package com.amazon.clouddrive.device.client;

/**
 * Where and how to upload the content of a node. The storage key names the uploaded content when
 * the upload is committed.
 */
public class UploadUrlResponse {
    private final String storageKey;
    private final HttpRequest httpRequest;
    private final String path;
    private final String objectId;
    private final String userId;

    public UploadUrlResponse(String storageKey, HttpRequest httpRequest, String path, String objectId, String userId) {
        this.storageKey = storageKey;
        this.httpRequest = httpRequest;
        this.path = path;
        this.objectId = objectId;
        this.userId = userId;
    }

    public String getStorageKey() {
        return storageKey;
    }

    public HttpRequest getHttpRequest() {
        return httpRequest;
    }
}
