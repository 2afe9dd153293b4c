/*
 * Turns a geofence or beacon transition into a server request for a campaign notification.
 * onHandleWork reads the transition from intent extras. While ThrottleSettings reports a throttle,
 * it only tracks the event through EventService. Otherwise it fills a NotificationRequest with
 * session data from SdkDataStore, adds region flags, dwell and exit references from the
 * EventTracker set in onCreate, and hands the request to loadNotification. The asynchronous
 * callback presents the campaign, starts the throttle, stores or untracks the region, and onFinish
 * re-registers the SDK components.
 */
package com.ellavio.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.gson.JsonElement;
import com.ellavio.sdk.Logger;
import com.ellavio.sdk.api.CompletableApiCallback;
import com.ellavio.sdk.storage.EventTracker;
import com.ellavio.sdk.storage.SdkDataStore;
import com.ellavio.sdk.storage.ThrottleSettings;
import com.ellavio.sdk.utils.ComponentRegistrar;
import com.ellavio.sdk.utils.LocationFormatter;
import com.ellavio.sdk.models.beacon.BeaconData;
import com.ellavio.sdk.models.event.EventType;
import com.ellavio.sdk.models.notification.CampaignMessage;
import com.ellavio.sdk.models.notification.CampaignType;
import com.ellavio.sdk.models.notification.NotificationRequest;
import com.ellavio.sdk.models.notification.NotificationResponse;
import com.ellavio.sdk.services.presenter.NotificationPresenter;

import java.util.Locale;

/**
 * Presents push notifications based on geofence and beacon events
 */
public class NotificationService extends com.ellavio.sdk.services.SdkJobIntentService {

    /**
     * Only BEACON selects beacon handling; any other value, including a missing extra read as
     * null, takes the geofence path.
     */
    public enum NotificationType {
        GEOFENCE, BEACON
    }

