/*
 * Feeds a body to JsonHttpClient in two chunks. getResult must parse them as one JSON object, or
 * throw InvalidResultException when the body is not JSON.
 */
package com.amazon.clouddrive.device.net;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class JsonHttpClientTest {

    private static JsonHttpClient receive(String body) {
        JsonHttpClient client = new JsonHttpClient();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // First 3 bytes, then the rest. For {"result":"pong"} the split falls after {"r, so the
        // chunks must be joined before parsing.
        client.onDataReceived(bytes, 3);
        client.onDataReceived(Arrays.copyOfRange(bytes, 3, bytes.length), bytes.length - 3);
        return client;
    }

    @Test
    public void bodyInChunksIsOneObject() throws Exception {
        Assert.assertEquals("pong", receive("{\"result\":\"pong\"}").getResult().getString("result"));
    }

    @Test(expected = AbstractHttpClient.InvalidResultException.class)
    public void bodyThatIsNotJsonIsInvalid() throws Exception {
        receive("<html>Server Error</html>").getResult();
    }
}
