/*
 * Drives the SDK's configuration check from start to finish under Robolectric and asserts on the
 * jobs left scheduled and the settings stored afterwards. Each check forces an update, runs the
 * ConfigJob as the job manager would, delivers the service work it queued, and returns the sorted
 * job list. Between checks the tests edit the server's data to reach the not-modified,
 * feature-off, unreadable, unauthorized and unreachable paths. Each test builds its own SdkHost,
 * whose constructor resets in-memory process state.
 */
package com.ellavio.sdk;

import android.app.Application;

import com.ellavio.sdk.jobs.ConfigJob;
import com.ellavio.sdk.storage.BeaconBackoffSettings;
import com.ellavio.sdk.storage.SdkDataStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ConfigJob -> ConfigService -> server -> settings applied, next check scheduled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SdkHost.WorkKeepingJobScheduler.class)
public class ConfigUpdateTest {

    private SdkHost host;
    private PulseSdk sdk;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
        // The PulseSdk is never started here, so a ConfigJob only exists once forceConfigUpdate
        // schedules one.
        sdk = host.newSdk();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Runs a config check through ConfigJob; returns the jobs scheduled after it. */
    private List<String> checkConfig() throws Exception {
        // The order matters. forceConfigUpdate schedules the job that runJob looks up by tag.
        // runJob finds no request without it. The job only queues ConfigService work, which
        // runWork delivers. scheduledJobs then shows whatever that service rescheduled.
        sdk.forceConfigUpdate();
        host.runJob(ConfigJob.TAG);
        host.runWork();
        return host.scheduledJobs();
    }

    @Test
    public void configJobAppliesTheServerConfigAndSchedulesTheNextCheck() throws Exception {
        // The first check gets the full config from the server data, so every stored value below
        // comes from that reply.
        List<String> jobs = checkConfig();

        // responsiveness changed from 0 to 120 and beacons are on: both reschedule in 30 s
        assertEquals(Arrays.asList("BeaconScanJob in 30 s", "ConfigJob in 43200 s", "GeofenceJob in 30 s"), jobs);
        assertEquals(120, sdk.getGeofenceResponsiveness());
        assertEquals(Collections.singletonList("f7826da6-4fa2-4e98-8024-bc5b71e0893e"), BeaconBackoffSettings.getInstance().getBeacons());
        assertEquals(240, BeaconBackoffSettings.getInstance().getCloseBackoffLimit());
        assertEquals(20, SdkDataStore.getInstance().getRequestTimeout());
        assertEquals("2019-06-03T08:00:00Z", SdkDataStore.getInstance().getLastUpdate());
    }

    @Test
    public void notModifiedKeepsTheStoredIntervalAndServerTurningFeaturesOffResetsThem() throws Exception {
        checkConfig();
        // Gson returns the member object itself, so edits to it change the server's next reply
        // without restarting it.
        JsonObject config = host.server.data().getAsJsonObject("config");
        config.addProperty("checkForUpdate", 5);
        // the request names the config it has; same lastUpdateDtm: 304, the stored 720 minutes stay
        assertTrue(checkConfig().contains("ConfigJob in 43200 s"));
        // Index 1 is the second check's request only if the first check sent exactly one. Its body
        // carries the lastUpdate stored from the first reply.
        assertTrue(host.server.received().get(1).contains("\"lastUpdate\":\"2019-06-03T08:00:00Z\""));

        // A newer lastUpdateDtm makes the server send the config again, so the earlier
        // checkForUpdate edit now applies as well.
        config.addProperty("lastUpdateDtm", "2019-07-01T00:00:00Z");
        config.addProperty("startGeofenceUpdate", false);
        config.addProperty("beaconMonitoringEnabled", false);
        // checkForUpdate is in minutes: 5 × 60 = 300 s. With both features off, neither the beacon
        // job nor the geofence job is scheduled.
        assertEquals(Collections.singletonList("ConfigJob in 300 s"), checkConfig());
        assertEquals(0, sdk.getGeofenceResponsiveness());
        assertNull(BeaconBackoffSettings.getInstance().getBeacons());
    }

    @Test
    public void invalidReplySchedulesNothingAndErrorsRetry() throws Exception {
        // A string where the config object should be gives a reply the SDK cannot use. No next
        // check and no retry is scheduled.
        host.server.data().add("config", new JsonPrimitive("maintenance"));
        assertEquals(Collections.emptyList(), checkConfig());

        // the server refuses an unknown client (401): retried in 1 minute
        host.server.data().add("clients", new JsonArray());
        assertEquals(Collections.singletonList("ConfigJob in 60 s"), checkConfig());

        // no answer at all: retried in 60 minutes
        host.server.stop();
        assertEquals(Collections.singletonList("ConfigJob in 3600 s"), checkConfig());
    }
}
