package com.amazon.clouddrive.device.client;

import java.util.HashMap;

/**
 * Metadata of a node or asset: names to values, where a value may be null.
 */
public class MetadataMap extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
