package com.ellavio.sdk;

/**
 * Pulse.id SDK event names.
 */
public final class PulseEvents {

    /**
     * Used to notify the containing application when the Geofencing process has completed.
     */
    public static final String GEOFENCING_COMPLETE = "com.ellavio.sdk.GEOFENCING_COMPLETE";

    /**
     * Used to notify the containing application that a silent push message has arrived.
     */
    public static final String SILENT_PUSH = "com.ellavio.sdk.SILENT_PUSH";

    /**
     * Used to notify the containing application that a silent push message has arrived.
     * <br/>
     * Unlike SILENT_PUSH itself this one will also provide the associated campaign content for further processing.
     */
    public static final String SILENT_PUSH_CONTENT = "com.ellavio.sdk.SILENT_PUSH_CONTENT";

    /**
     * Used to stop the SDK.
     */
    public static final String ACTION_SDK_STOP = "com.ellavio.sdk.ACTION_SDK_STOP";

    /**
     * Used to start the SDK (when previously stopped).
     */
    public static final String ACTION_SDK_START = "com.ellavio.sdk.ACTION_SDK_START";

    /**
     * Used to notify the containing application that the SDK has stopped.
     */
    public static final String SDK_STOPPED = "com.ellavio.sdk.SDK_STOPPED";

    /**
     * Used to notify the containing application that the SDK has started.
     */
    public static final String SDK_STARTED = "com.ellavio.sdk.SDK_STARTED";
}
