package com.ellavio.sdk.storage;

import android.content.Context;

/**
 * Identity and state of the SDK: values decoded from the app key, device and session ids, the
 * server's base URL and request settings, and whether the SDK is started.
 */
public class SdkDataStore extends PreferenceStore {

    private static final SdkDataStore INSTANCE = new SdkDataStore();

    private SdkDataStore() {
        super("com.ellavio.sdk.SdkDataStore");
    }

    public static void init(Context context) {
        setContext(context);
    }

    public static SdkDataStore getInstance() {
        return INSTANCE;
    }

    public String getSdkBaseUrl() {
        return prefs().getString("sdkBaseUrl", null);
    }

    public void setSdkBaseUrl(String sdkBaseUrl) {
        edit().putString("sdkBaseUrl", sdkBaseUrl).apply();
    }

    /**
     * Returns the app key as it was passed to the SDK.
     */
    public String getAppKey() {
        return prefs().getString("rawAppKey", null);
    }

    public void setRawAppKey(String rawAppKey) {
        edit().putString("rawAppKey", rawAppKey).apply();
    }

    public String getAssetId() {
        return prefs().getString("assetId", null);
    }

    /**
     * The asset sent with every request: the asset id.
     */
    public String getAsset() {
        return getAssetId();
    }

    public void setAssetId(String assetId) {
        edit().putString("assetId", assetId).apply();
    }

    public void setAssetType(String assetType) {
        edit().putString("assetType", assetType).apply();
    }

    public String getClientCode() {
        return prefs().getString("clientCode", null);
    }

    public void setClientCode(String clientCode) {
        edit().putString("clientCode", clientCode).apply();
    }

    public String getClientId() {
        return prefs().getString("clientId", null);
    }

    public void setClientId(String clientId) {
        edit().putString("clientId", clientId).apply();
    }

    public String getSessionId() {
        return prefs().getString("sessionId", null);
    }

    public void setSessionId(String sessionId) {
        edit().putString("sessionId", sessionId).apply();
    }

    public String getDeviceId() {
        return prefs().getString("deviceId", null);
    }

    public void setDeviceId(String deviceId) {
        edit().putString("deviceId", deviceId).apply();
    }

    public boolean isStarted() {
        return prefs().getBoolean("started", false);
    }

    public void markStarted() {
        edit().putBoolean("started", true).apply();
    }

    /**
     * Also forgets the lastUpdateDtm of the config received, so the next start is answered with
     * the whole config, as the first one.
     */
    public void markStopped() {
        edit().putBoolean("started", false).remove("lastUpdateDtm").apply();
    }

    /**
     * Connect and read timeout of API requests, in seconds (30 until the config sets one).
     */
    public int getRequestTimeout() {
        return prefs().getInt("requestTimeout", 30);
    }

    public void setRequestTimeout(int requestTimeout) {
        edit().putInt("requestTimeout", requestTimeout).apply();
    }

    /**
     * The lastUpdateDtm of the last config received, sent back with the next config request.
     */
    public String getLastUpdate() {
        return prefs().getString("lastUpdateDtm", null);
    }

    public void setLastUpdateDtm(String lastUpdateDtm) {
        edit().putString("lastUpdateDtm", lastUpdateDtm).apply();
    }

    /**
     * Minutes until the next config check (60 until the config sets one).
     */
    public int getCheckForUpdate() {
        return prefs().getInt("checkForUpdate", 60);
    }

    public void setCheckForUpdate(int checkForUpdate) {
        edit().putInt("checkForUpdate", checkForUpdate).apply();
    }
}
