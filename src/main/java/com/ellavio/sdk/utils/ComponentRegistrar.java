package com.ellavio.sdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ellavio.sdk.services.BootCompletedIntentReceiver;
import com.ellavio.sdk.services.EventService;
import com.ellavio.sdk.storage.EventTracker;
import com.ellavio.sdk.storage.SdkDataStore;

/**
 * Keeps the SDK's boot receiver enabled while the SDK is started, and registers the device with
 * the server again when the server no longer knows it.
 */
public final class ComponentRegistrar {

    private ComponentRegistrar() {
    }

    public static void registerComponents(Context context) {
        setBootReceiverEnabled(context, true);
    }

    public static void unregister(Context context) {
        setBootReceiverEnabled(context, false);
    }

    /**
     * Enables or disables the boot receiver to match whether the SDK is started.
     */
    public static void refreshComponents(Context context) {
        setBootReceiverEnabled(context, SdkDataStore.getInstance().isStarted());
    }

    /**
     * Called on HTTP 401. The install event registers the device, so it is sent again, once: the
     * install is marked pending first, and a 401 to the install itself sends nothing more.
     */
    public static void reregisterDevice(Context context) {
        EventTracker tracker = EventTracker.getInstance();
        if (tracker.isInstallComplete()) {
            tracker.markInstallPending();
            EventService.trackInstall(context);
        }
    }

    private static void setBootReceiverEnabled(Context context, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, BootCompletedIntentReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
