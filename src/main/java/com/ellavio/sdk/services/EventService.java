/*
 * Turns SDK events (install, location-permission answers, geofence and beacon transitions) into
 * queued background jobs and sends them to the API. The static track methods and logEvent pack the
 * event details into intent extras and queue them under one job id. onHandleWork then sends either
 * an event-log request holding only a reference id, or a full event request built from the stored
 * client and device identity. ENTER transitions are recorded with the tracker before sending, and
 * the server's event reference is stored after success; EXIT requests carry the reference and
 * dwell the tracker holds for that key. Successful install and permission events, and failed
 * installs, are announced inside the app by local broadcasts.
 */
package com.ellavio.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.ellavio.sdk.Logger;
import com.ellavio.sdk.api.ApiCallback2;
import com.ellavio.sdk.storage.EventTracker;
import com.ellavio.sdk.storage.SdkDataStore;
import com.ellavio.sdk.utils.ComponentRegistrar;
import com.ellavio.sdk.utils.LocationFormatter;
import com.ellavio.sdk.models.beacon.BeaconData;
import com.ellavio.sdk.models.event.EventLogRequest;
import com.ellavio.sdk.models.event.EventRequest;
import com.ellavio.sdk.models.event.EventType;

public class EventService extends SdkJobIntentService {

    /**
     * Tells trackEvent which branch fills in the request; it travels as a Serializable extra,
     * which enums support, and is absent for install and permission intents.
     */
    public enum ServiceType {GEOFENCE, BEACON}

    /**
     * Queues an INSTALL event. On success the tracker is marked install-complete and an
     * install-success broadcast goes out; on error an install-failed broadcast goes out instead.
     */
    public static void trackInstall(Context context) {
        Intent i = new Intent(context, EventService.class);
        i.putExtra("com.ellavio.sdkng.EVENT_TYPE", EventType.INSTALL.toString());
        enqueue(context, i);
    }

    /**
     * true queues LOCATION_PERMISSION_GRANTED and false queues LOCATION_PERMISSION_DENIED; each
     * produces its own local broadcast, but only after the API accepts it.
     */
    public static void trackLocationPermission(Context context, boolean response) {
        Intent i = new Intent(context, EventService.class);
        i.putExtra("com.ellavio.sdkng.EVENT_TYPE", response ? EventType.LOCATION_PERMISSION_GRANTED.toString() : EventType.LOCATION_PERMISSION_DENIED.toString());
        enqueue(context, i);
    }

    /**
     * The Location is stored under the GEOFENCE key and later formatted into the request's
     * location string by handleGeoFenceEvents; the GEOFENCE service type routes the job to that
     * method.
     */
    public static void trackGeofenceEvent(Context context, String geofenceId, Location location, EventType eventType) {
        Intent i = new Intent(context, EventService.class);
        i.putExtra("com.ellavio.sdkng.GEOFENCE_ID", geofenceId);
        i.putExtra("com.ellavio.sdkng.EVENT_TYPE", eventType.toString());
        i.putExtra("com.ellavio.sdkng.GEOFENCE", location);
        i.putExtra("com.ellavio.sdkng.EVENTSERVICETYPE", ServiceType.GEOFENCE);
        enqueue(context, i);
    }


    /**
     * trackEvent reads BeaconData back with getSerializableExtra and casts it, so whatever is put
     * in here has to come back out through that call.
     */
    public static void trackBeaconEvent(Context context, BeaconData data, EventType eventType) {
        Intent i = new Intent(context, EventService.class);
        i.putExtra("com.ellavio.sdkng.BEACONDATA", data);
        i.putExtra("com.ellavio.sdkng.EVENT_TYPE", eventType.toString());
        i.putExtra("com.ellavio.sdkng.EVENTSERVICETYPE", ServiceType.BEACON);
        enqueue(context, i);
    }

    /**
     * Queues a log-only job: the ACTION_LOG flag makes onHandleWork skip the event request and
     * send an EventLogRequest carrying just this reference id, with no event type.
     */
    public static void logEvent(Context context, String eventRefId) {
        Intent i = new Intent(context, EventService.class);
        i.putExtra("com.ellavio.sdkng.ACTION_LOG", true);
        i.putExtra("com.ellavio.sdkng.EVENT_REF_ID", eventRefId);
        enqueue(context, i);
    }

    private static void enqueue(Context context, Intent intent) {
        // All EventService work shares job id 101. JobIntentService expects one id per service
        // class, and the other services here use 100 and 102 to 106.
        enqueueWork(context, EventService.class, 101, intent);
    }

