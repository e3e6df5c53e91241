/*
 * Sends sync calls as flat string maps over HTTP and turns the JSON results back into sync
 * objects. Each call fills a map with customerId and an Operation name, plus fields for that
 * operation. It sends the map through the inherited getServiceResponse and pulls the named result
 * with getResultFromResponse. JSONToObjectUtil then deserializes the result. JSON parsing errors
 * become a SyncException that holds the request map and the raw result. Subclasses supply
 * getDeviceId.
 */
package com.amazon.clouddrive.device.sync.http;

import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.client.http.HttpClientBase;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.sync.ADriveSyncableItem;
import com.amazon.clouddrive.device.sync.CloudDriveSyncClient;
import com.amazon.clouddrive.device.sync.GetDifferenceResponse;
import com.amazon.clouddrive.device.sync.SyncException;
import com.amazon.clouddrive.device.sync.util.JSONToObjectUtil;
import com.amazon.clouddrive.device.sync.util.SyncObjectToAWSUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Drive Sync client that performs sync actions with the backend using the
 * HTTP API.
 */
public abstract class CloudDriveHttpSyncClientBase extends HttpClientBase implements CloudDriveSyncClient {

    @Override
    public ADriveSyncableItem applyChange(String customerId, ADriveSyncableItem before, ADriveSyncableItem after)
            throws CloudDriveException {
        // A null storageKey means no storageKey entry is sent.
        return applyChange(customerId, before, after, null);
    }

    @Override
    public ADriveSyncableItem applyChange(String customerId, ADriveSyncableItem before, ADriveSyncableItem after,
            String storageKey) throws CloudDriveException {
        // A null customer id is sent as an empty string, so the customerId key is always present.
        customerId = (customerId == null) ? "" : customerId;
        Validate.notNull(before);
        Validate.notNull(after);

        Map<String, String> map = new HashMap<>();

        map.put("customerId", customerId);
        map.put("Operation", "applyChange");
        // The prefixes keep the two states apart in one flat map, e.g. before.syncId and
        // after.syncId.
        SyncObjectToAWSUtil.insertADriveSyncableItem(map, "before.", before);
        SyncObjectToAWSUtil.insertADriveSyncableItem(map, "after.", after);
        // A null, empty or whitespace-only key is left out of the request.
        if (StringUtils.isNotBlank(storageKey)) {
            map.put("storageKey", storageKey);
        }
        // Declared outside the try so the error message can include it; it is still null if
        // parsing fails before a result is assigned.
        JSONObject rValue = null;
        try {
            rValue = getResultFromResponse(getServiceResponse(map), "applyChange");
            // A JSON null or missing current is returned as a null item, not an error.
            if (rValue.isNull("current")) {
                return null;
            }
            return JSONToObjectUtil.deseralizeADriveSyncableItem(rValue.getJSONObject("current"));
        } catch (JSONException e) {
            throw new SyncException(String.format("Error parsing json response for: %s, json: %s,", map.toString(),
                    rValue));
        }
    }

    @Override
    public GetDifferenceResponse getDifference(String customerId, long after, Integer maxItem)
            throws CloudDriveException {
        customerId = (customerId == null) ? "" : customerId;
        Map<String, String> map = new HashMap<String, String>();
        map.put("customerId", customerId);
        map.put("Operation", "getDifference");
        // The position is sent as its decimal string, e.g. 42 becomes "42".
        map.put("after", Long.toString(after));

        // Without a cap the maxItems key is omitted.
        if (maxItem != null) {
            map.put("maxItems", maxItem.toString());
        }

        JSONObject rValue = null;
        try {
            rValue = getResultFromResponse(getServiceResponse(map), "getDifference");
            return JSONToObjectUtil.deseralizeGetDifferenceResponse(rValue);
        } catch (JSONException e) {
            throw new SyncException(String.format("Error parsing json response for: %s, json: %s,", map.toString(),
                    rValue));
        }
    }

    protected abstract DeviceId getDeviceId();
}
