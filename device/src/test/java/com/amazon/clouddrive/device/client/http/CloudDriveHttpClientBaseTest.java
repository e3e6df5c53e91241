/*
 * Checks that moving an object to a path tells the service to create missing parents. The
 * request's form arguments are captured in a map instead of being sent.
 */
package com.amazon.clouddrive.device.client.http;

import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

public class CloudDriveHttpClientBaseTest {

    private final Map<String, String> sent = new HashMap<String, String>();

    /** The device client, its service replaced by one that keeps the request's arguments. */
    private final CloudDriveHttpClientBase client = new CloudDriveHttpClientBase() {
        @Override
        public JSONObject getServiceResponse(Map<String, String> bodyArgs) {
            // Every call's arguments go into one shared map, so the assertion sees the last value
            // sent for each key.
            sent.putAll(bodyArgs);
            return new JSONObject();
        }

        // The call that resolves the endpoint is routed to the same capture, so no network is
        // needed.
        @Override
        protected JSONObject getServiceResponseAndEndpoint(Map<String, String> bodyArgs) {
            return getServiceResponse(bodyArgs);
        }

        @Override
        public boolean hasEndpoint() {
            return true;
        }

        @Override
        public DeviceId getDeviceId() {
            return new DeviceId("type", "serial");
        }
    };

    @Test
    public void moveToPathSendsAutoParent() throws Exception {
        // The only boolean passed here is true, and the assertion expects it to arrive as the text
        // true under autoParent.
        client.moveByIdToPath("", "object1", "/a/b", "c", true, ConflictResolution.RENAME, new SimpleMonitor());
        Assert.assertEquals("true", sent.get("autoParent"));
    }
}
