package com.amazon.clouddrive.device.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a properties file from the classpath.
 */
public final class PropertyLoader {

    private PropertyLoader() {
    }

    /**
     * @param name the resource name, e.g. "configuration.properties"
     * @return its properties
     * @throws IllegalArgumentException when the resource is missing or can't be read
     */
    public static Properties loadProperties(String name) {
        Properties properties = new Properties();
        try (InputStream in = PropertyLoader.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalArgumentException("Missing resource: " + name);
            }
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read resource: " + name, e);
        }
        return properties;
    }
}
