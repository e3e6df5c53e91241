/*
 * Starts a loopback HttpServer that gives every path one fixed getEndpointsExternal reply. It then
 * builds an HttpServiceInterface for that port, with request signing turned off, and checks
 * hasEndpoint. The endpoint keys passed decide which URLs the reply lists, and the status decides
 * whether the reply counts.
 */
package com.amazon.clouddrive.device.net;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.amazon.clouddrive.device.account.AccountCredentials;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.config.PropertyConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * The endpoint lookup, unsigned, against a server that answers getEndpointsExternal itself.
 */
public class HttpServiceInterfaceTest {

    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Looks the endpoints up at a server that answers with the given status and endpoint keys. */
    private HttpServiceInterface lookUp(int status, String... endpointKeys) throws Exception {
        // Port 0 binds any free port, read back through getAddress for both the endpoint URLs and
        // the configuration.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The two marketplace fields are always present. Each key passed adds an entry mapping
        // that key to base + key.
        JSONObject result = new JSONObject().put("marketplaceAsUrl", "www.example.com").put("marketplaceAtSignup", "M1");
        for (String key : endpointKeys) {
            result.put(key, base + key);
        }
        byte[] body = new JSONObject().put("getEndpointsExternalResponse",
                new JSONObject().put("getEndpointsExternalResult", result)).toString().getBytes(UTF_8);
        // Every request, whatever its path, gets the same status and body.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        Properties properties = new Properties();
        // Turns request signing off, so the lookup goes out unsigned.
        properties.setProperty("signRequests", "false");
        properties.setProperty("ADriveService.endPoint", "127.0.0.1");
        properties.setProperty("ADriveService.port", String.valueOf(server.getAddress().getPort()));
        properties.setProperty("ADriveService.path.device2", "/device2");
        return new HttpServiceInterface(new AccountCredentials("", "", "", "", "", "test/"),
                new AuthClient.AuthTokenObject("token", "key"),
                new PropertyConfiguration(Collections.singletonList(properties)));
    }

    @Test
    public void unsignedLookupFallsBackToTheSignedEndpoint() throws Exception {
        // The reply lists adriveServiceDevice and adriveSyncServiceDevice but no
        // adriveServiceDevice2, and hasEndpoint is still true.
        Assert.assertTrue(lookUp(200, "adriveServiceDevice", "adriveSyncServiceDevice").hasEndpoint());
    }

    @Test
    public void answerWithAnErrorStatusGivesNoEndpoint() throws Exception {
        // Even with all three keys listed, a 500 status leaves hasEndpoint false.
        Assert.assertFalse(lookUp(500, "adriveServiceDevice", "adriveServiceDevice2", "adriveSyncServiceDevice")
                .hasEndpoint());
    }
}
