package com.ellavio.sdk.models.geofence;

import java.io.Serializable;

/**
 * One circular geofence as the server sends it, keyed by its id in the response map. In a change
 * list an entry marked removed only names a geofence to drop.
 */
public class GeofenceData implements Serializable {

    private double latitude;
    private double longitude;
    // Meters; a float, as the platform geofence takes it.
    private float radius;
    private boolean removed;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public boolean isRemoved() {
        return removed;
    }
}
