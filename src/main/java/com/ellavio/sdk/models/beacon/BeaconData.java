package com.ellavio.sdk.models.beacon;

import com.ellavio.sdk.storage.BeaconBackoffSettings;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import java.io.Serializable;

/**
 * An iBeacon seen in a scan. Serializable, so it travels in intent extras to the notification and
 * event services.
 */
public class BeaconData implements Serializable {

    private String uuid;
    private int major;
    private int minor;

    private BeaconData(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    /**
     * @return the beacon read from an iBeacon advertisement, or null when its UUID is not one of the
     * beacons the server configured
     */
    public static BeaconData fromScanData(IBeacon iBeacon, int rssi) {
        String uuid = iBeacon.getUUID().toString();
        if (!BeaconBackoffSettings.getInstance().getBeacons().contains(uuid)) {
            return null;
        }
        return new BeaconData(uuid, iBeacon.getMajor(), iBeacon.getMinor());
    }

    /**
     * One beacon is one UUID, major and minor, e.g. "f7826da6-...:100:7".
     */
    public String getUniqueKey() {
        return uuid + ":" + major + ":" + minor;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
