package com.ellavio.sdk;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.ellavio.sdk.jobs.BeaconScanJob;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BeaconScanJob -> BeaconService scans, iBeacons of the configured UUIDs enter and exit through
 * BeaconRegionStore, and the next scan backs off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SdkHost.WorkKeepingJobScheduler.class)
public class BeaconScanTest {

    private static final String BRANCH_BEACON = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private SdkHost host;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost();
        // install and config: beacon monitoring on for BRANCH_BEACON, backoff limit 240 s
        host.newSdk().start();
        host.runWork();
        adapter = ((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** An iBeacon advertisement as the scanner reports it. */
    private ScanResult iBeacon(String address, String uuid, int major, int minor) {
        UUID id = UUID.fromString(uuid);
        byte[] record = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, 0);
    }

    /** Runs one scan window as the job manager would; returns the next scan's delay. */
    private String scan() throws Exception {
        host.runJob(BeaconScanJob.TAG);
        host.runWork();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.runWork();
        for (String job : host.scheduledJobs()) {
            if (job.startsWith("BeaconScanJob")) {
                return job;
            }
        }
        return null;
    }

    @Test
    public void theScanWindowEndsWithinItsWork() throws Exception {
        host.runJob(BeaconScanJob.TAG);
        host.runWork();
        // the service is gone: its scan is stopped and the next one scheduled
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        assertEquals(Collections.emptyList(), scanner.getActiveScans());
        assertNotNull(host.scheduled(BeaconScanJob.TAG));
    }

    @Test
    public void scansEnterAndExitConfiguredBeaconsAndBackOff() throws Exception {
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(iBeacon("00:11:22:33:44:55", BRANCH_BEACON, 100, 7));
        scanner.addScanResult(iBeacon("00:11:22:33:44:66", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 1));

        // the first window enters the branch beacon: its campaign is shown; the plain interval follows
        assertEquals("BeaconScanJob in 60 s", scan());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Welcome to the branch, take a number for a free review.", notification.extras.getString(Notification.EXTRA_TEXT));
        JsonObject enter = host.server.events().get(1);
        assertEquals(BRANCH_BEACON + " 100 7", enter.get("bleUUID").getAsString() + " " + enter.get("bleMajorId") + " " + enter.get("bleMinorId"));

        // still close to the same beacon: backoff of one step
        assertEquals("BeaconScanJob in 90 s", scan());
        assertEquals(Arrays.asList("INSTALL", "ENTER", "CAMPAIGN"), host.eventTypes());

        // Bluetooth off: the beacon is exited (tracked, as campaigns are throttled) and no beacon is nearby
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertEquals("BeaconScanJob in 90 s", scan());
        assertEquals(Arrays.asList("INSTALL", "ENTER", "CAMPAIGN", "EXIT"), host.eventTypes());
        // the exit names the event of the enter
        String exit = host.server.received().get(host.server.received().size() - 1);
        assertTrue(exit, exit.startsWith("POST events ") && exit.contains("\"beaconId\":\"" + BRANCH_BEACON + "\"")
                && exit.contains("\"eventReference\":\"" + enter.get("eventReference").getAsString() + "\""));
    }
}
