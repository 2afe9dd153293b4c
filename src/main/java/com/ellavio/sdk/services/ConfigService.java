/*
 * Fetches the SDK config from the API and applies it. onHandleWork builds a request from stored
 * identity and current device state and sends it. On success it schedules the next check, applies
 * throttle, geofence and beacon settings, and then saves the timing values; the other outcomes
 * only reschedule or refresh components. The INITIAL_RUN extra set by requestConfigUpdate decides
 * whether the geofence and beacon jobs run at once or later.
 */
package com.ellavio.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.gson.JsonElement;
import com.ellavio.sdk.Logger;
import com.ellavio.sdk.api.ApiCallback;
import com.ellavio.sdk.jobs.BeaconScanJob;
import com.ellavio.sdk.jobs.ConfigJob;
import com.ellavio.sdk.jobs.GeofenceJob;
import com.ellavio.sdk.models.config.ConfigRequest;
import com.ellavio.sdk.models.config.ConfigResponse;
import com.ellavio.sdk.storage.BeaconBackoffSettings;
import com.ellavio.sdk.storage.ConfigStore;
import com.ellavio.sdk.storage.EventTracker;
import com.ellavio.sdk.storage.SdkDataStore;
import com.ellavio.sdk.storage.ThrottleSettings;
import com.ellavio.sdk.utils.ComponentRegistrar;
import com.ellavio.sdk.utils.DeviceInfo;

public class ConfigService extends SdkJobIntentService {

    private static void enqueueRequest(Context context, Intent intent) {
        enqueueWork(context, ConfigService.class, 104, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        ConfigRequest request = buildRequest();
        // A missing extra reads as false, so rescheduled runs behave as later updates.
        final boolean initialRun = intent.getBooleanExtra("com.ellavio.sdk.INITIAL_RUN", false);

        final SdkDataStore sdkData = SdkDataStore.getInstance();
        ApiClient.send(request, new ApiCallback<ConfigResponse>() {
            @Override
            public void onSuccess(ConfigResponse response) {
                // The next check is scheduled first, so it is already in place even if applying
                // the settings below throws.
                ConfigJob.schedule(response.getCheckForUpdate());

                applyThrottleConfig(response);
                applyGeofenceConfig(response, initialRun);
                applyBeaconConfig(response, initialRun);

                sdkData.setRequestTimeout(response.getRequestTimeout());
                sdkData.setLastUpdateDtm(response.getLastUpdateDtm());
                sdkData.setCheckForUpdate(response.getCheckForUpdate());
            }

            @Override
            public void onNotModified() {
                // Nothing changed, so the check interval stored from the last successful response
                // is reused.
                ConfigJob.schedule(sdkData.getCheckForUpdate());
            }

            @Override
            public void onInvalidResponse(JsonElement responseBody) {
                ComponentRegistrar.refreshComponents(ConfigService.this);
            }

            @Override
            public void onError(boolean recoverable, Throwable error) {
                // A recoverable error reschedules at 1 and any other error at 60, matching the
                // minutes in the log messages.
                if (recoverable) {
                    Logger.warning("ConfigService", "API error while loading config. ", error);
                    Logger.warning("ConfigService", "Error is recoverable, will retry in 1 min");

                    ConfigJob.schedule(1);
                } else {
                    Logger.warning("ConfigService", "Got network error while loading config, will try again in 60 min", error);

                    ConfigJob.schedule(60);
                }
            }

            @Override
            public void onComplete() {
                // Component registration is refreshed when the request completes, just as it is on
                // an invalid response.
                ComponentRegistrar.refreshComponents(ConfigService.this);
            }
        });
    }

    private void applyGeofenceConfig(ConfigResponse response, boolean initialRun) {
        ConfigStore configStore = ConfigStore.getInstance();

        if (response.getStartGeofenceUpdate()) {
            // If Initial run is true we can start geofencing regardless of whether it had been running or not
            int previousResponsiveness = configStore.getGeofenceResponsiveness();
            int newResponsiveness = response.getGeofenceResponsiveness();

            configStore.setGeofenceResponsiveness(newResponsiveness);

            if (initialRun) {

                GeofenceJob.scheduleNow();

            } else if (newResponsiveness != previousResponsiveness) {

                // Responsiveness changed, we need to force an update before the next interval
                GeofenceJob.schedule(30);
            }

        } else {

            // Geofencing is turned off: clear stored config, cancel the job and remove the regions
            configStore.reset();
            // The event tracker is cleared along with the stored config.
            EventTracker.getInstance().reset();

            GeofenceJob.cancel();

            GeofencingService.removeAllGeofences(this);
        }
    }

    private void applyBeaconConfig(ConfigResponse response, boolean initialRun) {
        BeaconBackoffSettings beaconBackOffSettings = BeaconBackoffSettings.getInstance();

        if (response.getBeaconMonitoringEnabled()) {
            // BeaconService checks this stored list before scanning, and a null or empty list
            // makes it skip the scan.
            beaconBackOffSettings.setBeacons(response.getBeacons());

            // The initial run scans at once; later updates schedule the scan at 30.
            if (initialRun) {
                BeaconScanJob.scheduleNow();
            } else {
                BeaconScanJob.schedule(30);
            }
        } else {
            // Disabling resets the beacon settings and cancels the scan job, so no further scans
            // are scheduled from here.
            beaconBackOffSettings.reset();
            BeaconScanJob.cancel();
        }
    }

    private void applyThrottleConfig(ConfigResponse response) {
        ThrottleSettings.getInstance().setThrottleAlert(response.getThrottleAlert());
        ThrottleSettings.getInstance().setThrottleBeaconEvent(response.getThrottleBeaconEvent());
        // The throttle check value goes into BeaconBackoffSettings, not ThrottleSettings.
        BeaconBackoffSettings.getInstance().setThrottleCheck(response.getThrottleCheck());
    }

    @NonNull
    private ConfigRequest buildRequest() {
        SdkDataStore data = SdkDataStore.getInstance();

        ConfigRequest requestData = new ConfigRequest();
        requestData.setClientId(data.getClientId());
        requestData.setAsset(data.getAssetId());
        requestData.setClientCode(data.getClientCode());
        requestData.setDeviceId(data.getDeviceId());
        requestData.setSessionId(data.getSessionId());
        requestData.setBluetoothEnabled(DeviceInfo.isBluetoothEnabled());
        requestData.setWifiConnected(DeviceInfo.isWifiConnected(this));
        requestData.setWifiName(DeviceInfo.getWifiName(this));
        requestData.setCarrierName(DeviceInfo.getCarrierName(this));
        requestData.setDeviceCharging(DeviceInfo.isDeviceCharging(this));
        requestData.setLocationEnabled(DeviceInfo.isLocationEnabled(this));
        requestData.setLastUpdate(data.getLastUpdate());

        return requestData;
    }

    /**
     * Enqueues the Work
     * @param context App context
     * @param initialRun Specifies whether this is an initialRun
     */
    public static void requestConfigUpdate(Context context, boolean initialRun) {
        // With true, a successful response runs the geofence and beacon jobs at once. With false,
        // the beacon scan waits until 30 and geofences update only when responsiveness changes.
        Intent intent = new Intent(context, ConfigService.class);
        intent.putExtra("com.ellavio.sdk.INITIAL_RUN", initialRun);
        enqueueRequest(context, intent);
    }

}
