package com.ellavio.sdk.jobs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;

import com.ellavio.sdk.Logger;
import com.ellavio.sdk.services.GeofencingService;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.concurrent.TimeUnit;

/**
 * Loads the geofences around the device's last known location from the server and registers
 * them (GeofencingService). Without a known location the job is retried with backoff.
 */
public final class GeofenceJob {

    public static final String TAG = "com.ellavio.sdk.GeofenceJob";

    private GeofenceJob() {
    }

    /** Update cause of a regular check (the one GeofencingService assumes when none is given). */
    private static final int CAUSE_SCHEDULED = 2;

    /**
     * @param seconds delay before the update
     */
    public static void schedule(int seconds) {
        schedule(seconds, CAUSE_SCHEDULED, false, false);
    }

    /**
     * @param updateCause cause reported to the server, e.g. 1 when the device left the refresh trigger
     */
    public static void schedule(int seconds, int updateCause) {
        schedule(seconds, updateCause, false, false);
    }

    /**
     * @param deviceBooted true when scheduled after a reboot: the stored geofences are registered again
     */
    public static void schedule(int seconds, boolean deviceBooted) {
        schedule(seconds, CAUSE_SCHEDULED, false, deviceBooted);
    }

    /**
     * Runs the first update as soon as possible, with an initial ENTER trigger for geofences the
     * device is already inside.
     */
    public static void scheduleNow() {
        schedule(0, CAUSE_SCHEDULED, true, false);
    }

    public static void cancel() {
        JobManager.instance().cancelAllForTag(TAG);
    }

    private static void schedule(int seconds, int updateCause, boolean addInitialTrigger, boolean deviceBooted) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putInt("updateCause", updateCause);
        extras.putBoolean("addInitialTrigger", addInitialTrigger);
        extras.putBoolean("deviceBooted", deviceBooted);
        SdkJobCreator.schedule(TAG, TimeUnit.SECONDS.toMillis(seconds), extras);
    }

    /**
     * The job the job manager runs for TAG.
     */
    public static final class Run extends Job {

        @NonNull
        @Override
        protected Result onRunJob(@NonNull Params params) {
            Location location = lastKnownLocation(getContext());
            if (location == null) {
                Logger.warning("GeofenceJob", "No known location yet, geofencing will retry.");
                return Result.RESCHEDULE;
            }

            PersistableBundleCompat extras = params.getExtras();
            GeofencingService.startGeofencing(getContext(), location,
                    extras.getBoolean("addInitialTrigger", false),
                    extras.getInt("updateCause", CAUSE_SCHEDULED),
                    extras.getBoolean("deviceBooted", false));
            return Result.SUCCESS;
        }
    }

    /**
     * The newest last known location of the enabled providers, null when there is none or
     * location permission is missing.
     */
    private static Location lastKnownLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            Logger.warning("GeofenceJob", "No location permission", e);
        }
        return newest;
    }
}
