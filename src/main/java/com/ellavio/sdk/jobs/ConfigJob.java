package com.ellavio.sdk.jobs;

import android.support.annotation.NonNull;

import com.ellavio.sdk.services.ConfigService;
import com.evernote.android.job.Job;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.concurrent.TimeUnit;

/**
 * Checks the server for a new config.
 */
public final class ConfigJob {

    public static final String TAG = "com.ellavio.sdk.ConfigJob";

    private ConfigJob() {
    }

    /**
     * @param minutes delay before the check
     */
    public static void schedule(int minutes) {
        SdkJobCreator.schedule(TAG, TimeUnit.MINUTES.toMillis(minutes), new PersistableBundleCompat());
    }

    /**
     * The job the job manager runs for TAG.
     */
    public static final class Run extends Job {

        @NonNull
        @Override
        protected Result onRunJob(@NonNull Params params) {
            ConfigService.requestConfigUpdate(getContext(), false);
            return Result.SUCCESS;
        }
    }
}
