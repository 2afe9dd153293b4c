package com.ellavio.sdk.utils;

import android.content.Context;

import com.ellavio.sdk.storage.BeaconBackoffSettings;
import com.ellavio.sdk.storage.ConfigStore;
import com.ellavio.sdk.storage.EventTracker;
import com.ellavio.sdk.storage.SdkDataStore;
import com.ellavio.sdk.storage.ThrottleSettings;
import com.evernote.android.job.JobManager;

/**
 * Makes the process ready for SDK work on a context: the job manager and the stores. A boot
 * broadcast or a job service may run in a process where PulseSdk was never built, so they
 * prepare it themselves.
 */
public final class StartupHelper {

    private StartupHelper() {
    }

    public static void prepare(Context context) {
        JobManager.create(context);
        ThrottleSettings.init(context);
        EventTracker.init(context);
        ConfigStore.init(context);
        BeaconBackoffSettings.init(context);
        SdkDataStore.init(context);
    }
}
