/*
 * Receives geofence transition broadcasts from location services, logs the transition code, and
 * passes the unchanged intent to GeofenceTransitionsService as a queued job, which parses it
 * again.
 */
package com.ellavio.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.ellavio.sdk.Logger;

public class GeofenceEventBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        Logger.debug("GeofenceBroadcastRcvr", "Geofence transition broadcast received: " + event.getGeofenceTransition());

        // Enqueue a job
        GeofenceTransitionsService.enqueue(context, intent);
    }

}
