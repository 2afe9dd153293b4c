package com.ellavio.sdk.services;

import android.support.v4.app.JobIntentService;

import com.ellavio.sdk.utils.StartupHelper;

/**
 * Base of the SDK's job services. The system may start one in a process where PulseSdk was never
 * built, so each prepares the process (stores, job manager) when created.
 */
public abstract class SdkJobIntentService extends JobIntentService {

    @Override
    public void onCreate() {
        super.onCreate();
        StartupHelper.prepare(this);
    }
}
