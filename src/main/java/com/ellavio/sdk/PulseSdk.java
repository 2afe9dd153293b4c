package com.ellavio.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;
import com.ellavio.sdk.jobs.ConfigJob;
import com.ellavio.sdk.jobs.GeofenceJob;
import com.ellavio.sdk.jobs.JobCleanup;
import com.ellavio.sdk.models.appkey.AppKeyParts;
import com.ellavio.sdk.services.EventService;
import com.ellavio.sdk.services.GeofencingService;
import com.ellavio.sdk.services.SegmentService;
import com.ellavio.sdk.storage.BeaconBackoffSettings;
import com.ellavio.sdk.storage.ConfigStore;
import com.ellavio.sdk.storage.EventTracker;
import com.ellavio.sdk.storage.SdkDataStore;
import com.ellavio.sdk.storage.ThrottleSettings;
import com.ellavio.sdk.utils.ComponentRegistrar;
import com.ellavio.sdk.utils.Hashing;
import com.ellavio.sdk.utils.StartupHelper;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the SDK. Construction sets up the stores, saves the values decoded from the app
 * key plus the session and device ids, and starts listening for local start/stop broadcasts.
 */
public class PulseSdk {

    private static final String TAG = "PulseSdk";

    private SdkDataStore sdkData;

    private Context context;

    public PulseSdk(@NonNull Context context, @NonNull PulseSdkConfig configuration) {

        this.context = context;

        // Every store is initialised before its first use; the sdkData reads and writes below
        // depend on these init calls.
        JobManager.create(this.context);
        ThrottleSettings.init(this.context);
        EventTracker.init(this.context);
        ConfigStore.init(this.context);
        BeaconBackoffSettings.init(this.context);
        SdkDataStore.init(this.context);

        sdkData = SdkDataStore.getInstance();

        String key = configuration.getAppKey();
        String baseUrl = configuration.getSdkBaseUrl();
        String udid = getDeviceUDID();
        // Session id priority is the configured id, then the id saved from an earlier run, then
        // the hashed device id. For example, with no configured id and nothing saved, the session
        // id equals the device id.
        String sessionId = chooseSessionId(udid, configuration.getSessionId(), sdkData.getSessionId());

        AppKeyParts appKeyParts = AppKeyParts.decodeAppKey(key);

        sdkData.setSdkBaseUrl(baseUrl);
        sdkData.setRawAppKey(appKeyParts.getRawAppKey());
        sdkData.setAssetId(appKeyParts.getAssetId());
        sdkData.setAssetType(appKeyParts.getAssetType());
        sdkData.setClientCode(appKeyParts.getClientCode());
        sdkData.setClientId(appKeyParts.getClientId());
        sdkData.setSessionId(sessionId);
        sdkData.setDeviceId(udid);

        // Logging follows the config's flag. Call enableLogging or disableLogging afterwards to
        // change it.
        if (configuration.isLoggingEnabled()) {
            enableLogging();
        } else {
            disableLogging();
        }

        // The receiver runs start() and stop() on this instance, so other components can control
        // it through ACTION_SDK_START and ACTION_SDK_STOP.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(sdkStartStopReceiver, getSdkStartStopIntentFilter());
    }

    /**
     * Null and empty strings both count as unset.
     */
    private String chooseSessionId(String defaultSessionId, String configSessionId, String previousSessionId) {
        if (configSessionId != null && !"".equals(configSessionId)) {
            return configSessionId;
        }

        if (previousSessionId != null && !"".equals(previousSessionId)) {
            return previousSessionId;
        }

        return defaultSessionId;
    }

    /**
     * Returns the sessionId
     *
     * @return sessionID
     */
    public String getSessionId() {
        return sdkData.getSessionId();
    }

    /**
     * Updates the sessionId. The SDK will update segments and Install event with the latest data;
     *
     * @param newSessionId Latest session id
     * @throws IllegalArgumentException when invalid sessionId is passed
     */
    public void updateSessionId(@NonNull String newSessionId) throws IllegalArgumentException {
        // Passing the current id returns before validation and does nothing. Any other id is
        // validated first, so an invalid id throws before anything is stored.
        String sessionId = sdkData.getSessionId();

        if (sessionId.equals(newSessionId)) {
            return;
        }

        PulseSdkConfig.validateSessionId(newSessionId);

        sdkData.setSessionId(newSessionId);

        // The old id was read before the store was updated, so the segments can be moved from it
        // to the new id.
        SegmentService.enqueueReplaceSegments(context, sessionId, newSessionId);
        EventService.trackInstall(context);
    }

    /**
     * Returns Device ID
     *
     * @return deviceID
     */
    public String getDeviceId() {
        return sdkData.getDeviceId();
    }

    /**
     * Returns the Pulse.ID Client Code
     *
     * @return clientCode
     */
    public String getClientCode() {
        return sdkData.getClientCode();
    }

    /**
     * Returns the App key that was passed during the initialization of the SDK.
     *
     * @return App key
     */
    public String getAppKey() {
        return sdkData.getAppKey();
    }

    /**
     * Returns Geofence responsiveness;
     *
     * @return responsiveness
     */
    public int getGeofenceResponsiveness() {
        return ConfigStore.getInstance().getGeofenceResponsiveness();
    }

    /**
     * Enables event tracking
     */
    public void enableEventTracking() {
        EventTracker.getInstance().enable();
    }

    /**
     * Disables event tracking
     */
    public void disableEventTracking() {
        EventTracker.getInstance().disable();
    }

