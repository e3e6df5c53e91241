/*
 * Checks the lookup order of Configuration. In mode prod, the key.prod value wins; in another
 * mode, the plain key answers; a missing key gives the default or null.
 */
package com.amazon.clouddrive.device.config;

import java.util.Collections;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void keyIsAnsweredForTheModeFirst() {
        Properties properties = new Properties();
        properties.setProperty("ADriveService.port", "80");
        properties.setProperty("ADriveService.port.prod", "8080");
        properties.setProperty("signRequests", "true");
        Configuration config = new PropertyConfiguration(Collections.singletonList(properties));

        config.setMode("prod");
        Assert.assertEquals(8080, config.getInteger("ADriveService.port", 1));
        config.setMode("alpha");
        Assert.assertEquals(80, config.getInteger("ADriveService.port", 1));
        Assert.assertTrue(config.getBoolean("signRequests", false));
        // With no value for either the mode key or the plain key, getInteger returns its default
        // instead of parsing.
        Assert.assertEquals(1, config.getInteger("ADriveService.missing", 1));
        Assert.assertNull(config.getValue("ADriveService.missing"));
    }
}
