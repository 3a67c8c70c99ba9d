/*
 * Loads one properties resource, resolved relative to the given class, into static state: first
 * /config/<particleName>.properties, then /config/application.properties, otherwise an empty set.
 * getApplicationProperty reads that state, so it must be called only after
 * loadApplicationProperties, while appProperties is no longer null.
 */
package com.gluonhq.impl.particle.util;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

public class ApplicationProperties {

    private static final Logger LOGGER = Logger.getLogger(ApplicationProperties.class.getName());

    private static Properties appProperties;

    private ApplicationProperties() {
    }

    public static void loadApplicationProperties(Class<?> cls, String particleName) {
        if (particleName != null && !particleName.isEmpty()) {
            appProperties = _loadApplicationProperties(cls, "/config/" + particleName + ".properties");
            if (appProperties != null) return;
        }
        appProperties = _loadApplicationProperties(cls, "/config/application.properties");
        if (appProperties != null) return;
        appProperties = new Properties();
    }

    public static final String getApplicationProperty(String key) {
        return (String) appProperties.get(key);
    }

    private static Properties _loadApplicationProperties(Class<?> cls, String fileName) {
        try {
            // A missing resource yields a null stream, so load throws and the catch turns it into
            // a null result meaning "try the next file".
            InputStream stream = cls.getResourceAsStream(fileName);
            Properties props = new Properties();
            props.load(stream);
            stream.close();
            LOGGER.info("Loaded application properties from " + fileName);
            return props;
        } catch (Exception e) {
            LOGGER.info("No application properties file found at '" + fileName + "'");
            return null;
        }
    }

}
