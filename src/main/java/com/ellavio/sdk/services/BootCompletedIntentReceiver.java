/*
 * After device boot, reschedules the geofence and beacon jobs, but only if the stored state says
 * the SDK was started.
 */
package com.ellavio.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ellavio.sdk.jobs.BeaconScanJob;
import com.ellavio.sdk.jobs.GeofenceJob;
import com.ellavio.sdk.storage.SdkDataStore;
import com.ellavio.sdk.utils.StartupHelper;

public class BootCompletedIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // After a reboot the process may not have built PulseSdk
        StartupHelper.prepare(context);
        SdkDataStore data = SdkDataStore.getInstance();
        // A stopped SDK schedules nothing here, so a stop stays in effect across a reboot.
        if (data.isStarted()) {
            // re-enqueue jobs
            GeofenceJob.schedule(30, true);
            BeaconScanJob.schedule(30);
        }
    }

}
