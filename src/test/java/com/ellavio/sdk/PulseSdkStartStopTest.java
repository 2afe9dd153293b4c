/*
 * Checks the SDK's lifecycle. This covers start and stop through the ACTION_SDK_START and
 * ACTION_SDK_STOP local broadcasts, a second start behaving like the first, the boot receiver
 * rescheduling work only when the SDK was started, and android-job running SDK jobs in a new
 * process. Broadcasts go out with sendBroadcastSync, so state can be asserted right after. The
 * work a start or stop queues is delivered later by runWork. The boot receiver's enabled state
 * follows start and stop.
 */
package com.ellavio.sdk;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.ellavio.sdk.jobs.ConfigJob;
import com.ellavio.sdk.services.BootCompletedIntentReceiver;
import com.ellavio.sdk.storage.ConfigStore;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.google.android.gms.location.GeofencingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start/stop, also by local broadcast, and a start after a stop; the boot receiver; the job
 * creator receiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SdkHost.WorkKeepingJobScheduler.class)
public class PulseSdkStartStopTest {

    private SdkHost host;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void localBroadcastsStartAndStopTheSdk() throws Exception {
        PulseSdk sdk = host.newSdk();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);

        // sendBroadcastSync hands the intent to the SDK's receiver before returning, so isStarted
        // is already updated.
        broadcasts.sendBroadcastSync(new Intent(PulseEvents.ACTION_SDK_START));
        assertTrue(sdk.isStarted());
        // Start enables the boot receiver component; stop disables it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
        // The config check runs only when the queued work is delivered, which is what sets the
        // responsiveness to 120.
        host.runWork();
        assertEquals(120, sdk.getGeofenceResponsiveness());
        assertTrue(host.scheduledJobs().contains("ConfigJob in 43200 s"));

        broadcasts.sendBroadcastSync(new Intent(PulseEvents.ACTION_SDK_STOP));
        assertFalse(sdk.isStarted());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        // Stop cancels every job and resets responsiveness at once, before any queued work runs.
        assertEquals(Collections.emptyList(), host.scheduledJobs());
        assertEquals(0, ConfigStore.getInstance().getGeofenceResponsiveness());
        // the geofences are removed by queued work
        assertEquals(Arrays.asList("GeofencingService"), host.runWork());
    }

    @Test
    public void startAfterStopRunsAsTheFirstStart() throws Exception {
        // Permission and location are set before the SDK exists so the geofence fetch on start can
        // run.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.deviceAt(1.3000, 103.8300);
        PulseSdk sdk = host.newSdk();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);

        // the second start, after a stop, runs as the first: config applied, geofences fetched
        // whole and registered, beacon scanning scheduled
        for (int start = 0; start < 2; start++) {
            // Each pass asserts the same state. Anything a stop leaves behind would make the
            // second pass differ.
            broadcasts.sendBroadcastSync(new Intent(PulseEvents.ACTION_SDK_START));
            host.runWork();
            assertEquals(120, sdk.getGeofenceResponsiveness());
            assertEquals(Arrays.asList("BeaconScanJob in 90 s", "ConfigJob in 43200 s", "GeofenceJob in 3600 s"), host.scheduledJobs());
            assertEquals(Arrays.asList("GF-ORCHARD", "GF-MARINA", GeofencingTest.REFRESH_TRIGGER),
                    GeofencingClient.getRegisteredGeofences(host.app));

            broadcasts.sendBroadcastSync(new Intent(PulseEvents.ACTION_SDK_STOP));
            // Delivers the stop's queued geofence removal before the next pass starts.
            host.runWork();
        }
    }

    @Test
    public void bootReschedulesOnlyWhenStartedEvenInANewProcess() throws Exception {
        PulseSdk sdk = host.newSdk();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

        // Before any start the receiver schedules nothing.
        new BootCompletedIntentReceiver().onReceive(host.app, boot);
        assertEquals(Collections.emptyList(), host.scheduledJobs());

        sdk.start();
        // The PulseSdk object is gone after the restart, so the receiver can only go by the saved
        // started state.
        SdkHost.restartProcess();
        new BootCompletedIntentReceiver().onReceive(host.app, boot);
        // Only the beacon and geofence jobs are scheduled, each 30 s out. There is no ConfigJob.
        assertEquals(Arrays.asList("BeaconScanJob in 30 s", "GeofenceJob in 30 s"), host.scheduledJobs());
    }

    @Test
    public void jobCreatorReceiverLetsTheJobManagerRunSdkJobs() throws Exception {
        // The scheduled ConfigJob request is saved by the job manager and outlives the restart.
        host.newSdk().forceConfigUpdate();
        // the job manager of a new process finds the creator through JobCreatorAddReceiver
        SdkHost.restartProcess();
        // Only a JobManager is created in the new process; no PulseSdk is built.
        JobManager.create(host.app);

        // SUCCESS shows the job was created and run. The ConfigService work it queued is then
        // delivered by runWork.
        assertEquals(Job.Result.SUCCESS, host.runJob(ConfigJob.TAG));
        assertTrue(host.runWork().contains("ConfigService"));
    }

    private int bootReceiverState() {
        // Reads the enabled setting recorded for the boot receiver component.
        return host.app.getPackageManager().getComponentEnabledSetting(new ComponentName(host.app, BootCompletedIntentReceiver.class));
    }
}
