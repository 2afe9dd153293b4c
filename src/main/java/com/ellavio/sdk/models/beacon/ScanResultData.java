package com.ellavio.sdk.models.beacon;

import android.bluetooth.BluetoothDevice;

/**
 * One advertisement from a scan, in the same shape for both scan APIs.
 */
public class ScanResultData {

    private final int rssi;
    private final byte[] scanRecord;

    public ScanResultData(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
