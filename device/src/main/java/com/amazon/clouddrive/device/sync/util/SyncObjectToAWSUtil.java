/*
 * Flattens values into a string-to-string request map, where nested or repeated data is expressed
 * through dotted key prefixes. Values that are null or print as empty strings are skipped, so the
 * map only holds keys with content.
 */
package com.amazon.clouddrive.device.sync.util;

import com.amazon.clouddrive.device.sync.ADriveSyncableItem;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class SyncObjectToAWSUtil {

    /**
     * Lists use one-based member keys, e.g. prefix "k." with [a, b] gives k.member.1=a and
     * k.member.2=b; a null or empty list adds nothing.
     */
    public static void insertKeys(final Map<String, String> map, final String prefix, final List<String> keys) {
        if (CollectionUtils.isNotEmpty(keys)) {
            for (int i = 0; i < keys.size(); ++i) {
                insert(map, prefix + "member." + (i + 1), keys.get(i));
            }
        }
    }

    /**
     * Skips null values and values whose toString() is empty; otherwise it overwrites any earlier
     * entry for the key.
     */
    public static void insert(final Map<String, String> map, final String key, final Object val) {
        if (null != val) {
            String valString = val.toString();
            if (!valString.isEmpty()) {
                map.put(key, val.toString());
            }
        }
    }

    /**
     * Adds the item's fields under the given prefix; null or empty values are left out.
     */
    public static void insertADriveSyncableItem(final Map<String, String> args, final String prefix,
            final ADriveSyncableItem item) {
        insert(args, prefix + "syncId", item.getSyncId());
        // Always sent, as primitives with 0 when unset.
        insert(args, prefix + "fileContentVersion", item.getFileContentVersion());
        insert(args, prefix + "size", item.getSize());
        // lastUpdated is a nullable Long, so an unknown time produces no key.
        insert(args, prefix + "lastUpdated", item.getLastUpdated());
        insert(args, prefix + "md5hex", item.getMd5hex());
        insert(args, prefix + "name", item.getName());
        insert(args, prefix + "parentSyncId", item.getParentSyncId());
        // The boolean is written as "true" or "false".
        insert(args, prefix + "tombstone", item.isTombstone());
    }

}
