package com.ellavio.sdk.storage;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Beacon scanning settings. A scan listens for getScanInterval() seconds; the next one starts
 * getScanningInterval() seconds later plus a backoff that grows by its step while the device
 * stays close to the same beacon or sees none, up to the limit the config sets (throttleCheck).
 */
public class BeaconBackoffSettings extends PreferenceStore {

    private static final BeaconBackoffSettings INSTANCE = new BeaconBackoffSettings();

    /** Length of one scan window, in seconds. */
    private static final int SCAN_WINDOW = 10;
    /** Growth of either backoff per scan, in seconds. */
    private static final int BACKOFF_STEP = 30;

    private BeaconBackoffSettings() {
        super("com.ellavio.sdk.BeaconBackoffSettings");
    }

    public static void init(Context context) {
        setContext(context);
    }

    public static BeaconBackoffSettings getInstance() {
        return INSTANCE;
    }

    public int getScanInterval() {
        return SCAN_WINDOW;
    }

    /**
     * Seconds between two scans (60 until the app sets one).
     */
    public int getScanningInterval() {
        return prefs().getInt("scanningInterval", 60);
    }

    public void setScanningInterval(int scanningInterval) {
        edit().putInt("scanningInterval", scanningInterval).apply();
    }

    /**
     * UUIDs of the beacons to monitor, or null when the config sent none.
     */
    public List<String> getBeacons() {
        String json = prefs().getString("beacons", null);
        return json == null ? null : new Gson().<List<String>>fromJson(json, new TypeToken<List<String>>() {}.getType());
    }

    public void setBeacons(List<String> beacons) {
        edit().putString("beacons", beacons == null ? null : new Gson().toJson(beacons)).apply();
    }

    /**
     * Upper bound of both backoffs in seconds (300 until the config sets one).
     */
    public void setThrottleCheck(int throttleCheck) {
        edit().putInt("throttleCheck", throttleCheck).apply();
    }

    public int getCloseBackoffLimit() {
        return prefs().getInt("throttleCheck", 300);
    }

    public int getCloseBackoffValue() {
        return prefs().getInt("closeBackoff", 0);
    }

    public int getCloseBackoffStep() {
        return BACKOFF_STEP;
    }

    public void setCloseBackoff(int closeBackoff) {
        edit().putInt("closeBackoff", closeBackoff).apply();
    }

    public void resetCloseBackoff() {
        edit().remove("closeBackoff").apply();
    }

    public int getNoBeaconBackoffLimit() {
        return prefs().getInt("throttleCheck", 300);
    }

    public int getNoBeaconBackoffValue() {
        return prefs().getInt("noBeaconBackoff", 0);
    }

    public int getNoBeaconBackoffStep() {
        return BACKOFF_STEP;
    }

    public void setNoBeaconBackoff(int noBeaconBackoff) {
        edit().putInt("noBeaconBackoff", noBeaconBackoff).apply();
    }

    public void resetNoBeaconBackoff() {
        edit().remove("noBeaconBackoff").apply();
    }

    public void reset() {
        edit().clear().apply();
    }
}
