package com.ellavio.sdk.models.config;

import com.ellavio.sdk.models.SdkRequest;

/**
 * Body of a config request: who asks, the device state, and the lastUpdateDtm of the config the
 * device has (the server answers 304 when it has nothing newer).
 */
public class ConfigRequest extends SdkRequest {

    private boolean bluetoothEnabled;
    private boolean wifiConnected;
    private String wifiName;
    private String carrierName;
    private boolean deviceCharging;
    private boolean locationEnabled;
    private String lastUpdate;

    public void setBluetoothEnabled(boolean bluetoothEnabled) {
        this.bluetoothEnabled = bluetoothEnabled;
    }

    public void setWifiConnected(boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public void setDeviceCharging(boolean deviceCharging) {
        this.deviceCharging = deviceCharging;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
