package com.ellavio.sdk.models.geofence;

import com.ellavio.sdk.models.SdkRequest;

/**
 * Body of the geofence request: the device identity, where the device is and why the list is
 * requested.
 */
public class GeofenceRequest extends SdkRequest {

    private String locationString;
    private boolean wifiConnected;
    private String wifiName;
    private boolean deviceCharging;
    private int updateCause;

    public void setLocationString(String locationString) {
        this.locationString = locationString;
    }

    public void setWifiConnected(boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public void setDeviceCharging(boolean deviceCharging) {
        this.deviceCharging = deviceCharging;
    }

    public void setUpdateCause(int updateCause) {
        this.updateCause = updateCause;
    }
}
