package com.zalvotor.configuration;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads application.properties from the classpath root; a system property of the same key
 * overrides a value.
 */
public final class PropertiesLoader {

    private PropertiesLoader() {
    }

    public static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = PropertiesLoader.class.getResourceAsStream("/application.properties")) {
            // A missing resource leaves the properties empty.
            if (in != null) {
                properties.load(in);
            }
        } catch (Exception e) {
            // A failed read is only printed; the method still returns the properties.
            e.printStackTrace();
        }
        for (String key : properties.stringPropertyNames()) {
            // Only keys present in the file can be overridden; a system property for any other key
            // is ignored.
            properties.setProperty(key, System.getProperty(key, properties.getProperty(key)));
        }
        return properties;
    }
}
