package com.ti.et.smartview.license.storage;

import java.util.Properties;

/**
 * The "key=value" contents of the stored account file.
 */
public class LicensePropertiesObject {

    private final Properties properties;

    public LicensePropertiesObject(Properties properties) {
        this.properties = properties;
    }

    /**
     * @return the value, or "" when the key is missing
     */
    public String getPropertyStringValueByKey(String key) {
        return properties.getProperty(key, "");
    }
}
