package com.amazon.clouddrive.device.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * A Configuration class that only uses properties as the source of values.
 * There is no provision for reading environment variables or system properties. 
 */
public final class PropertyConfiguration extends Configuration {
    
    /**
     * Use this constructor to create a Configuration object containing only values from
     * the provided properties. There is no provision to add environment variables or 
     * system properties.
     * @param propertiesList the properties to use for this Configuration
     */
    public PropertyConfiguration(List<Properties> propertiesList) {
        // Later property lists override earlier ones for the same key, so test properties added
        // after the base ones take precedence.
        for(Properties properties : propertiesList) {
            for(Map.Entry<Object, Object> entry : properties.entrySet()) {
                // Every key and value must be a String; any other type throws ClassCastException
                // here.
                mKeyValueMap.put((String)entry.getKey(), (String)entry.getValue());
            }
        }
        setDefaults();
    }
    
    /**
     * Initializes the configuration with simple properties-based configuration
     */
    public static synchronized void initialize() {
        initialize("configuration.properties", null);
    }
    
    /**
     * Initializes the configuration with simple properties-based configuration
     * to be used by tests.
     */
    public static synchronized void initForTest() {
        initialize("configuration.properties", "test.properties");
    }

    /**
     * Initializes the configuration using the given base and test properties
     * @param basePropertiesFile base properties file
     * @param testPropertiesFile test properties file. Can be blank or null.
     */
    public static synchronized void initialize(String basePropertiesFile, String testPropertiesFile) {
        // Only the first call builds the instance. Later calls with other files are ignored, so
        // initForTest after initialize does not add test properties.
        if(sInstance == null) {
            List<Properties> propertiesList = new ArrayList<>();
            // Add base properties
            Properties baseProperties = PropertyLoader.loadProperties(basePropertiesFile);
            propertiesList.add(baseProperties);
            
            // Add config override properties
            if (StringUtils.isNotEmpty(testPropertiesFile)) {
                // This list is added after the base list, so its keys win when the constructor
                // merges them.
                Properties testProperties = PropertyLoader.loadProperties(testPropertiesFile);
                propertiesList.add(testProperties);
            }
            
            sInstance = new PropertyConfiguration(propertiesList);
        }
    }
}
