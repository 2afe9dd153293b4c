package com.ellavio.sdk.storage;

import android.content.Context;

import com.ellavio.sdk.models.geofence.GeofenceData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Geofencing config: the responsiveness the server asked for and the geofences last received.
 */
public class ConfigStore extends PreferenceStore {

    private static final ConfigStore INSTANCE = new ConfigStore();

    private static final Type GEOFENCES_TYPE = new TypeToken<Map<String, GeofenceData>>() {}.getType();

    private ConfigStore() {
        super("com.ellavio.sdk.ConfigStore");
    }

    public static void init(Context context) {
        setContext(context);
    }

    public static ConfigStore getInstance() {
        return INSTANCE;
    }

    /**
     * Geofence notification responsiveness in seconds, 0 until the config sets one.
     */
    public int getGeofenceResponsiveness() {
        return prefs().getInt("geofenceResponsiveness", 0);
    }

    public void setGeofenceResponsiveness(int geofenceResponsiveness) {
        edit().putInt("geofenceResponsiveness", geofenceResponsiveness).apply();
    }

    /**
     * The stored geofences by id, or null when none were stored.
     */
    public Map<String, GeofenceData> getStoredGeofences() {
        String json = prefs().getString("geofences", null);
        return json == null ? null : new Gson().<Map<String, GeofenceData>>fromJson(json, GEOFENCES_TYPE);
    }

    /**
     * Stores the geofences by id; null removes the stored ones.
     */
    public void storeGeofences(Map<String, GeofenceData> geofences) {
        if (geofences == null) {
            edit().remove("geofences").apply();
        } else {
            edit().putString("geofences", new Gson().toJson(geofences, GEOFENCES_TYPE)).apply();
        }
    }

    public void reset() {
        edit().clear().apply();
    }
}
