/*
 * Schedules and cancels the beacon scan job under one tag, which SdkJobCreator maps to Run. Run
 * starts BeaconService and reports success whatever the scan finds. SdkJobCreator replaces a
 * pending job with the same tag, so scheduling again moves the pending scan rather than adding a
 * second one.
 */
package com.ellavio.sdk.jobs;

import android.support.annotation.NonNull;

import com.ellavio.sdk.services.BeaconService;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.concurrent.TimeUnit;

/**
 * Starts one beacon scan.
 */
public final class BeaconScanJob {

    public static final String TAG = "com.ellavio.sdk.BeaconScanJob";

    private BeaconScanJob() {
    }

    /**
     * @param seconds delay before the scan
     */
    public static void schedule(int seconds) {
        // Seconds become milliseconds, e.g. 30 gives 30000. A delay of 0 makes SdkJobCreator start
        // the job as soon as possible instead of setting an execution window.
        SdkJobCreator.schedule(TAG, TimeUnit.SECONDS.toMillis(seconds), new PersistableBundleCompat());
    }

    public static void scheduleNow() {
        schedule(0);
    }

    public static void cancel() {
        JobManager.instance().cancelAllForTag(TAG);
    }

    /**
     * The job the job manager runs for TAG.
     */
    public static final class Run extends Job {

        @NonNull
        @Override
        protected Result onRunJob(@NonNull Params params) {
            BeaconService.start(getContext());
            return Result.SUCCESS;
        }
    }
}
