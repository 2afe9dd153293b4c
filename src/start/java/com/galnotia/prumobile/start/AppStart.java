package com.galnotia.prumobile.start;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.galnotia.prumobile.LoginActivity;
import com.galnotia.prumobile.MainActivity;
import com.galnotia.prumobile.MainApplication;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would, under Robolectric: MainApplication from the manifest (the
 * encrypted store opened), then the launcher MainActivity. Prints what the screen shows and the
 * native modules and view managers that JS would see, opens LoginActivity, and last taps the
 * dialog's button, which opens the update page and ends the process as the app does.
 */
@RunWith(DeviceRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        System.out.println("MainApplication started; encrypted store open: "
                + (MainApplication.getDaoSession() != null));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("MainActivity shows a dialog:");
        System.out.println("  \"" + shadowOf(dialog).getMessage() + "\"");
        System.out.println("  [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");

        ReactInstanceManager manager = app.getReactGateway().getReactNativeHost().getReactInstanceManager();
        ReactContext reactContext = manager.getCurrentReactContext();
        List<String> modules = new ArrayList<>();
        for (NativeModule module : reactContext.getCatalystInstance().getNativeModules()) {
            modules.add(module.getName());
        }
        System.out.println("Native modules JS sees: " + modules);
        System.out.println("View managers JS sees: " + manager.getViewManagerNames());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("LoginActivity opens: " + !login.isFinishing());

        // The button hands the update page to another app, then ends the process at once.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            System.out.println("Tapped [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                    + "]: opened " + (next == null ? null : next.getData()) + ", process ended");
        }));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
