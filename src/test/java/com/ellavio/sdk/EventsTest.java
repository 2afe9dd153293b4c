/*
 * Checks event reporting against what the server records. This covers the install event sent on
 * start, the local broadcasts reporting its outcome, event logs that must name a server-issued
 * reference, the tracking switch, re-registration after a 401, and the Base64 conversion token.
 * Events leave through queued service work, so every action is followed by runWork before the
 * server's records are read. setUp collects install-result broadcasts in order so tests compare
 * them as a list.
 */
package com.ellavio.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.ellavio.sdk.services.EventService;
import com.ellavio.sdk.storage.EventTracker;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The install event, event logs, enabling / disabling tracking, the conversion token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SdkHost.WorkKeepingJobScheduler.class)
public class EventsTest {

    private SdkHost host;
    private PulseSdk sdk;
    /**
     * The receiver registered in setUp fills this list on the main looper, which runWork idles
     * after each service.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
        sdk = host.newSdk();
        // Only the two install-result actions are recorded. Other SDK broadcasts never reach the
        // list.
        IntentFilter filter = new IntentFilter("ACTION_INTENT_INSTALL_SUCCESS");
        filter.addAction("ACTION_INTENT_INSTALL_FAILED");
        // The receiver is registered on this host's LocalBroadcastManager. A new SdkHost clears
        // that singleton, so the list stops growing once a test makes another host.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void installIsSentOnStartUntilTheServerAcceptsIt() throws Exception {
        sdk.start();
        host.runWork();
        // events() holds the bodies in the order the server received them. Index 0 is the install
        // sent by start.
        JsonObject install = host.server.events().get(0);
        assertEquals(Arrays.asList("INSTALL"), host.eventTypes());
        assertEquals(sdk.getDeviceId(), install.get("deviceId").getAsString());
        assertEquals("prumobile", install.get("asset").getAsString());
        assertEquals(Arrays.asList("ACTION_INTENT_INSTALL_SUCCESS"), broadcasts);

        // A stop and a second start send no second install, because the server already accepted
        // the first.
        sdk.stop();
        sdk.start();
        host.runWork();
        assertEquals(Arrays.asList("INSTALL"), host.eventTypes());
    }

    @Test
    public void failedInstallIsBroadcastAndSentAgainWhenTheSdkIsStartedAgain() throws Exception {
        // The server is stopped before start, so the install cannot be delivered.
        host.server.stop();
        sdk.start();
        host.runWork();
        assertEquals(Arrays.asList("ACTION_INTENT_INSTALL_FAILED"), broadcasts);
        // The install stays marked incomplete, which is what makes a later start send it again.
        assertFalse(EventTracker.getInstance().isInstallComplete());

        // The first host's server is already stopped. tearDown now closes only this new host's
        // server.
        host = new SdkHost();
        PulseSdk again = host.newSdk();
        again.stop();
        again.start();
        host.runWork();
        // Only the new server's records are read, so this single INSTALL is the resend.
        assertEquals(Arrays.asList("INSTALL"), host.eventTypes());
    }

    @Test
    public void eventLogsNeedAKnownReferenceAndTrackingEnabled() throws Exception {
        // trackInstall is called directly with no start. The recorded install carries the
        // eventReference that a log must name.
        EventService.trackInstall(host.app);
        host.runWork();
        String reference = host.server.events().get(0).get("eventReference").getAsString();

        // EV-9999 was never issued, so only the second log counts. That log marks the existing
        // install record as logged instead of adding a new event, which gives "INSTALL logged".
        EventService.logEvent(host.app, "EV-9999");
        EventService.logEvent(host.app, reference);
        host.runWork();
        assertEquals(Arrays.asList("INSTALL logged"), host.eventTypes());

        // The event sent while tracking is off is dropped, not queued. After tracking is enabled
        // again, only the later permission event arrives.
        sdk.disableEventTracking();
        assertFalse(sdk.isEventTrackingEnabled());
        EventService.trackLocationPermission(host.app, true);
        host.runWork();
        assertEquals(Arrays.asList("INSTALL logged"), host.eventTypes());

        sdk.enableEventTracking();
        EventService.trackLocationPermission(host.app, true);
        host.runWork();
        assertEquals(Arrays.asList("INSTALL logged", "LOCATION_PERMISSION_GRANTED"), host.eventTypes());
    }

    @Test
    public void unknownDeviceIsRegisteredAgainWithTheInstallEvent() throws Exception {
        EventService.trackInstall(host.app);
        host.runWork();
        // a server that lost the device answers 401
        host.close();
        // The new host's server starts from its data without the first install, so it does not
        // know the device.
        host = new SdkHost();
        host.newSdk();
        EventService.trackLocationPermission(host.app, false);
        host.runWork();
        // The permission event is not recorded. The 401 led to the install being sent and accepted
        // instead.
        assertEquals(Arrays.asList("INSTALL"), host.eventTypes());
        assertTrue(EventTracker.getInstance().isInstallComplete());
    }

    @Test
    public void conversionTokenJoinsClientIdCodeAndConversion() {
        // No conversion is stored yet, so there is no token.
        assertNull(sdk.getConversionToken());
        // NotificationService keeps the event of a presented campaign as the conversion
        EventTracker.getInstance().storeEvent("CMP-7");
        // The first two fields come from APP_KEY, "1041|GALN|android|prumobile". Joined with CMP-7
        // they give "1041|GALN|CMP-7" before Base64.
        assertEquals("1041|GALN|CMP-7", new String(Base64.decode(sdk.getConversionToken(), Base64.DEFAULT)));
    }
}
