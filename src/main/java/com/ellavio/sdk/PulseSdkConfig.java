package com.ellavio.sdk;

import android.support.annotation.NonNull;

/**
 * Settings passed to PulseSdk. The app key and base URL are required. Everything else is optional;
 * by default all modes are enabled and logging is disabled.
 */
public class PulseSdkConfig {

    private String appKey;
    private String sdkBaseUrl;
    private String sessionId;

    private boolean foregroundModeEnabled = true;
    private boolean backgroundModeEnabled = true;
    private boolean inactiveModeEnabled = true;
    private boolean enableLogging = false;

    public PulseSdkConfig(@NonNull String appKey, @NonNull String sdkBaseUrl) {
        // Only empty strings are rejected. The app key is checked first, so its error wins when
        // both are empty.
        if ("".equals(appKey)) {
            throw new java.lang.IllegalArgumentException("Invalid app key provided, please contact support.");
        } else if ("".equals(sdkBaseUrl)) {
            throw new java.lang.IllegalArgumentException("Invalid SDK Base URL provided, please contact support.");
        }

        this.appKey = appKey;
        this.sdkBaseUrl = sdkBaseUrl;
    }

    /**
     * Enables or disables SDK log messages on logcat (disabled by default).
     *
     * @param enable whether logging is enabled
     */
    public void setEnableLogging(boolean enable) {
        this.enableLogging = enable;
    }

    /**
     * Can be used to initialise the SDK with a custom sessionId
     *
     * @param sessionId custom session id
     * @throws IllegalArgumentException when invalid sessionId is passed
     * @see PulseSdkConfig#validateSessionId(String)
     */
    public PulseSdkConfig setSessionId(String sessionId) {
        // Validation runs before assignment, so a rejected id leaves the previous value in place.
        // A null id throws NullPointerException from matches().
        PulseSdkConfig.validateSessionId(sessionId);

        this.sessionId = sessionId;
        return this;
    }

    /**
     * Disables Foreground mode
     *
     * @return PulseSdkConfig instance
     */
    public PulseSdkConfig disableForegroundMode() {
        this.foregroundModeEnabled = false;
        return this;
    }

    /**
     * Disables Background mode
     *
     * @return PulseSdkConfig instance
     */
    public PulseSdkConfig disableBackgroundMode() {
        this.backgroundModeEnabled = false;
        return this;
    }

    /**
     * Disables Inactive mode
     *
     * @return PulseSdkConfig instance
     */
    public PulseSdkConfig disableInactiveMode() {
        this.inactiveModeEnabled = false;
        return this;
    }

    /**
     * Disables SDK logging to Logcat.
     *
     * @return PulseSdkConfig instance
     */
    public PulseSdkConfig disableLogging() {
        this.enableLogging = false;
        return this;
    }

    /** Returns app Key
     *
     * @return String app key
     */
    String getAppKey() {
        return this.appKey;
    }

    /** Returns base URL for Sdk server
     *
     * @return String base URL
     */
    String getSdkBaseUrl() {
        return this.sdkBaseUrl;
    }

    /** Returns session Id, if set
     * @return  String session Id or null if not set
     */
    String getSessionId() {
        return this.sessionId;
    }

    /**
     * Returns whether foreground mode is enabled
     *
     * @return boolean
     */
    public boolean isForegroundModeEnabled() { return this.foregroundModeEnabled; }

    /**
     * Returns whether background mode is enabled
     *
     * @return boolean
     */
    public boolean isBackgroundModeEnabled() { return this.backgroundModeEnabled; }

    /**
     * Returns whether inactive mode is enabled
     *
     * @return boolean
     */
    public boolean isInactiveModeEnabled() { return this.inactiveModeEnabled; }

    /**
     * Returns whether logging is enabled or not
     *
     * @return boolean
     */
    public boolean isLoggingEnabled() { return this.enableLogging; }

    /**
     * Validates the session id, it should be a hex string
     * @param sessionId Session Id
     * @throws IllegalArgumentException if invalid session id passed
     */
    static void validateSessionId(@NonNull String sessionId) throws IllegalArgumentException {
        // Accepts one or more hex digits, optionally preceded by '-'. For example, "3fA9" passes,
        // while "" and "g1" throw.
        if (!sessionId.matches("-?[0-9a-fA-F]+")) {
            throw new java.lang.IllegalArgumentException("Invalid session id provided, please provide a 32 hexadecimal string.");
        }
    }

}
