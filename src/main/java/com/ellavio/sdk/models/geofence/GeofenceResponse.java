package com.ellavio.sdk.models.geofence;

import java.util.Map;

/**
 * Geofence list from the server, keyed by geofence id, with the seconds until the next check and
 * the radius in meters of the refresh trigger around the device.
 */
public class GeofenceResponse {

    private int checkForGeofence;
    private int checkGeofenceRange;
    private Map<String, GeofenceData> geofences;

    public int getCheckForGeofence() {
        return checkForGeofence;
    }

    public int getCheckGeofenceRange() {
        return checkGeofenceRange;
    }

    public Map<String, GeofenceData> getGeofences() {
        return geofences;
    }
}
