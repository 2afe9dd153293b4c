package com.ellavio.sdk.beacons;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ellavio.sdk.models.beacon.BeaconData;
import com.ellavio.sdk.services.NotificationService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps which beacons the device is in, across scan windows and service instances. A beacon is
 * entered when a scan window first sees it and exited at the end of the first window that does not
 * see it; each transition goes to NotificationService. The outcome of the last window drives the
 * scan backoff.
 */
public class BeaconRegionStore {

    private static final String PREFS = "com.ellavio.sdk.BeaconRegionStore";
    private static final String ENTERED = "entered";
    private static final String WINDOW_SEEN = "window_seen";
    private static final String WINDOW_ENTERED = "window_entered";
    private static final String CLOSE_TO_SAME = "close_to_same";
    private static final String NONE_NEARBY = "none_nearby";

    private static final int TRANSITION_ENTER = 1;
    private static final int TRANSITION_EXIT = 2;

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public BeaconRegionStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized boolean hasEnteredBeacons() {
        return !getEntered().isEmpty();
    }

    /**
     * A beacon seen in the current window; the first sighting enters it.
     */
    public synchronized void onBeaconDetected(BeaconData beaconData) {
        String key = beaconData.getUniqueKey();

        Set<String> seen = new HashSet<>(prefs.getStringSet(WINDOW_SEEN, new HashSet<String>()));
        seen.add(key);
        SharedPreferences.Editor editor = prefs.edit().putStringSet(WINDOW_SEEN, seen);

        Map<String, BeaconData> entered = getEntered();
        if (!entered.containsKey(key)) {
            entered.put(key, beaconData);
            editor.putString(ENTERED, gson.toJson(entered)).putBoolean(WINDOW_ENTERED, true);
            sendTransition(beaconData, TRANSITION_ENTER);
        }
        editor.apply();
    }

    /**
     * Ends the scan window: entered beacons it did not see are exited. The device is close to the
     * same beacon when the window saw beacons and entered none of them, and no beacons are nearby
     * when it saw none.
     */
    public synchronized void exitEnteredBeacons() {
        Set<String> seen = prefs.getStringSet(WINDOW_SEEN, new HashSet<String>());

        Map<String, BeaconData> entered = getEntered();
        Map<String, BeaconData> stillEntered = new LinkedHashMap<>();
        for (Map.Entry<String, BeaconData> entry : entered.entrySet()) {
            if (seen.contains(entry.getKey())) {
                stillEntered.put(entry.getKey(), entry.getValue());
            } else {
                sendTransition(entry.getValue(), TRANSITION_EXIT);
            }
        }

        prefs.edit()
                .putString(ENTERED, gson.toJson(stillEntered))
                .putBoolean(CLOSE_TO_SAME, !seen.isEmpty() && !prefs.getBoolean(WINDOW_ENTERED, false))
                .putBoolean(NONE_NEARBY, seen.isEmpty())
                .remove(WINDOW_SEEN)
                .remove(WINDOW_ENTERED)
                .apply();
    }

    public synchronized boolean isCloseToSameBeacon() {
        return prefs.getBoolean(CLOSE_TO_SAME, false);
    }

    public synchronized boolean noBeaconsNearby() {
        return prefs.getBoolean(NONE_NEARBY, true);
    }

    private Map<String, BeaconData> getEntered() {
        return gson.fromJson(prefs.getString(ENTERED, "{}"), new TypeToken<LinkedHashMap<String, BeaconData>>() {
        }.getType());
    }

    private void sendTransition(BeaconData beaconData, int transition) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra("com.ellavio.sdkng.NOTIFICATIONTYPE", NotificationService.NotificationType.BEACON);
        intent.putExtra("com.ellavio.sdkng.BEACON_DATA", beaconData);
        intent.putExtra("com.ellavio.sdkng.TRANSITION", transition);
        NotificationService.startNotificationWork(context, intent);
    }
}
