/*
 * Exercises geofencing from the server fetch to the transition events. updateGeofences forces a
 * GeofenceJob, runs it, delivers the queued work and returns the GeofencingClient's registered ids
 * in order. deviceAt sets both the last known location the fetch sends and the point the client
 * tests geofences against, so moving the device yields the enter and exit events the server
 * records. setUp turns each GEOFENCING_COMPLETE broadcast into the sorted key set of its extras,
 * which shows the geofence ids each update reported. The refresh trigger id is registered next to
 * the server's geofences, and leaving it schedules another fetch.
 */
package com.ellavio.sdk;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ellavio.sdk.services.EventService;
import com.ellavio.sdk.services.GeofencingService;
import com.ellavio.sdk.storage.ConfigStore;
import com.ellavio.stubs.server.SdkServer;
import com.evernote.android.job.JobManager;
import com.google.android.gms.location.GeofencingClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GeofenceJob -> GeofencingService -> server geofences registered with the platform client;
 * transitions the device delivers -> GeofenceEventBroadcastReceiver -> GeofenceTransitionsService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SdkHost.WorkKeepingJobScheduler.class)
public class GeofencingTest {

    /**
     * Id of the extra geofence registered with the server's ones. PulseSdkStartStopTest reuses it.
     */
    static final String REFRESH_TRIGGER = "com.ellavio.sdk.GEOFENCE_REFRESH_TRIGGER_ID";

