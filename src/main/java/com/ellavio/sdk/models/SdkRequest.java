package com.ellavio.sdk.models;

/**
 * What every request body to the SDK's server carries: who asks (client, asset, client code) and
 * from which device and session.
 */
public abstract class SdkRequest {

    private String clientId;
    private String asset;
    private String clientCode;
    private String deviceId;
    private String sessionId;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