    /**
     * The enabled check comes before the log/track split, so when tracking is off both kinds of
     * intent are dropped here and never re-queued.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // Check if event tracking is enabled
        if (!EventTracker.getInstance().isEnabled()) {
            Logger.info("TrackEventIS", "Event tracking disabled" + intent);
            return;
        }

        // Log intents only carry an event reference id

        boolean isLogIntent = intent.getBooleanExtra("com.ellavio.sdkng.ACTION_LOG", false);

        if (isLogIntent) {
            logEventReference(intent);
            return;
        }

        trackEvent(intent);
    }

    /**
     * Builds one EventRequest from the data store's identity fields plus the event type string,
     * adds geofence or beacon details by service type, then sends it; the callbacks decide which
     * broadcasts go out and what the tracker keeps.
     */
    private void trackEvent(@NonNull Intent intent) {
        Logger.info("TrackEventIS", "Tracking event" + intent);
        final String geofenceId = intent.getStringExtra("com.ellavio.sdkng.GEOFENCE_ID");
        // Null for any intent not built by trackBeaconEvent; only the BEACON branch and the BEACON
        // part of onSuccess read it.
        final BeaconData beaconData = (BeaconData) intent.getSerializableExtra("com.ellavio.sdkng.BEACONDATA");
        final String eventType = intent.getStringExtra("com.ellavio.sdkng.EVENT_TYPE");
        // Kept with this event for its callback. Install and permission intents carry no
        // EVENTSERVICETYPE, so it is null for them and neither branch runs.
        final ServiceType serviceType = (ServiceType) intent.getSerializableExtra("com.ellavio.sdkng.EVENTSERVICETYPE");
        SdkDataStore dataStore = SdkDataStore.getInstance();

        EventRequest request = new EventRequest();
        request.setClientId(dataStore.getClientId());
        request.setAsset(dataStore.getAsset());
        request.setClientCode(dataStore.getClientCode());
        request.setDeviceId(dataStore.getDeviceId());
        request.setSessionId(dataStore.getSessionId());

        request.setEventType(eventType);

        if (serviceType == ServiceType.GEOFENCE) {
            handleGeoFenceEvents(intent, geofenceId, eventType, request);
        } else if (serviceType == ServiceType.BEACON) {
            //Handle Beacon Information
            String uniquekey = beaconData.getUniqueKey();
            // An empty unique key leaves the beacon fields unset and skips every tracker call
            // below; for example, ENTER with key "" sends only the identity fields and the event
            // type.
            if (!"".equals(uniquekey)) {
                request.setBeaconId(beaconData.getUuid());
                request.setBeaconMajor(beaconData.getMajor());
                request.setBeaconMinor(beaconData.getMinor());
            }

            //Check if this is an ENTER event
            if (!"".equals(uniquekey) && EventType.ENTER.toString().equals(eventType)) {
                // The entry is recorded before the send; the server's reference for the same key
                // is stored only after the API succeeds, through saveBeaconEntry.
                EventTracker.getInstance().recordBeaconEntry(uniquekey);
            }

            //Check if this is an EXIT event
            if (!"".equals(uniquekey) && EventType.EXIT.toString().equals(eventType)) {
                // The EXIT request carries whatever reference and dwell the tracker returns for
                // this key, tying it to the earlier ENTER for the same beacon.
                request.setEventReference(EventTracker.getInstance().getBeaconEventReference(uniquekey));
                request.setDwell(EventTracker.getInstance().getBeaconDwell(uniquekey));
            }
        }


        // The request blocks until the reply is read, and every follow-up step happens in these callbacks.
        ApiClient.sendRequest(request, new ApiCallback2<String>() {
            @Override
            public void onSuccess(String eventReference) {

                Logger.info("TrackEventIS", "Track event: " + eventType + " Successful event id:" + eventReference);

                // These broadcasts go through LocalBroadcastManager, so only receivers registered
                // in this app process see them.
                if (EventType.LOCATION_PERMISSION_GRANTED.toString().equals(eventType)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("ACTION_INTENT_PERMISSION_SUCCESS");
                    LocalBroadcastManager.getInstance(EventService.this).sendBroadcast(broadcastIntent);
                }
                if (EventType.LOCATION_PERMISSION_DENIED.toString().equals(eventType)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("ACTION_INTENT_PERMISSION_FAILED");
                    LocalBroadcastManager.getInstance(EventService.this).sendBroadcast(broadcastIntent);
                }
                if (EventType.INSTALL.toString().equals(eventType)) {
                    // The tracker is marked before the broadcast, so a receiver of install-success
                    // already sees install as complete.
                    EventTracker.getInstance().markInstallComplete();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("ACTION_INTENT_INSTALL_SUCCESS");
                    LocalBroadcastManager.getInstance(EventService.this).sendBroadcast(broadcastIntent);
                }

                // Both ENTER and EXIT reach the save helpers, but they store only on ENTER, so the
                // reference returned for an EXIT is not kept.
                if (serviceType == ServiceType.GEOFENCE) {
                    if (EventType.ENTER.toString().equals(eventType) || EventType.EXIT.toString().equals(eventType)) {
                        saveGeofenceEntry(eventType, geofenceId, eventReference);
                    }
                } else if (serviceType == ServiceType.BEACON) {
                    if (EventType.ENTER.toString().equals(eventType) || EventType.EXIT.toString().equals(eventType)) {
                        saveBeaconEntry(eventType, beaconData.getUniqueKey(), eventReference);
                    }
                }
            }

            @Override
            public void onNotFound(JsonElement error) {
                // Not-found is only logged; no broadcast is sent, so an install listener hears
                // neither success nor failure in this case.
                Logger.error("TrackEventIS", "Failed to track event, API returned: not found");
            }

            @Override
            public void onError(boolean recoverable, Throwable e) {
                Logger.error("TrackEventIS", "Failed to track event: ", e);
                // Only INSTALL reports failure to the app; failed permission and transition events
                // are just logged.
                if (EventType.INSTALL.toString().equals(eventType)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("ACTION_INTENT_INSTALL_FAILED");
                    LocalBroadcastManager.getInstance(EventService.this).sendBroadcast(broadcastIntent);
                }
            }

            @Override
            public void onUnauthorized() {
                // An unauthorized reply triggers device re-registration; this event itself is not
                // sent again from here.
                ComponentRegistrar.reregisterDevice(EventService.this);
            }
        });
    }
    

