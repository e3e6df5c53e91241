/*
 * Rebuilds ADriveSyncableItem and GetDifferenceResponse objects from the JSON returned by the sync
 * service. Item string fields must be present and have the literal text "null" mapped to Java
 * null. Numeric fields go through getLong, so missing or JSON-null numbers become null, and the
 * item constructor then turns a null version or size into 0. A difference response is its resume
 * value plus each object in the changes array, deserialized in order.
 */
package com.amazon.clouddrive.device.sync.util;

import com.amazon.clouddrive.device.sync.ADriveSyncableItem;
import com.amazon.clouddrive.device.sync.GetDifferenceResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONToObjectUtil {
    private static final Logger logger = Logger.getLogger(JSONToObjectUtil.class);
    private static final String NULL_STRING = "null";
    
    public static final ADriveSyncableItem deseralizeADriveSyncableItem(JSONObject j) throws JSONException {
        if(j == null) {
            return null;
        }
        // getString throws JSONException when a key is absent, so syncId, md5hex, name and
        // parentSyncId are all required.
        String syncId = setToNullForNullStr(j.getString("syncId"));
        String md5hex = setToNullForNullStr(j.getString("md5hex"));
        String name = setToNullForNullStr(j.getString("name"));
        String parentSyncId = setToNullForNullStr(j.getString("parentSyncId"));
        Long fileContentVersion = getLong(j, "fileContentVersion");
        Long lastUpdated = getLong(j, "lastUpdated");
        Long size = getLong(j, "size");
        // tombstone is required as well and fails the whole item if missing or not a boolean.
        Boolean tombstone = j.getBoolean("tombstone");
        
        
        ADriveSyncableItem item = new ADriveSyncableItem(syncId, name, parentSyncId, md5hex,
                                    fileContentVersion, size, lastUpdated, tombstone);
        return item;
    }
    
    public static final GetDifferenceResponse deseralizeGetDifferenceResponse(JSONObject j) throws JSONException {
        // May be null when resume is absent or JSON null.
        Long resumeToken = getLong(j, "resume");
        List<ADriveSyncableItem> items = new ArrayList<>();
        // optJSONArray yields null for a missing changes key, which gives an empty item list
        // instead of an error.
        JSONArray array = j.optJSONArray("changes");
        if(array != null) {
            for(int i = 0; i < array.length(); i++) {
                // Each entry must be a JSON object, or getJSONObject throws and the whole response
                // fails.
                JSONObject item = array.getJSONObject(i);
                items.add(deseralizeADriveSyncableItem(item));
            }
        }
        return new GetDifferenceResponse(items, resumeToken);
    }
    
    /*
     * If the string that is passed in has the value of "null", then it will
     * return the an actual row null value.
     */
    private static final String setToNullForNullStr(String str) {
        if (NULL_STRING.equals(str)) {
            return null;
        }
        return str;
    }
    
    private static final Long getLong(JSONObject j, String key) throws JSONException {
        // The isNull check returns null for a missing key or JSON null; otherwise getLong converts
        // the value and throws if it is not numeric.
        return (!j.isNull(key)) ? j.getLong(key) : null;
    }
    
}