    /**
     * This is set in onCreate, which the service runs before onHandleWork; the helpers and the API
     * callbacks all use it.
     */
    private EventTracker eventTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        eventTracker = EventTracker.getInstance();
    }

    /**
     * Work is queued under job ID 102; SegmentService uses 105.
     */
    public static void startNotificationWork(@NonNull Context context, @NonNull final Intent intent) {
        enqueueWork( context, NotificationService.class, 102, intent );
    }

    @Override
    protected void onHandleWork( @NonNull Intent intent ) {
        // These keys use the "com.ellavio.sdkng." prefix, not "com.ellavio.sdk.", so senders must
        // match them exactly.
        NotificationType notificationType = (NotificationType) intent.getSerializableExtra( "com.ellavio.sdkng.NOTIFICATIONTYPE" );
        BeaconData beaconData = (BeaconData) intent.getSerializableExtra( "com.ellavio.sdkng.BEACON_DATA" );
        String geofenceId = intent.getStringExtra( "com.ellavio.sdkng.GEOFENCE_ID" );
        // A missing extra gives 0.
        int geofenceTransition = intent.getIntExtra( "com.ellavio.sdkng.TRANSITION", 0 /* UNDEFINED */ );
        // When there is no beacon data, this is an empty string rather than null, so logs and
        // tracker keys get "".
        String keyPrefixedBeaconId = beaconData != null ? beaconData.getUniqueKey() : "";
        Location location = intent.getParcelableExtra( "com.ellavio.sdkng.GEOFENCE_EVENT_LOCATION" );

        // Only transition 1 maps to ENTER. Every other value, including the default 0, becomes
        // EXIT.
        EventType eventType = geofenceTransition == 1 /* ENTER */ ? EventType.ENTER : EventType.EXIT;

        // Handle event (throttle)
        if ( ThrottleSettings.getInstance().isThrottled() ) {
            // still within throttle, track the event but don't present a notification
            if ( isBeacon(notificationType) ) {
                String template = "Beacon: Event Called (%s): %d";
                Logger.debug( "NotificationServiceIS", String.format(Locale.getDefault(), template, keyPrefixedBeaconId, geofenceTransition) );
                EventService.trackBeaconEvent( this, beaconData,  eventType );
            } else {
                String template = "Geofence: Event Called (%s): %d";
                Logger.debug( "NotificationServiceIS", String.format(Locale.getDefault(), template, geofenceId, geofenceTransition) );
                EventService.trackGeofenceEvent( this, geofenceId, location,  eventType );
            }
            // No request is sent on this path, so the throttle is not restarted and EventTracker
            // stores no entry.
            return;
        }

        // build request data
        SdkDataStore dataStore = SdkDataStore.getInstance();
        final NotificationRequest requestData = new NotificationRequest();
        requestData.setClientId( dataStore.getClientId() );
        requestData.setAsset( dataStore.getAsset() );
        requestData.setClientCode( dataStore.getClientCode() );
        requestData.setDeviceId( dataStore.getDeviceId() );
        requestData.setSessionId( dataStore.getSessionId() );
        // A BEACON type with null beaconData still reaches loadNotification, but the request
        // carries no beacon fields or region flags, and the beacon key is "".
        if ( isBeacon(notificationType ) ) {
            if ( beaconData != null ) {
                showBeaconNotification( requestData, beaconData, geofenceTransition );
            }
        } else {
            showGeofenceNotification( requestData, location, geofenceId, geofenceTransition );
        }

        // Runs for both types, after the request has its region details.
        loadNotification( requestData, geofenceId, keyPrefixedBeaconId, notificationType, geofenceTransition );
    }

    private void showGeofenceNotification(@NonNull NotificationRequest requestData, @NonNull Location location, @NonNull String geofenceId, @NonNull int geofenceTransition ) {
        String logString = "Geofence: Notification Called (%s): %d";

        Logger.debug( "NotificationServiceIS", String.format(Locale.getDefault(), logString, geofenceId, geofenceTransition) );

        requestData.setGeofenceId( geofenceId );
        requestData.setLocationString( LocationFormatter.format(location) );

        // In Play Services, GEOFENCE_TRANSITION_ENTER is 1 and EXIT is 2. Any other value, such as
        // DWELL (4), leaves both region flags false and touches no tracker state.
        switch ( geofenceTransition ) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                requestData.setRegionEntered( true );
                // The entry is recorded so that a later exit for the same geofence ID can read its
                // dwell and event reference.
                eventTracker.recordGeofenceEntry( geofenceId );
                break;

            case Geofence.GEOFENCE_TRANSITION_EXIT:
                requestData.setRegionExited( true );
                // Dwell and the exit event ID come from what the tracker kept for this geofence
                // since its entry.
                requestData.setDwell( eventTracker.getGeofenceDwell( geofenceId ) );
                requestData.setExitEventId( eventTracker.getGeofenceEventReference( geofenceId ) );
                break;
        }
    }

    private void showBeaconNotification(@NonNull NotificationRequest requestData, @NonNull BeaconData beaconData, @NonNull int beaconTransition ) {

        String keyPrefixedBeaconId = beaconData.getUniqueKey();
        String logString = "Beacon: Notification Called (%s): %d";
        Logger.debug( "NotificationServiceIS", String.format(Locale.getDefault(), logString, keyPrefixedBeaconId, beaconTransition) );

        requestData.setBleUUID( beaconData.getUuid() );
        requestData.setBleMajorId( beaconData.getMajor() );
        requestData.setBleMinorId( beaconData.getMinor() );

        // Literal 1 and 2 are used here, the same values as the geofence enter and exit constants;
        // other values set neither flag.
        switch ( beaconTransition ) {
            case 1:
                requestData.setRegionEntered( true );
                eventTracker.recordBeaconEntry( keyPrefixedBeaconId );
                break;

            case 2:
                requestData.setRegionExited( true );
                requestData.setDwell( eventTracker.getBeaconDwell( keyPrefixedBeaconId ) );
                requestData.setExitEventId( eventTracker.getBeaconEventReference( keyPrefixedBeaconId ) );
                break;
        }
    }

    private void loadNotification(final NotificationRequest request, final String geofenceId, final String keyPrefixedBeaconId, final NotificationType notificationType, final int geofenceTransition ) {
        // The callbacks run after the request completes, and they read the final parameters
        // captured here, not fields.
        ApiClient.fetchNotification( request, new CompletableApiCallback<NotificationResponse>() {
            @Override
            public void onSuccess(NotificationResponse response) {
                CampaignMessage message = response.getMessage();
                CampaignType type = response.getCampaignType();
                String url = message.getUrl();
                String msg = message.getAlert();

                String event = response.getEvent();
                String xevent = response.getXevent();

                // The response's event reference is stored before presenting, whichever
                // presentation path follows.
                eventTracker.storeEvent(event);

                // Present notification
                if ( NotificationPresenter.isUrlOnly( type, url, msg ) ) {
                    NotificationPresenter.openUrl( url, NotificationService.this );

                } else {
                    NotificationPresenter.showNotification( NotificationService.this, msg, message.getContent(), url, type, event );
                }

                // Handle event (throttling)
                if ( notificationType == NotificationType.BEACON) {
                    ThrottleSettings.getInstance().startThrottle();
                    // The beacon entry is stored with xevent whether the transition was an enter
                    // or an exit.
                    eventTracker.storeBeaconEntry( keyPrefixedBeaconId, xevent );
                } else {
                    // Any type other than BEACON, including null, was requested as a geofence.
                    ThrottleSettings.getInstance().startThrottle();

                    // An exit untracks the geofence. An enter, or a transition that set neither
                    // flag, stores it with the response's xevent.
                    if ( request.getRegionExited() ) {
                        // Untrack geofence if exit
                        removeGeofence(geofenceId);
                    } else {
                        // Else track geofence if not exit
                        eventTracker.storeGeofenceEntry( geofenceId, xevent );
                    }
                }
            }

            @Override
            public void onNotFound(JsonElement errors) {
                // The throttle is not started when no campaign is found.
                if ( notificationType == NotificationType.BEACON) {

                    Logger.debug( "NotificationServiceIS", "No campaign found for Beacon: " + keyPrefixedBeaconId + " and transition: " + geofenceTransition );

                    // Track beacon only when enter event
                    if ( request.getRegionEntered() && errors != null && errors.isJsonObject()) {
                        eventTracker.storeBeaconEntry( keyPrefixedBeaconId, errors.getAsJsonObject().get( "xevent" ).getAsString() );
                    }
                } else {
                    Logger.debug( "NotificationServiceIS", "No campaign found for GID: " + geofenceId + " and transition: " + geofenceTransition );

                    // An exit untracks the geofence even when there is no error body. Otherwise an
                    // entry is stored only if the body is a JSON object.
                    if ( request.getRegionExited() ) {
                        // Untrack geofence if exit
                        removeGeofence(geofenceId);
                    } else if ( errors != null && errors.isJsonObject()) {
                        // Only track if enter
                        eventTracker.storeGeofenceEntry( geofenceId, errors.getAsJsonObject().get( "xevent" ).getAsString() );
                    }
                }
            }

            @Override
            public void onFailure(boolean timeout, Throwable throwable) {
                // On failure the error is only logged; the throttle and tracker state are left
                // unchanged.
                Logger.error( "NotificationServiceIS", "Error loading notification data", throwable );
            }

            @Override
            public void onFinish() {
                // Re-registers the SDK's components with this service as context.
                ComponentRegistrar.registerComponents( NotificationService.this );
            }
        } );
    }

    private void removeGeofence( String geofenceId ) {
        eventTracker.untrackGeofence( geofenceId );
    }

    private boolean isBeacon(NotificationType notificationType) {
        // A null type returns false, which sends it down the geofence path.
        return notificationType == NotificationType.BEACON;
    }

}
