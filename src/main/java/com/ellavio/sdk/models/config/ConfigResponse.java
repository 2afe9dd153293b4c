/*
 * Gson fills these fields by name from the config reply's JSON. The class only exposes them, so a
 * field the reply leaves out keeps Java's default of zero, false or null.
 */
package com.ellavio.sdk.models.config;

import java.util.List;

/**
 * Config sent by the server. Intervals: checkForUpdate in minutes, the others in seconds.
 */
public class ConfigResponse {

    private int checkForUpdate;
    private int throttleAlert;
    private int throttleBeaconEvent;
    private int throttleCheck;
    private boolean startGeofenceUpdate;
    private int geofenceResponsiveness;
    private boolean beaconMonitoringEnabled;
    private List<String> beacons;
    private int requestTimeout;
    /**
     * Kept so the device can name the config it has in a later ConfigRequest, which lets the
     * server answer 304.
     */
    private String lastUpdateDtm;

    public int getCheckForUpdate() {
        return checkForUpdate;
    }

    public int getThrottleAlert() {
        return throttleAlert;
    }

    public int getThrottleBeaconEvent() {
        return throttleBeaconEvent;
    }

    public int getThrottleCheck() {
        return throttleCheck;
    }

    public boolean getStartGeofenceUpdate() {
        return startGeofenceUpdate;
    }

    public int getGeofenceResponsiveness() {
        return geofenceResponsiveness;
    }

    public boolean getBeaconMonitoringEnabled() {
        return beaconMonitoringEnabled;
    }

    /**
     * UUIDs of the beacons to monitor.
     */
    public List<String> getBeacons() {
        // Null when the reply has no beacons field, because Gson leaves a missing field unset.
        return beacons;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public String getLastUpdateDtm() {
        return lastUpdateDtm;
    }
}
