/*
 * Keeps the device's registered geofences in step with the server. Callers queue work through
 * startGeofencing or removeAllGeofences; onHandleWork either removes every geofence or, given
 * fine-location permission, posts the location and device state to the API. A successful reply
 * schedules the next check, then either replaces all geofences or applies just the removed and
 * changed ones against the stored set, and saves the resulting set in ConfigStore. Each add also
 * registers an exit-only refresh geofence around the location, and all geofences share one pending
 * intent to GeofenceEventBroadcastReceiver. Failures reschedule the job with a delay chosen by the
 * kind of error.
 */
package com.ellavio.sdk.services;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.ellavio.sdk.Logger;
import com.ellavio.sdk.api.ApiCallback2;
import com.ellavio.sdk.storage.ConfigStore;
import com.ellavio.sdk.storage.SdkDataStore;
import com.ellavio.sdk.utils.ComponentRegistrar;
import com.ellavio.sdk.utils.DeviceInfo;
import com.ellavio.sdk.utils.LocationFormatter;
import com.ellavio.sdk.models.geofence.GeofenceData;
import com.ellavio.sdk.models.geofence.GeofenceRequest;
import com.ellavio.sdk.models.geofence.GeofenceResponse;
import com.ellavio.sdk.jobs.GeofenceJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GeofencingService extends SdkJobIntentService {

    /**
     * Created in onCreate, so it exists before any onHandleWork call on this instance.
     */
    private GeofencingClient geofencingClient;
    /**
     * Built lazily by getPendingIntent and then reused by this instance, so every add and removal
     * passes the same pending intent.
     */
    private PendingIntent geofencePendingIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        geofencingClient = LocationServices.getGeofencingClient(this);
    }

    /**
     * Start this geofencing service.
     *
     * @param context
     * @param intent
     */
    private static void enqueue(Context context, Intent intent) {
        // Both startGeofencing and removeAllGeofences queue under job id 103, so setup and clear
        // requests share one queue.
        enqueueWork(context, GeofencingService.class, 103, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // If this is a clear intent, just remove all geofences
        boolean isClearIntent = intent.getBooleanExtra("com.ellavio.sdk.ACTION_GEOFENCE_REMOVE_ALL", false);

        if (isClearIntent) {
            removeGeofences();
            return;
        }

        // Used both for the API request and as the centre of the refresh trigger geofence added
        // after each registration.
        Location location = intent.getParcelableExtra("com.ellavio.sdk.GEOFENCE_SERVICE_LOCATION");
        boolean addInitialTrigger = intent.getBooleanExtra("com.ellavio.sdk.ADD_INITIAL_TRIGGER", false);
        boolean deviceBooted = intent.getBooleanExtra("com.ellavio.sdk.DEVICE_BOOTED", false);
        // Defaults to 2 when the caller set no cause; the value is only forwarded to the request.
        int updateCause = intent.getIntExtra("com.ellavio.sdk.UPDATE_GEOFENCE_CAUSE", 2);

        // This check comes after the clear branch, so removals proceed without location
        // permission, while setup returns here without scheduling a retry.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.warning("GeofencingService", "Geofencing service called without location permissions, going to sleep.");
            return;
        }

        setupGeofences(location, updateCause, addInitialTrigger, deviceBooted);
    }

    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    private void setupGeofences(final Location location, final int updateCause, final boolean addInitialTrigger, final boolean deviceBooted) {
        Logger.info("GeofencingService", "Setting up geofences");

        GeofenceRequest geofenceRequest = createGeofenceRequest(location);
        geofenceRequest.setUpdateCause(updateCause);

        ApiClient.sendRequest(geofenceRequest, new ApiCallback2<GeofenceResponse>() {
            @Override
            public void onSuccess(GeofenceResponse response) {
                // The server's check interval schedules the next run before any geofence
                // registration is started.
                GeofenceJob.schedule(response.getCheckForGeofence());

                Map<String, GeofenceData> storedGeofencesTemp = null;

                // The diff path needs both a previously stored set and a list in the reply; for
                // example, a first run with nothing stored takes the else branch and registers the
                // reply as the full set.
                if (ConfigStore.getInstance().getStoredGeofences() != null && null != response.getGeofences()) {

                    List<String> geofenceIdsToRemove = GeofenceUtils.getRemovedGeofenceIds(response.getGeofences());
                    Map<String, GeofenceData> geofenceDataList = GeofenceUtils.getChangedGeofences(response.getGeofences());
                    handleGeofenceResponse(response, location, geofenceIdsToRemove, geofenceDataList, deviceBooted);
                    // The result of merging the removals and changes is what storeGeofences saves
                    // below, so the next reply is compared against it.
                    storedGeofencesTemp = GeofenceUtils.mergeGeofences(geofenceIdsToRemove, geofenceDataList);
                } else {
                    storedGeofencesTemp = response.getGeofences();
                    // A response without a list replaces the set with none.
                    replaceGeofences(null != storedGeofencesTemp ? storedGeofencesTemp : new HashMap<String, GeofenceData>(), location, response.getCheckGeofenceRange(), addInitialTrigger);
                }
                //store last geofences
                ConfigStore.getInstance().storeGeofences(storedGeofencesTemp);

            }

            @Override
            public void onNotFound(JsonElement error) {
                Logger.error("GeofencingService", "Geofencing API returned 404, will retry in 1h.");
                // 60 * 60 matches the one-hour wait in the log text.
                GeofenceJob.schedule(60 * 60);
            }

            @Override
            public void onError(boolean recoverable, Throwable throwable) {
                // Recoverable errors retry after 60 and the rest after 60 * 10, matching the one
                // and ten minutes in the log lines.
                if (recoverable) {
                    Logger.error("GeofencingService", "API error while loading geofences. ", throwable);
                    Logger.error("GeofencingService", "Error is recoverable, will retry in 1 min");
                    Logger.error("GeofencingService", "Will retry in 1 min, if there is network");
                    GeofenceJob.schedule(60);
                } else {
                    Logger.error("GeofencingService", "Got network error while loading config, will try again in 10 min", throwable);
                    GeofenceJob.schedule(60 * 10);
                }
            }

            @Override
            public void onUnauthorized() {
                // Re-registration is the only response; no retry is scheduled here.
                ComponentRegistrar.reregisterDevice(GeofencingService.this);
            }
        });
    }

    /**
     * Applies the server's changes to the registered geofences. On boot it first registers the
     * stored set again, then chooses by which lists have entries: both go through updateGeofences,
     * removals alone through removeSelectedGeofences, and additions alone through
     * createAddGeofencesTask with an initial ENTER trigger.
     */
    private void handleGeofenceResponse(GeofenceResponse response, Location location, List<String> geofenceIdsToRemove, Map<String, GeofenceData> geofenceDataList, boolean deviceBooted) {


        // Location services drop registered geofences on reboot, so the stored set is registered
        // again, with no initial trigger.
        if (deviceBooted == true) {
            //load last stored geofences on device
            Map<String, GeofenceData> geofencesTemp = ConfigStore.getInstance().getStoredGeofences();

            //setup geofences without fetching server
            replaceGeofences(geofencesTemp, location, response.getCheckGeofenceRange(), false);
        }


        // Neither list has entries, so registrations stay as they are; the caller still rewrites
        // the stored set.
        if (geofenceIdsToRemove.size() == 0 && geofenceDataList.size() == 0) {
            //no geofences
        } else {
            if (geofenceIdsToRemove.size() > 0 && geofenceDataList.size() > 0) {
                //smart remove add
                updateGeofences(geofenceDataList, geofenceIdsToRemove, location, response.getCheckGeofenceRange());
            } else {
                if (geofenceIdsToRemove.size() > 0) {
                    //only remove
                    removeSelectedGeofences(geofenceIdsToRemove);
                } else {
                    //only add
                    createAddGeofencesTask(geofenceDataList, location, response.getCheckGeofenceRange(), true);
                }
            }
        }
    }


    @NonNull
    private GeofenceRequest createGeofenceRequest(Location location) {
        SdkDataStore dataStore = SdkDataStore.getInstance();

        GeofenceRequest request = new GeofenceRequest();
        request.setClientId(dataStore.getClientId());
        request.setAsset(dataStore.getAsset());
        request.setClientCode(dataStore.getClientCode());

        request.setLocationString(LocationFormatter.format(location));
        request.setDeviceId(dataStore.getDeviceId());
        request.setSessionId(dataStore.getSessionId());

        request.setWifiConnected(DeviceInfo.isWifiConnected(this));
        request.setWifiName(DeviceInfo.getWifiName(this));
        request.setDeviceCharging(DeviceInfo.isDeviceCharging(this));

        return request;
    }

    /**
     * Each map key becomes the geofence's request id, which later reaches NotificationService as
     * GEOFENCE_ID and is what removeSelectedGeofences matches on.
     */
    private List<Geofence> buildGeofences(final Map<String, GeofenceData> geofenceDataList) {
        List<Geofence> geofences = new ArrayList<>();
        for (Map.Entry<String, GeofenceData> entry : geofenceDataList.entrySet()) {

            // Read for each entry and treated as seconds, converted to milliseconds below; for
            // example, 30 becomes 30000.
            int configuredGeofenceResponsiveness = ConfigStore.getInstance().getGeofenceResponsiveness();


            Geofence g = new Geofence.Builder()
                    .setRequestId(entry.getKey())
                    .setCircularRegion(entry.getValue().getLatitude(), entry.getValue().getLongitude(), entry.getValue().getRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setNotificationResponsiveness((int) TimeUnit.SECONDS.toMillis(configuredGeofenceResponsiveness))
                    .build();

            geofences.add(g);
        }

        return geofences;
    }

    /**
     * Create a generic pending intent to the BroadcastReceiver.
     * The pending intent is passed to location services and broadcast as a single
     * intent to the BroadcastReceiver
     *
     * @return Pending intent
     */
    private PendingIntent getPendingIntent() {
        // Reuse the pending intent if we already have it.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }

        Intent intent = new Intent(this, GeofenceEventBroadcastReceiver.class);
        // Request code 0 with an equal intent yields the same PendingIntent across service
        // instances, so removing by it also finds geofences added by an earlier instance.
        geofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }

    /**
     * Create a geofencing request configuration
     */
    private GeofencingRequest buildGeofencingRequest(List<Geofence> geofences, boolean addInitialTrigger) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes location services report ENTER at once for geofences the
        // device is already inside; 0 reports nothing on registration.
        if (addInitialTrigger) {
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        } else {
            builder.setInitialTrigger(0);
        }
        builder.addGeofences(geofences);
        return builder.build();
    }



    // Task callback continuation handler used to chaining
    // core geofence tasks together (e.g., add geofences + add refresh trigger)
    private Continuation<Void, Task<Void>> createCompletionContinuation(final Task<Void> successTask) {
        // If the preceding task succeeded the chain continues with successTask's outcome,
        // otherwise the preceding failure is passed on; successTask is created by the caller
        // before this runs.
        return new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(@NonNull Task<Void> task) throws Exception {
                return task.isSuccessful() ? successTask : task;
            }
        };
    }

    /**
     * Add geofences task.
     *
     * @return Task<Void>
     */
    private Task<Void> addGeofences(final Map<String, GeofenceData> geofenceDataList, boolean addInitialTrigger) throws SecurityException {
        // A geofencing request needs at least one geofence; with none, only the refresh trigger
        // is added after this.
        if (geofenceDataList.isEmpty()) {
            return Tasks.forResult(null);
        }
        // Throws SecurityException without location permission; the setup path reaches here only
        // after onHandleWork's permission check.
        GeofencingRequest geofencingRequest = buildGeofencingRequest(buildGeofences(geofenceDataList), addInitialTrigger);
        return geofencingClient.addGeofences(geofencingRequest, getPendingIntent());
    }

    /**
     * Add geofence used for geofence update.
     *
     * Add a Geofence with an exit transition without an initial trigger, delivered
     * through the shared pending intent; leaving it schedules a geofence refresh
     * (not used for actual geofences).
     */
    private Task<Void> addRefreshTrigger(Location latestLocation, int radius) throws SecurityException {
        // Create the geofence to be used as a trigger for retrieving new geofence list.
        Geofence geofence = new Geofence.Builder()
                .setRequestId("com.ellavio.sdk.GEOFENCE_REFRESH_TRIGGER_ID")
                .setCircularRegion(latestLocation.getLatitude(),
                        latestLocation.getLongitude(), radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();

        // Sent as its own request, so the trigger never gets an initial trigger even when the real
        // geofences asked for one.
        GeofencingRequest triggerRequest = new GeofencingRequest.Builder()
                .setInitialTrigger(0)
                .addGeofence(geofence)
                .build();

        return geofencingClient.addGeofences(triggerRequest, getPendingIntent());
    }

    /**
     * Each geofence is put in as an extra keyed by its id, so receivers read the set back from the
     * extras by id.
     */
    private void broadcastGeofencingComplete(Map<String, GeofenceData> geofences) {
        Intent intent = new Intent("com.ellavio.sdk.GEOFENCING_COMPLETE");

        for (Map.Entry<String, GeofenceData> entry : geofences.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * All four values travel as extras: updateCause goes into the API request, addInitialTrigger
     * is used only on the full-replace path, and deviceBooted only on the diff path.
     */
    public static void startGeofencing(Context context, Location location, boolean addInitialTrigger, int updateCause, boolean deviceBooted) {
        Intent intent = new Intent(context, GeofencingService.class);
        intent.putExtra("com.ellavio.sdk.GEOFENCE_SERVICE_LOCATION", location);
        intent.putExtra("com.ellavio.sdk.UPDATE_GEOFENCE_CAUSE", updateCause);
        intent.putExtra("com.ellavio.sdk.ADD_INITIAL_TRIGGER", addInitialTrigger);
        intent.putExtra("com.ellavio.sdk.DEVICE_BOOTED", deviceBooted);

        enqueue(context, intent);
    }

    /**
     * Only the clear flag is set; onHandleWork checks it before the permission check, so no
     * location is needed.
     */
    public static void removeAllGeofences(Context context) {
        Intent intent = new Intent(context, GeofencingService.class);
        intent.putExtra("com.ellavio.sdk.ACTION_GEOFENCE_REMOVE_ALL", true);
        enqueue(context, intent);
    }

    /**
     * This method clears all added geofences and then adds a new geofencing region to listen to. It
     * also adds another geofence region around the latest location whose exit triggers a geofence refresh.
     *
     * @param latestLocation
     * @param initialTrigger
     */
    private void replaceGeofences(final Map<String, GeofenceData> geofenceDataList, Location latestLocation, final int radius, boolean initialTrigger) throws SecurityException {
        // The returned chain ends with the add task's result when removal succeeds and with the
        // removal failure otherwise; nothing here reads that result, so outcomes surface only
        // through createAddGeofencesTask's listener.
        geofencingClient.removeGeofences(getPendingIntent())
                .continueWithTask(createCompletionContinuation(createAddGeofencesTask(geofenceDataList, latestLocation, radius, initialTrigger)));
    }

    /**
     * Removes all geofences registered through the shared pending intent.
     */
    private void removeGeofences() {
        Logger.info("GeofencingService", "Removing geofences");
        // Removing by pending intent drops every geofence registered with it, the refresh trigger
        // included.
        geofencingClient.removeGeofences(getPendingIntent())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Logger.info("GeofencingService", "Geofences removed");
                        } else {
                            Logger.error("GeofencingService", "Failed to remove geofences", task.getException());
                        }
                    }
                });
    }

    private void removeSelectedGeofences(final List<String> removeGeofencelist) {
        Logger.info("GeofencingService", "Removing selected geofences");
        // Removing by request id leaves the refresh trigger and all unlisted geofences registered.
        geofencingClient.removeGeofences(removeGeofencelist)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Logger.info("GeofencingService", "Selected Geofences removed");
                        } else {
                            Logger.error("GeofencingService", "Failed to remove selected geofences", task.getException());
                        }
                    }
                });
    }

    /**
     * Adds the geofences, then the refresh trigger around latestLocation with the given radius;
     * the completion broadcast with the map is sent only when both succeed. An empty map skips
     * straight to the trigger, so it still gets added.
     */
    private Task<Void> createAddGeofencesTask(final Map<String, GeofenceData> geofenceDataList, Location latestLocation, final int radius, boolean addInitialTrigger) {
        return addGeofences(geofenceDataList, addInitialTrigger)
                .continueWithTask(createCompletionContinuation(addRefreshTrigger(latestLocation, radius)))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Logger.info("GeofencingService", "Geofencing complete");
                            broadcastGeofencingComplete(geofenceDataList);
                        } else {
                            Logger.error("GeofencingService", "Failed to perform geofencing", task.getException());
                        }
                    }
                });
    }

    /**
     * The chain takes the add result when the selected removal succeeds; these adds always ask for
     * an initial ENTER trigger.
     */
    private void updateGeofences(final Map<String, GeofenceData> geofencesDataList, final List<String> removeGeofencelist, final Location latestLocation, final int radius) {
        geofencingClient.removeGeofences(removeGeofencelist)
                .continueWithTask(createCompletionContinuation(createAddGeofencesTask(geofencesDataList, latestLocation, radius, true)));
    }
}
