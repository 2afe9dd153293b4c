package com.ellavio.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.ellavio.sdk.Logger;
import com.ellavio.sdk.jobs.GeofenceJob;

import java.util.List;

/**
 * Job service (job id 100) that turns geofence transitions into NotificationService work.
 */
public class GeofenceTransitionsService extends SdkJobIntentService {

    public static void enqueue(Context context, Intent intent) {
        enqueueWork(context, GeofenceTransitionsService.class, 100, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // If the event has an error, no transition is processed; only the error code is logged.
        if (geofencingEvent.hasError()) {
            Logger.warning("GeofenceTransitionsService", "Error code: " + geofencingEvent.getErrorCode());
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was one of the transitions we're interested in.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT
                || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {

            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // There can be several geofences registered, therefore we loop though them
            for (Geofence g : triggeringGeofences) {

                // The refresh trigger is not a real geofence. Crossing it schedules a geofence
                // refresh; the geofences after it in this event's list are still handled.
                if ("com.ellavio.sdk.GEOFENCE_REFRESH_TRIGGER_ID".equals(g.getRequestId())) {
                    scheduleGeofenceRefresh();
                    continue;
                }

                handleGeofence(geofencingEvent, geofenceTransition, g);
            }
        } else {
            // Log the error.
            Logger.warning("GeofenceTransitionsService", "PulseGeofence transition error: invalid transition type" + geofenceTransition);
        }
    }

    private void handleGeofence(GeofencingEvent event, int transition, Geofence geofence) {
        // Hand the triggered geofence over to the notification service
        sendGeofenceNotification(transition, geofence.getRequestId(), event.getTriggeringLocation());
    }

    private void sendGeofenceNotification(int transition, String id, Location location) {
        Intent i = new Intent(this, NotificationService.class);
        i.putExtra("com.ellavio.sdkng.NOTIFICATIONTYPE", NotificationService.NotificationType.GEOFENCE);
        // These extra keys must match the ones NotificationService reads.
        i.putExtra("com.ellavio.sdkng.GEOFENCE_ID", id);
        i.putExtra("com.ellavio.sdkng.TRANSITION", transition);
        i.putExtra("com.ellavio.sdkng.GEOFENCE_EVENT_LOCATION", location);
        NotificationService.startNotificationWork(this, i);
    }

    private void scheduleGeofenceRefresh() {
        GeofenceJob.schedule(30, 1);
    }
}
