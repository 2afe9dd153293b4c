package com.ellavio.sdk;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.ellavio.sdk.activities.CampaignWebView;
import com.ellavio.sdk.services.NotificationClickBroadcastReceiver;
import com.ellavio.sdk.services.NotificationService;
import com.ellavio.sdk.storage.EventTracker;
import com.ellavio.sdk.storage.ThrottleSettings;
import com.google.android.gms.location.Geofence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NotificationService asks the server for the campaign of a transition and presents it; opening
 * it logs its event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SdkHost.WorkKeepingJobScheduler.class)
public class CampaignTest {

    private SdkHost host;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // This is the starting position; later deviceAt calls move the device away from it, and
        // those moves are what cause the geofence transitions in the tests.
        host.deviceAt(1.3000, 103.8300);
        // install and config (throttleAlert 900 s), then the geofences
        host.newSdk().start();
        host.runWork();
        host.updateGeofences();
    }

    @After
    public void tearDown() {
        // Each test gets its own host from setUp, so closing it here keeps server events and
        // scheduled work from leaking into the next test.
        host.close();
    }

    @Test
    public void campaignIsShownItsTapOpensTheUrlAndLogsTheEventThenCampaignsAreThrottled() throws Exception {
        // This point lies inside GF-ORCHARD, so the following runWork fetches that geofence's
        // campaign and posts it as a notification.
        host.deviceAt(1.3048, 103.8318);
        host.runWork();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Drop by the Orchard branch for a free policy review.", notification.extras.getString(Notification.EXTRA_TEXT));

        // Fires the notification's tap intent; idling the main looper lets the click handling run,
        // so the started VIEW activity can be read afterwards.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.insurer.example/branches/orchard", opened.getAction() + " " + opened.getDataString());
        // The tap's event logging is queued work, which is why it appears as "CAMPAIGN logged"
        // only after this run.
        host.runWork();
        assertEquals(Arrays.asList("INSTALL", "ENTER", "CAMPAIGN logged"), host.eventTypes());

        // within the throttle the next transitions (out of GF-ORCHARD, into GF-MARINA) are only tracked
        host.deviceAt(1.2834, 103.8607);
        host.runWork();
        assertEquals(Arrays.asList("INSTALL", "ENTER", "CAMPAIGN logged", "EXIT", "ENTER"), host.eventTypes());
        // Still a single notification: the shown campaign started the throttle, so entering
        // GF-MARINA only tracks the transition.
        assertEquals(1, shadowOf(nm).size());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void transitionWithoutATypeIsFollowedUpAsAGeofenceOne() throws Exception {
        // Starts the notification work directly with a geofence id and an enter transition but no
        // transition type; the expected events show it is handled as a geofence entry.
        NotificationService.startNotificationWork(host.app, new Intent(host.app, NotificationService.class)
                .putExtra("com.ellavio.sdkng.GEOFENCE_ID", "GF-ORCHARD")
                .putExtra("com.ellavio.sdkng.TRANSITION", Geofence.GEOFENCE_TRANSITION_ENTER));
        host.runWork();
        assertEquals(Arrays.asList("INSTALL", "ENTER", "CAMPAIGN"), host.eventTypes());
        // its campaign was shown: campaigns are throttled and the enter's event is kept for the exit
        assertTrue(ThrottleSettings.getInstance().isThrottled());
        // The server's second event (after INSTALL) is the enter, and its eventReference is what
        // EventTracker keeps for a later exit from GF-ORCHARD.
        assertEquals(host.server.events().get(1).get("eventReference").getAsString(), EventTracker.getInstance().getGeofenceEventReference("GF-ORCHARD"));
    }

    @Test
    public void htmlCampaignOpensTheWebViewWhichThePageCanClose() throws Exception {
        // Entering GF-MARINA yields an HTML campaign, so the SDK starts CampaignWebView.
        host.deviceAt(1.2834, 103.8607);
        host.runWork();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(CampaignWebView.class.getName(), started.getComponent().getClassName());

        // Built from the started intent so the activity receives the campaign's extras; setup
        // brings it to resumed, which loads the HTML page.
        ActivityController<CampaignWebView> controller = Robolectric.buildActivity(CampaignWebView.class, started).setup();
        WebView webView = (WebView) controller.get().findViewById(R.id.campaignWebView);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("<h1>Marina Bay roadshow</h1>"));
        host.runWork();
        assertEquals(Arrays.asList("INSTALL", "ENTER", "CAMPAIGN logged"), host.eventTypes());

        Object pxisdk = shadowOf(webView).getJavascriptInterface("pxisdk");
        Method close = pxisdk.getClass().getMethod("closeNotification");
        // setAccessible lets the reflective call reach the method even when the bridge object's
        // class is not public.
        close.setAccessible(true);
        close.invoke(pxisdk);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void tapOpensOnlyTheKnownSchemes() throws Exception {
        NotificationClickBroadcastReceiver receiver = new NotificationClickBroadcastReceiver();
        List<String> opened = new ArrayList<>();
        // Of the five URLs, tel goes to ACTION_DIAL, mailto to ACTION_SENDTO and a custom scheme
        // to ACTION_VIEW, while ftp and null start no activity.
        for (String url : new String[]{"tel:+6560000000", "mailto:care@insurer.example", "deeplink://appointments", "ftp://insurer.example/x", null}) {
            receiver.onReceive(host.app, new Intent().putExtra("com.ellavio.sdk.CAMPAIGN_URL", url).putExtra("com.ellavio.sdk.EVENT_REF_ID", "EV-0001"));
            Intent started = shadowOf(host.app).getNextStartedActivity();
            opened.add(started == null ? "none" : started.getAction() + " " + started.getDataString());
        }
        assertEquals(Arrays.asList(Intent.ACTION_DIAL + " tel:+6560000000", Intent.ACTION_SENDTO + " mailto:care@insurer.example",
                Intent.ACTION_VIEW + " deeplink://appointments", "none", "none"), opened);
        // every click with a URL logs the event, also one that opens nothing
        assertEquals(4, host.runWork().size());
    }
}