    /**
     * Fills the geofence parts of the request. An empty id skips the id field and every tracker
     * call, but a transition location, when present, is still added.
     */
    private void handleGeoFenceEvents(@NonNull Intent intent, String geofenceId, String eventType, EventRequest request) {

        Location transitionLocation = intent.getParcelableExtra("com.ellavio.sdkng.GEOFENCE");

        if (!"".equals(geofenceId)) {
            request.setGeofenceId(geofenceId);
        }

        // Check if this is an ENTER event
        if (!"".equals(geofenceId) && (EventType.ENTER.toString().equals(eventType))) {
            // Recorded before sending, mirroring the beacon path; the server's reference is stored
            // later by saveGeofenceEntry on success.
            EventTracker.getInstance().recordGeofenceEntry(geofenceId);
        }

        // Check if this is an EXIT event
        if (!"".equals(geofenceId) && (EventType.EXIT.toString().equals(eventType))) {
            // For EXIT, attaches the reference and dwell the tracker holds for this geofence id.
            request.setEventReference(EventTracker.getInstance().getGeofenceEventReference(geofenceId));
            request.setDwell(EventTracker.getInstance().getGeofenceDwell(geofenceId));
        }


        if (transitionLocation != null) {
            // A missing Location simply leaves the location string unset.
            request.setLocationString(LocationFormatter.format(transitionLocation));
        }
    }

    /**
     * Sends the same identity fields as trackEvent but only an event reference; each outcome is
     * logged, and an unauthorized reply re-registers the device.
     */
    private void logEventReference(@NonNull Intent intent) {
        Logger.info("TrackEventIS", "Tracking event" + intent);

        final String eventRefId = intent.getStringExtra("com.ellavio.sdkng.EVENT_REF_ID");

        SdkDataStore dataStore = SdkDataStore.getInstance();

        EventLogRequest request = new EventLogRequest();
        request.setClientId(dataStore.getClientId());
        request.setAsset(dataStore.getAsset());
        request.setClientCode(dataStore.getClientCode());
        request.setDeviceId(dataStore.getDeviceId());
        request.setSessionId(dataStore.getSessionId());

        request.setEventReference(eventRefId);

        ApiClient.sendRequest(request, new ApiCallback2<String>() {
            @Override
            public void onSuccess(String response) {
                Logger.info("TrackEventIS", "Log event successful for event ref id:" + eventRefId);
            }

            @Override
            public void onNotFound(JsonElement error) {
                Logger.error("TrackEventIS", "Failed to log event, the API returned: not found");
            }

            @Override
            public void onError(boolean recoverable, Throwable e) {
                Logger.error("TrackEventIS", "Failed to track event: ", e);
            }

            @Override
            public void onUnauthorized() {
                ComponentRegistrar.reregisterDevice(EventService.this);
            }
        });
    }

    /**
     * Stores the server reference under the beacon key for ENTER only; any other event type
     * returns without change.
     */
    private void saveBeaconEntry(String eventType, String uniqueKey, String value) {

        if (EventType.ENTER.toString().equals(eventType)) {
            EventTracker.getInstance().storeBeaconEntry(uniqueKey, value);
        }
    }

    /**
     * Same rule as saveBeaconEntry: only ENTER stores the reference, keyed by geofence id.
     */
    private void saveGeofenceEntry(String eventType, String geofenceId, String value) {

        if (EventType.ENTER.toString().equals(eventType)) {

            EventTracker.getInstance().storeGeofenceEntry(geofenceId, value);
        }
    }
}
