package com.ellavio.sdk.storage;

import android.content.Context;

import java.util.concurrent.TimeUnit;

/**
 * Notification throttle: after a campaign is presented, no other is requested for throttleAlert
 * seconds (events are still tracked).
 */
public class ThrottleSettings extends PreferenceStore {

    private static final ThrottleSettings INSTANCE = new ThrottleSettings();

    private ThrottleSettings() {
        super("com.ellavio.sdk.ThrottleSettings");
    }

    public static void init(Context context) {
        setContext(context);
    }

    public static ThrottleSettings getInstance() {
        return INSTANCE;
    }

    public boolean isThrottled() {
        long until = prefs().getLong("throttledUntil", 0);
        return System.currentTimeMillis() < until;
    }

    public void startThrottle() {
        long duration = TimeUnit.SECONDS.toMillis(prefs().getInt("throttleAlert", 0));
        edit().putLong("throttledUntil", System.currentTimeMillis() + duration).apply();
    }

    /**
     * Seconds without a new campaign after one is presented.
     */
    public void setThrottleAlert(int throttleAlert) {
        edit().putInt("throttleAlert", throttleAlert).apply();
    }

    /**
     * Seconds between two events of one beacon, as the config sends it.
     */
    public void setThrottleBeaconEvent(int throttleBeaconEvent) {
        edit().putInt("throttleBeaconEvent", throttleBeaconEvent).apply();
    }

    public void reset() {
        edit().clear().apply();
    }
}
