/*
 * Tests CloudDriveHttpClientBase with its service call overridden, so no real service is
 * contacted. Each service call records its arguments in sent under the Operation argument and gets
 * back one fixed pending-file result whose upload request points at storageUrl. One test checks
 * that the autoParent flag reaches the move request. The other runs a local HTTP server that
 * refuses an upload and checks that the client never asks the service to complete it.
 */
package com.amazon.clouddrive.device.client.http;

import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.client.EndpointInfo;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

public class CloudDriveHttpClientBaseTest {

    /** The arguments sent, by operation. */
    private final Map<String, Map<String, String>> sent = new HashMap<String, Map<String, String>>();
    /**
     * Read on every service call, so setting it before an upload sends the upload request to the
     * local server; the move test leaves it null.
     */
    private String storageUrl;

    /** The client, its service replaced by one that keeps each request and answers a new file's upload. */
    private final CloudDriveHttpClientBase client = new CloudDriveHttpClientBase() {
        @Override
        public JSONObject getServiceResponse(Map<String, String> bodyArgs) throws CloudDriveException {
            String operation = bodyArgs.get("Operation");
            sent.put(operation, bodyArgs);
            try {
                JSONObject result = new JSONObject().put("customerId", "").put("objectId", "file1")
                        .put("type", "FILE").put("status", "PENDING").put("path", "/a.bin").put("storageKey", "key1")
                        .put("httpRequest", new JSONObject().put("endpoint", storageUrl).put("methodName", "POST")
                                .put("resourcePath", "/upload").put("headers", new JSONObject())
                                .put("parameters", new JSONObject().put("key", "key1")));
                // The answer is nested by operation name; for example, moveByIdToPath gives
                // moveByIdToPathResponse holding moveByIdToPathResult.
                return new JSONObject().put(operation + "Response", new JSONObject().put(operation + "Result", result));
            } catch (JSONException e) {
                throw new CloudDriveException(e);
            }
        }

        @Override
        public EndpointInfo getEndpointInfo(String customerId) {
            return null;
        }

        @Override
        public DeviceId getDeviceId() {
            return new DeviceId("type", "serial");
        }
    };

    @Test
    public void moveToPathSendsAutoParent() throws Exception {
        client.moveByIdToPath("", "object1", "/a/b", "c", true, ConflictResolution.RENAME, new SimpleMonitor());
        Assert.assertEquals("true", sent.get("moveByIdToPath").get("autoParent"));
    }

    @Test
    public void uploadThatTheStorageRefusesIsNotConfirmed() throws Exception {
        // Port 0 lets the system pick a free loopback port, and the port actually used is read
        // back from getAddress below.
        HttpServer storage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        storage.createContext("/", exchange -> {
            // The whole upload body is read before the 403 is sent; -1 as the length means the
            // response has no body.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        storage.start();
        storageUrl = "http://127.0.0.1:" + storage.getAddress().getPort() + "/upload";
        try {
            client.uploadFileById("", "root", "a.bin", 2, new ByteArrayInputStream(new byte[] { 1, 2 }),
                    ConflictResolution.RENAME, new SimpleMonitor());
            Assert.fail("the refused upload passed");
        } catch (CloudDriveException expected) {
            // Besides the exception, the refused upload must not be followed by a
            // completeFileUploadById call.
            Assert.assertFalse(sent.containsKey("completeFileUploadById"));
        } finally {
            storage.stop(0);
        }
    }
}