    /**
     * Returns whether event tracking is enabled or not
     *
     * @return tracking status
     */
    public boolean isEventTrackingEnabled() {
        return EventTracker.getInstance().isEnabled();
    }

    /**
     * Returns whether the SDK is currently running or not
     *
     * @return SDK status
     */
    public boolean isStarted() {
        return sdkData.isStarted();
    }

    /**
     * Forces the SDK to reload the Geofence monitoring regions from Pulse.ID servers
     */
    public void forceGeofenceUpdate() {
        GeofenceJob.schedule(30);
    }

    /**
     * Forces the SDK to reload the Geofence monitoring regions from Pulse.ID servers and set newGeofenceResponsiveness for further updates
     *
     * @param responsiveness New responsiveness
     */
    public void forceGeofenceUpdate(int responsiveness) {
        ConfigStore.getInstance().setGeofenceResponsiveness(responsiveness);
        GeofenceJob.schedule(30);
    }

    /**
     * Forces the SDK to reload the config from Pulse.ID servers
     */
    public void forceConfigUpdate() {
        ConfigJob.schedule(1);
    }

    /**
     * Adds segments for the current sessionId.
     *
     * @param segments Map of segments
     */
    public void addSegments(@NonNull Map<String, String> segments) {
        // The caller's map is copied, so later changes to it do not affect the queued work.
        SegmentService.enqueueAddSegments(context, sdkData.getSessionId(), new HashMap<>(segments));
    }

    /**
     * Removes all local segments of the current sessionId.
     */
    public void clearSegments() {
        SegmentService.enqueueClearSegments(context, sdkData.getSessionId());
    }

    /**
     * Returns conversion token - a string representing the current conversion combining: Client Id, Client Code, and Conversion Id
     *
     * @return String conversion token, or null when there is no conversion id
     */
    public String getConversionToken() {
        String conversionId = EventTracker.getInstance().getConversionId();

        // Only an empty conversion id produces null.
        if ("".equals(conversionId)) {
            return null;
        }

        // Example: client id "12", client code "AB" and conversion id "x" give the Base64 of
        // "12|AB|x". Base64.DEFAULT puts a newline at the end of the output.
        byte[] token = Base64.encode((sdkData.getClientId() + "|" + sdkData.getClientCode() + "|" + conversionId).getBytes(), Base64.DEFAULT);

        return new String(token);
    }

    /**
     * Updates beacon scanning interval
     *
     * @param scanInterval new scanning interval
     */
    public void updateBeaconScanningInterval(int scanInterval) {
        BeaconBackoffSettings.getInstance().setScanningInterval(scanInterval);
    }

    /**
     * Returns current beacon scanning interval
     *
     * @return scanningInterval
     */
    public int getBeaconScanningInterval() {
        return BeaconBackoffSettings.getInstance().getScanningInterval();
    }

    /**
     * Prepares the given context and starts the SDK.
     *
     * @param context context to prepare
     */
    public void start(Context context) {
        // Once started, this call also skips preparing the context.
        if (sdkData.isStarted()) return;

        StartupHelper.prepare(context);
        start();
    }

    /**
     * Starts the SDK.
     */
    public void start() {
        if (sdkData.isStarted()) return;

        // The started flag is set only after runNow() returns. If it throws, the SDK stays marked
        // as stopped.
        new SdkStarter(context).runNow();

        sdkData.markStarted();
        ComponentRegistrar.registerComponents(context);
    }

    /**
     * Stops the SDK. This will disable the SDK and clear all the monitoring regions.
     */
    public void stop() {
        // Does nothing when not started, so repeated calls are harmless. Jobs are cancelled and
        // geofences removed before the stores are reset, and the started flag is cleared after the
        // resets.
        if (!sdkData.isStarted()) return;

        JobManager.instance().cancelAll();
        GeofencingService.removeAllGeofences(context);

        ThrottleSettings.getInstance().reset();
        ConfigStore.getInstance().reset();
        EventTracker.getInstance().reset();
        BeaconBackoffSettings.getInstance().reset();

        SdkDataStore.getInstance().markStopped();

        ComponentRegistrar.unregister(context);

        JobCleanup.run();
    }

    /**
     * Enables SDK logging
     */
    public void enableLogging() {
        Logger.setEnabled(true);
        JobConfig.setLogcatEnabled(true);
    }

    /**
     * Disables SDK logging
     */
    public void disableLogging() {
        Logger.setEnabled(false);
        JobConfig.setLogcatEnabled(false);
    }

    private IntentFilter getSdkStartStopIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PulseEvents.ACTION_SDK_STOP);
        intentFilter.addAction(PulseEvents.ACTION_SDK_START);

        return intentFilter;
    }

    // Lets the containing application start/stop the SDK by sending local broadcasts
    private BroadcastReceiver sdkStartStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored.
            String action = intent.getAction();
            if (PulseEvents.ACTION_SDK_START.equals(action)) {
                PulseSdk.this.start();
            } else if (PulseEvents.ACTION_SDK_STOP.equals(action)) {
                PulseSdk.this.stop();
            }
        }
    };

    @SuppressLint("HardwareIds")
    private String getDeviceUDID() {
        // The hashed ANDROID_ID is used as the device id. If the hash algorithm is unavailable, an
        // empty string is returned instead.
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            return Hashing.hash(androidId);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, e.getMessage());
        }

        return "";
    }
}
