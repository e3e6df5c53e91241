/*
 * Checks that a storage upload answered with 403 surfaces as a CloudDriveException. The storage is
 * played by a throwaway JDK HTTP server on the loopback address.
 */
package com.amazon.clouddrive.device.client;

import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.junit.Test;

public class FileUtilTest {

    @Test(expected = CloudDriveException.class)
    public void uploadThatTheStorageRefusesFails() throws Exception {
        // Port 0 takes any free port, which is read back to build the upload URL.
        HttpServer storage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        storage.createContext("/", exchange -> {
            // Reading the whole body before replying lets the client finish sending its multipart
            // data before it gets the refusal.
            exchange.getRequestBody().readAllBytes();
            // A length of -1 sends the 403 with no response body.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        storage.start();
        try {
            HttpRequest request = new HttpRequest("/upload", Collections.singletonMap("key", "expired"),
                    Collections.<String, String>emptyMap(), "POST",
                    "http://127.0.0.1:" + storage.getAddress().getPort() + "/upload");
            FileUtil.uploadFileToS3(request, new ByteArrayBody(new byte[] { 1, 2 }, "a.bin"), "a.bin", 2,
                    new SimpleMonitor());
        } finally {
            // Runs whether or not the upload threw, so a failing test does not leave the port
            // bound.
            storage.stop(0);
        }
    }
}
