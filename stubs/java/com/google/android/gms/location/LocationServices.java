// Stand-in for com.google.android.gms.location.LocationServices (Google Play services location),
// whose geofencing needs the device's location service. Only the member the project calls.
package com.google.android.gms.location;

import android.content.Context;

/**
 * Entry point to the location APIs.
 */
public class LocationServices {

    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