    private SdkHost host;
    private final List<String> completed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
        host.newSdk();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The TreeSet sorts the keys so the text does not depend on bundle order. Missing
                // extras give "[]", the same text an empty set prints.
                completed.add(String.valueOf(intent.getExtras() == null ? "[]" : new TreeSet<>(intent.getExtras().keySet())));
            }
        }, new IntentFilter(PulseEvents.GEOFENCING_COMPLETE));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Collects the raw requests whose first line is a POST to this path. The trailing space keeps
     * a longer path from matching.
     */
    private List<String> requests(String path) {
        List<String> found = new ArrayList<>();
        for (String request : host.server.received()) {
            if (request.startsWith("POST " + path + " ")) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    public void geofenceJobRegistersTheServerGeofencesThenTheirChanges() throws Exception {
        // Without this permission nothing is fetched, as withoutLocationPermissionNothingIsFetched
        // shows.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.deviceAt(1.3000, 103.8300);

        // the first answer is the whole set near the device (GF-JURONG is 10 km away)
        assertEquals(Arrays.asList("GF-ORCHARD", "GF-MARINA", REFRESH_TRIGGER), host.updateGeofences());
        // The location is sent with six decimals, so 1.3000, 103.8300 becomes
        // "1.300000,103.830000".
        assertTrue(requests("geofences").get(0).contains("\"locationString\":\"1.300000,103.830000\""));
        // There is one completion broadcast, keyed by the two geofence ids. The trigger id is not
        // among its extras.
        assertEquals(Collections.singletonList("[GF-MARINA, GF-ORCHARD]"), completed);
        // contains is used because other jobs may be scheduled too. The geofence check follows
        // 3600 s after this update.
        assertTrue(host.scheduledJobs().contains("GeofenceJob in 3600 s"));

        // later answers are changes: one geofence gone, one new
        JsonObject geofences = host.server.data().getAsJsonObject("geofencing").getAsJsonObject("geofences");
        geofences.remove("GF-MARINA");
        // deepCopy lets the copy's longitude change without moving GF-ORCHARD as well.
        geofences.add("GF-SOMERSET", geofences.get("GF-ORCHARD").deepCopy());
        geofences.getAsJsonObject("GF-SOMERSET").addProperty("longitude", 103.8390);
        // The order shows that a kept geofence stays in place, the removed one drops out, and the
        // new one is appended after the trigger.
        assertEquals(Arrays.asList("GF-ORCHARD", REFRESH_TRIGGER, "GF-SOMERSET"), host.updateGeofences());
        // The stored map follows the server's current set and never includes the trigger.
        assertEquals(new TreeSet<>(Arrays.asList("GF-ORCHARD", "GF-SOMERSET")), new TreeSet<>(ConfigStore.getInstance().getStoredGeofences().keySet()));

        // The removal runs as queued service work, so runWork must come before the client's list
        // is read.
        GeofencingService.removeAllGeofences(host.app);
        host.runWork();
        assertEquals(Collections.emptyList(), GeofencingClient.getRegisteredGeofences(host.app));
    }

    @Test
    public void answerWithoutAGeofenceListReplacesTheSetWithNone() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.deviceAt(1.3000, 103.8300);
        host.updateGeofences();

        // route replaces the geofences reply with one that has timing fields but no geofences key.
        host.server.route("POST", "geofences", call -> {
            JsonObject body = new JsonObject();
            body.addProperty("checkForGeofence", 3600);
            body.addProperty("checkGeofenceRange", 1000);
            return SdkServer.Reply.ok(body);
        });
        assertEquals(Collections.singletonList(REFRESH_TRIGGER), host.updateGeofences());
        // The second broadcast carries no geofence ids, so it is recorded as "[]".
        assertEquals(Arrays.asList("[GF-MARINA, GF-ORCHARD]", "[]"), completed);
    }

    @Test
    public void transitionsReachTheNotificationServiceAndLeavingTheTriggerSchedulesARefresh() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.deviceAt(1.3000, 103.8300);
        host.updateGeofences();
        // Cancels what the update scheduled so the later scheduledJobs checks see only what the
        // transitions schedule.
        JobManager.instance().cancelAll();

        // Moving into GF-ORCHARD delivers an enter. Its handling runs as
        // GeofenceTransitionsService work and then NotificationService work.
        host.deviceAt(1.3048, 103.8318);
        assertEquals(Arrays.asList("GeofenceTransitionsService", "NotificationService"), host.runWork());
        JsonObject enter = host.server.events().get(0);
        assertEquals("ENTER GF-ORCHARD", enter.get("eventType").getAsString() + " " + enter.get("geofenceId").getAsString());
        // Entering schedules no job.
        assertEquals(Collections.emptyList(), host.scheduledJobs());

        // 2 km north: out of GF-ORCHARD and of the refresh trigger, in one event
        host.deviceAt(1.3200, 103.8300);
        assertEquals(Arrays.asList("GeofenceTransitionsService", "NotificationService"), host.runWork());
        // Index 2, because the first transition's run left two events before this exit.
        JsonObject exit = host.server.events().get(2);
        assertEquals("EXIT GF-ORCHARD", exit.get("eventType").getAsString() + " " + exit.get("geofenceId").getAsString());
        // the exit names the event of the enter
        assertEquals(enter.get("eventReference"), exit.get("exitEventId"));
        // its campaign has only a URL: the URL is opened
        assertEquals("https://www.insurer.example/feedback", shadowOf(host.app).getNextStartedActivity().getDataString());
        // Leaving the refresh trigger schedules the next geofence fetch 30 s out.
        assertEquals(Collections.singletonList("GeofenceJob in 30 s"), host.scheduledJobs());
    }

    @Test
    public void withoutLocationPermissionNothingIsFetched() throws Exception {
        host.deviceAt(1.3000, 103.8300);
        // Without ACCESS_FINE_LOCATION nothing is registered and no geofences request reaches the
        // server.
        assertEquals(Collections.emptyList(), host.updateGeofences());
        assertEquals(Collections.emptyList(), requests("geofences"));
    }

    @Test
    public void unknownClientRegistersTheDeviceAgain() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.deviceAt(1.3000, 103.8300);
        // The install is sent first so the later count of events requests shows a second one.
        EventService.trackInstall(host.app);
        host.runWork();

        // Emptying the first client's assets leaves no client matching APP_KEY's asset fields.
        host.server.data().getAsJsonArray("clients").get(0).getAsJsonObject().add("assets", new JsonArray());
        // The 401 registers nothing and triggers the install event again.
        assertEquals(Collections.emptyList(), host.updateGeofences());
        // 401: the install event is sent again
        assertEquals(2, requests("events").size());
    }
}
