package com.ellavio.sdk.utils;

import android.location.Location;

import java.util.Locale;

/**
 * A location as the server reads it: "latitude,longitude".
 */
public final class LocationFormatter {

    private LocationFormatter() {
    }

    /**
     * Returns null for a null location.
     */
    public static String format(Location location) {
        if (location == null) {
            return null;
        }
        return String.format(Locale.US, "%.6f,%.6f", location.getLatitude(), location.getLongitude());
    }
}
