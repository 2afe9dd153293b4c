package com.ellavio.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Event bookkeeping: whether tracking is enabled, whether the install event was accepted, the
 * conversion (the event of the last campaign presented), and per geofence id or beacon key the
 * time of entry and the reference the server gave the ENTER event, which the EXIT carries back
 * together with the dwell.
 */
public class EventTracker extends PreferenceStore {

    private static final EventTracker INSTANCE = new EventTracker();

    private static final String GEOFENCE = "geofence:";
    private static final String BEACON = "beacon:";

    private EventTracker() {
        super("com.ellavio.sdk.EventTracker");
    }

    public static void init(Context context) {
        setContext(context);
    }

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void enable() {
        edit().putBoolean("enabled", true).apply();
    }

    public void disable() {
        edit().putBoolean("enabled", false).apply();
    }

    /**
     * Tracking is enabled until disabled.
     */
    public boolean isEnabled() {
        return prefs().getBoolean("enabled", true);
    }

    public void markInstallComplete() {
        edit().putBoolean("installComplete", true).apply();
    }

    public void markInstallPending() {
        edit().remove("installComplete").apply();
    }

    public boolean isInstallComplete() {
        return prefs().getBoolean("installComplete", false);
    }

    /**
     * Keeps the event of a presented campaign as the current conversion.
     */
    public void storeEvent(String event) {
        edit().putString("conversionId", event).apply();
    }

    /**
     * The current conversion, "" when there is none.
     */
    public String getConversionId() {
        return prefs().getString("conversionId", "");
    }

    public void recordGeofenceEntry(String geofenceId) {
        recordEntry(GEOFENCE + geofenceId);
    }

    public void recordBeaconEntry(String beaconKey) {
        recordEntry(BEACON + beaconKey);
    }

    public void storeGeofenceEntry(String geofenceId, String eventReference) {
        edit().putString("ref." + GEOFENCE + geofenceId, eventReference).apply();
    }

    public void storeBeaconEntry(String beaconKey, String eventReference) {
        edit().putString("ref." + BEACON + beaconKey, eventReference).apply();
    }

    /**
     * The reference of the geofence's ENTER event, or null.
     */
    public String getGeofenceEventReference(String geofenceId) {
        return prefs().getString("ref." + GEOFENCE + geofenceId, null);
    }

    public String getBeaconEventReference(String beaconKey) {
        return prefs().getString("ref." + BEACON + beaconKey, null);
    }

    /**
     * Seconds since the geofence was entered, 0 when no entry was recorded.
     */
    public int getGeofenceDwell(String geofenceId) {
        return dwell(GEOFENCE + geofenceId);
    }

    public int getBeaconDwell(String beaconKey) {
        return dwell(BEACON + beaconKey);
    }

    /**
     * Forgets the entry and the event reference of a geofence that was left.
     */
    public void untrackGeofence(String geofenceId) {
        edit().remove("entry." + GEOFENCE + geofenceId).remove("ref." + GEOFENCE + geofenceId).apply();
    }

    /**
     * Forgets every entry and event reference; the enabled flag, install state and conversion stay.
     */
    public void reset() {
        SharedPreferences.Editor editor = edit();
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith("entry.") || key.startsWith("ref.")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    private void recordEntry(String key) {
        edit().putLong("entry." + key, System.currentTimeMillis()).apply();
    }

    private int dwell(String key) {
        long entered = prefs().getLong("entry." + key, 0);
        return entered == 0 ? 0 : (int) ((System.currentTimeMillis() - entered) / 1000);
    }
}
