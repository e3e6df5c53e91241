package com.amazon.clouddrive.device.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the settings as keys and text values. A key is answered from "key.mode" first, for the
 * current mode, then from the plain key, so a mode-specific value overrides the general one.
 */
public abstract class Configuration {

    protected static Configuration sInstance;

    protected final Map<String, String> mKeyValueMap = new HashMap<String, String>();

    private String mMode;

    public static Configuration getInstance() {
        return sInstance;
    }

    /**
     * Sets the mode from the "mode" key, "prod" when there is none.
     */
    protected void setDefaults() {
        String mode = mKeyValueMap.get("mode");
        mMode = (mode == null) ? "prod" : mode;
    }

    public synchronized String getMode() {
        return mMode;
    }

    public synchronized void setMode(String mode) {
        mMode = mode;
    }

    /**
     * @return the value for the current mode, else the plain value, else null
     */
    public synchronized String getValue(String key) {
        String value = mKeyValueMap.get(key + "." + mMode);
        return (value != null) ? value : mKeyValueMap.get(key);
    }

    public String getString(String key) {
        return getValue(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getValue(key);
        return (value == null) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public int getInteger(String key, int defaultValue) {
        String value = getValue(key);
        return (value == null) ? defaultValue : Integer.parseInt(value.trim());
    }

    public synchronized void setString(String key, String value) {
        mKeyValueMap.put(key, value);
    }
}
