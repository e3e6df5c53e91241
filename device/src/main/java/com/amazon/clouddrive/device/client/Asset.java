package com.amazon.clouddrive.device.client;

/**
 * A file the service keeps beside a node, such as a preview.
 */
public class Asset {
    private final String fileName;
    private final MetadataMap metadata;
    private final String url;

    public Asset(String fileName, MetadataMap metadata, String url) {
        this.fileName = fileName;
        this.metadata = metadata;
        this.url = url;
    }
}
