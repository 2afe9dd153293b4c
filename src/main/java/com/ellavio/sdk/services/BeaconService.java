/*
 * Runs one iBeacon scan per work item and then schedules the next one. onHandleWork first checks
 * that beacons are configured and that Bluetooth is available and on. It then scans for the
 * configured interval while either scan callback feeds advertisement bytes through
 * handleScanResult into BeaconRegionStore. Afterwards it stops scanning, exits entered beacons and
 * calls scheduleNextScan. That method adds a growing delay while the device stays close to the
 * same beacon or sees none, and resets both backoffs otherwise; the backoff values persist in
 * BeaconBackoffSettings between runs.
 */
package com.ellavio.sdk.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;
import com.ellavio.sdk.Logger;
import com.ellavio.sdk.beacons.BeaconRegionStore;
import com.ellavio.sdk.jobs.BeaconScanJob;
import com.ellavio.sdk.models.beacon.BeaconData;
import com.ellavio.sdk.models.beacon.ScanResultData;
import com.ellavio.sdk.storage.BeaconBackoffSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BeaconService extends SdkJobIntentService {

    private BeaconRegionStore beaconStore;

    private BeaconBackoffSettings beaconSettings = BeaconBackoffSettings.getInstance();

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    /**
     * Used on the pre-Lollipop startLeScan path. Wrapping the raw record lets both scan paths
     * share handleScanResult.
     */
    private LeScanCallback leScanCallback = new LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handleScanResult(new ScanResultData(device, rssi, scanRecord));
        }
    };
    /**
     * Built in onCreate, or lazily in startBleScan, on Lollipop and later. It stays null on older
     * devices.
     */
    private ScanCallback scanCallback = null;

    private static void enqueue(Context context, Intent intent) {
        // 106 is this service's work id. ConfigService uses 104.
        enqueueWork(context, BeaconService.class, 106, intent);
    }

    /**
     * Enqueues a beacon scan
     * @param context context used to enqueue the work
     */
    public static void start(Context context) {
        enqueue(context, new Intent(context, BeaconService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        beaconStore = new BeaconRegionStore(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createScanCallback();
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Example: a scan interval of 10 seconds gives 10000 ms, which is how long the thread
        // sleeps while scanning runs.
        int scanningIntervalInMillis = (int) TimeUnit.SECONDS.toMillis(beaconSettings.getScanInterval());

        // Returning here schedules no next scan. Scanning waits for a new schedule, such as the
        // one ConfigService sets after storing beacons.
        if (beaconSettings.getBeacons() == null || beaconSettings.getBeacons().isEmpty()) {
            Logger.info("BeaconService", "No beacons returned by API, scanning postponed till next update.");
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Logger.warning("BeaconService", "BluetoothManager not available, scanning postponed till next API update");
            return;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Logger.warning("BeaconService", "BluetoothAdapter not available, scanning postponed till next API update");
            return;
        }

        int bluetoothState = bluetoothAdapter.getState();
        // With Bluetooth off no scan can see beacons, so beacons still marked entered are exited
        // now rather than left entered. A next scan is still scheduled, so checking continues
        // until Bluetooth comes back.
        if (bluetoothState != BluetoothAdapter.STATE_ON) {
            Logger.info("BeaconService", "Bluetooth is not turned ON");

            if (beaconStore.hasEnteredBeacons()) {
                Logger.info("BeaconService", "Exiting currently entered beacons");
                beaconStore.exitEnteredBeacons();
            }

            scheduleNextScan();

            return;
        }

        startScanning();

        // The work lasts the scan window, so the job keeps the service until scanning is stopped,
        // entered beacons are exited and the next scan is scheduled.
        SystemClock.sleep(scanningIntervalInMillis);
        stopScanning();
        beaconStore.exitEnteredBeacons();

        scheduleNextScan();
    }

    private void scheduleNextScan() {
        int scanningInterval = beaconSettings.getScanningInterval();
        int maxBackoff = beaconSettings.getCloseBackoffLimit();

        int delay;
        // Close backoff applies only while the base interval is below the close limit; otherwise
        // the no-beacon check runs. If neither applies, both backoffs are reset and the next scan
        // waits just the base interval.
        if (beaconStore.isCloseToSameBeacon() && scanningInterval < maxBackoff) {
            delay = computeCloseBackoff();
            updateCloseBackoff(delay);

            Logger.info("BeaconService", "Backing off for: " + delay + " Reason: close to the same beacon");
        } else if (beaconStore.noBeaconsNearby()) {
            delay = computeNoBeaconBackoff();
            updateNoBeaconBackoff(delay);

            Logger.info("BeaconService", "Backing off for: " + delay + " Reason: no beacons nearby");
        } else {
            beaconSettings.resetNoBeaconBackoff();
            beaconSettings.resetCloseBackoff();
            delay = 0;
        }

        // Example: a scanning interval of 60 with a delay of 30 schedules the job at 90. With
        // delay 0 it is scheduled at 60.
        BeaconScanJob.schedule(scanningInterval + delay);
    }

    /**
     * Adds one step to the stored close backoff, so repeated scans near the same beacon wait
     * longer each time.
     */
    private int computeCloseBackoff() {
        int backoff = beaconSettings.getCloseBackoffValue();

        return backoff + beaconSettings.getCloseBackoffStep();
    }

    private void updateCloseBackoff(int delay) {
        // Example: stored 60, step 30 and limit 120 give a delay of 90, which is stored. The next
        // call gives 120, which reaches the limit, so the stored value is reset even though this
        // scan still waits 120.
        if (delay >= beaconSettings.getCloseBackoffLimit()) {
            beaconSettings.resetCloseBackoff();
        } else {
            beaconSettings.setCloseBackoff(delay);
        }
    }

    private void updateNoBeaconBackoff(int delay) {
        if (delay >= beaconSettings.getNoBeaconBackoffLimit()) {
            beaconSettings.resetNoBeaconBackoff();
        } else {
            beaconSettings.setNoBeaconBackoff(delay);
        }
    }

    private int computeNoBeaconBackoff() {
        int backoff = beaconSettings.getNoBeaconBackoffValue();

        return backoff + beaconSettings.getNoBeaconBackoffStep();
    }

    private void startScanning() {
        Logger.info("BeaconService", "Starting beacon scanning");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startBleScan();
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    private void stopScanning() {
        Logger.info("BeaconService", "Stopping beacon scanning");

        // IllegalStateException is caught before RuntimeException because it is a subclass, and
        // Java requires the narrower catch first. It is logged as a warning and anything else as
        // an error; neither one ends the work.
        try {

            if (bluetoothAdapter != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (leScanner != null) {
                        leScanner.stopScan(scanCallback);
                    }
                } else {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }

        } catch (IllegalStateException ex) {

            Logger.warning("BeaconService", ex.getMessage());

        } catch (RuntimeException ex) {

            Logger.error("BeaconService", ex.getMessage());

        }
        Logger.info("BeaconService", "Beacon scanning stopped");
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private void startBleScan() {
        leScanner = bluetoothAdapter.getBluetoothLeScanner();

        // Without a scanner nothing is scanned this run. onHandleWork still sleeps, exits entered
        // beacons and schedules the next scan.
        if (leScanner == null) {
            Logger.warning("BeaconService", "BluetoothLeScanner not available, scanning postponed till next API update");
            return;
        }

        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        // One empty filter matches every advertisement, so narrowing to iBeacons happens in
        // handleScanResult.
        filters.add(new ScanFilter.Builder().build());

        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

        if (scanCallback == null) {
            createScanCallback();
        }

        leScanner.startScan(filters, settings, scanCallback);

        Logger.info("BeaconService", "Beacon scanning started");
    }

    /**
     * Each iBeacon structure, paired with the scan's RSSI, goes to the store. Other structure
     * types and beacons for which fromScanData returns null are skipped.
     */
    private void handleScanResult(ScanResultData scanResult) {
        List<ADStructure> structures = ADPayloadParser.getInstance().parse(scanResult.getScanRecord());
        for (ADStructure ad : structures) {
            if (!(ad instanceof IBeacon)) {
                continue;
            }

            IBeacon iBeacon = (IBeacon) ad;

            BeaconData beaconData = BeaconData.fromScanData(iBeacon, scanResult.getRssi());
            if (beaconData != null) {
                beaconStore.onBeaconDetected(beaconData);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createScanCallback() {
        scanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                ScanRecord record = result.getScanRecord();
                // A result without a scan record has no advertisement bytes to parse, so it is
                // dropped.
                if (record == null) {
                    return;
                }

                byte[] rawRecord = record.getBytes();

                handleScanResult(new ScanResultData(result.getDevice(), result.getRssi(), rawRecord));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batch results are not parsed; only single results reach handleScanResult.
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                // A failed scan is only logged. The sleep and the scheduling in onHandleWork go
                // ahead regardless.
                Logger.warning("BeaconService", "Beacon scanning failed error code: " + errorCode);
            }

        };
    }
}
