/*
 * Loads key-value settings from an asset properties file once, at construction, and looks them up,
 * preferring a preview variant of a key when preview mode is on.
 */
package com.galnotia.prumobile.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AssetPropertyManager {

    private static final String PROP_FILE = "config.properties";

    private final Properties properties = new Properties();

    public AssetPropertyManager(Context context) {
        AssetManager assets = context.getAssets();
        try (InputStream inS = assets.open(PROP_FILE)) {
            // A missing or unreadable file is ignored, which leaves the table empty, so every
            // lookup returns null.
            properties.load(inS);
        } catch (IOException ignored) {
        }
    }

    public String getValueFromProperties(String key) {
        boolean isPreView = Boolean.parseBoolean(properties.getProperty("IS_PREVIEW"));

        // With IS_PREVIEW "true" in any case, key "API" returns API_PREVIEW's value if that key
        // exists, and API's value otherwise.
        if (isPreView && properties.getProperty(key + "_PREVIEW") != null)
            return properties.getProperty(key + "_PREVIEW");

        return properties.getProperty(key);
    }
}
