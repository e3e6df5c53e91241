/*
 * Checks that buildArguments percent-encodes the '=' padding in a query value as %3D instead of
 * splitting on it.
 */
package com.amazon.clouddrive.device.net;

import java.net.URI;

import org.junit.Assert;
import org.junit.Test;

public class HttpRequestBuilderTest {

    @Test
    public void uriQueryValueKeepsItsEqualsSigns() {
        HttpRequestBuilder builder = HttpRequestBuilder.fromUri(URI.create("http://127.0.0.1:26500/download?token=YWJjZA=="));
        Assert.assertEquals("token=YWJjZA%3D%3D", builder.buildArguments());
    }
}
