package com.ellavio.sdk;

import android.content.Context;

import com.ellavio.sdk.services.ConfigService;
import com.ellavio.sdk.services.EventService;
import com.ellavio.sdk.storage.EventTracker;

/**
 * Starts the SDK's work: the install event, until the server has accepted one, and the initial
 * config request, whose reply starts geofencing and beacon scanning and schedules the next check.
 */
class SdkStarter {

    private final Context context;

    SdkStarter(Context context) {
        this.context = context;
    }

    void runNow() {
        if (!EventTracker.getInstance().isInstallComplete()) {
            EventService.trackInstall(context);
        }
        ConfigService.requestConfigUpdate(context, true);
    }
}
