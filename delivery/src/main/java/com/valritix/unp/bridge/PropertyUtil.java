/*
 * Loads ebpp.properties once, from the directory named by the rnip.properties.path system
 * property, and serves its values through a lazily created shared instance.
 */
package com.valritix.unp.bridge;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class PropertyUtil {
    protected Properties props = null;
    private static PropertyUtil instance = null;

    /**
     * Synchronized so that concurrent first calls build only one instance; if loading fails,
     * instance stays null and the next call tries again.
     */
    public static synchronized PropertyUtil getInstance() throws FileNotFoundException,
            IOException {

        // If instance is null, then create a new instance
        if (instance == null) {
            instance = new PropertyUtil();
        }
        return instance;
    }

    protected PropertyUtil() throws FileNotFoundException, IOException {
        String config = System.getProperty("rnip.properties.path") +
                "/ebpp.properties";
        props = new Properties();
        FileInputStream in = new FileInputStream(config);
        try {
            props.load(in);
        } finally {
            in.close();
        }
    }

    public String getProperty(String propertyName) {
        // A missing key yields an empty string rather than null.
        return props.getProperty(propertyName, "");
    }
}
