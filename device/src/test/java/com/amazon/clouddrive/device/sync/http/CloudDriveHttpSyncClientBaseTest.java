/*
 * Checks that applyChange sends the sizes of both items as before.size and after.size. The
 * arguments are captured in a map, and the canned answer has the
 * applyChangeResponse/applyChangeResult nesting of the service.
 */
package com.amazon.clouddrive.device.sync.http;

import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.sync.ADriveSyncableItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

public class CloudDriveHttpSyncClientBaseTest {

    private final Map<String, String> sent = new HashMap<String, String>();

    /** The sync client, its service replaced by one that keeps the request's arguments. */
    private final CloudDriveHttpSyncClientBase client = new CloudDriveHttpSyncClientBase() {
        @Override
        public JSONObject getServiceResponse(Map<String, String> bodyArgs) throws CloudDriveException {
            sent.putAll(bodyArgs);
            try {
                // The answer text is a constant, so parsing cannot fail; the catch only satisfies
                // the checked JSONException.
                return new JSONObject("{\"applyChangeResponse\":{\"applyChangeResult\":{}}}");
            } catch (JSONException e) {
                throw new CloudDriveException(e);
            }
        }

        @Override
        protected JSONObject getServiceResponseAndEndpoint(Map<String, String> bodyArgs) throws CloudDriveException {
            return getServiceResponse(bodyArgs);
        }

        @Override
        protected DeviceId getDeviceId() {
            return new DeviceId("type", "serial");
        }
    };

    @Test
    public void applyChangeSendsTheItemsSizes() throws Exception {
        // The two items differ only in their md5 text and their size. The sizes 1024 and 2048 must
        // arrive as decimal text.
        ADriveSyncableItem before = new ADriveSyncableItem("file1", "a.txt", "root", "md5a", 1L, 1024L, 10L, false);
        ADriveSyncableItem after = new ADriveSyncableItem("file1", "a.txt", "root", "md5b", 1L, 2048L, 10L, false);
        // The empty first argument and key1 are only passed through; the test asserts nothing but
        // the two size arguments.
        client.applyChange("", before, after, "key1");
        Assert.assertEquals("1024", sent.get("before.size"));
        Assert.assertEquals("2048", sent.get("after.size"));
    }
}
