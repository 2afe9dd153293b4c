/*
 * Checks app start-up: the application sets up its DAO session and instance, MainActivity shows
 * the invalid-signature dialog, and AppHost's React instance manager holds the utility module and
 * the single RNTWebView view manager. The dialog's positive button opens the update page and then
 * calls System.exit, so the test installs a security manager that turns the exit into an
 * ExitTrapped exception carrying the status. The old manager is restored in finally.
 */
package com.galnotia.prumobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.galnotia.prumobile.start.DeviceRunner;
import com.galnotia.prumobile.util.UtilityModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DeviceRunner.class)
public class StartTest {

    /** Ends a test's wait for System.exit instead of the JVM. */
    private static class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            this.status = status;
        }
    }

    @Test
    public void startShowsSignatureDialogWhoseButtonOpensUpdatePageThenExits() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertNotNull(MainApplication.getDaoSession());
        assertSame(app, MainApplication.getInstance());

        // After setup, the latest alert dialog is the one that start-up showed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.APP_SIGNATURE_INVALID), shadowOf(dialog).getMessage().toString());

        ReactInstanceManager manager = AppHost.host();
        assertNotNull(manager.getCurrentReactContext().getNativeModule(UtilityModule.class));
        // Exactly one view manager is registered.
        assertEquals(Arrays.asList("RNTWebView"), manager.getViewManagerNames());

        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so only the exit check changes behavior; without it,
        // installing or replacing the manager could itself be refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped(status);
            }
        });
        int status = -1;
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The main looper runs inside the try, so an exit posted by the click is caught as
            // well.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ExitTrapped e) {
            status = e.status;
        } finally {
            System.setSecurityManager(before);
        }
        // Status 0 is expected, and because the exit stops the click's work, the update-page
        // intent must have been started before the exit.
        assertEquals(0, status);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The update address is the APP_UPDATE property followed by the language code en.
        assertEquals(Config.getValueFromProperties("APP_UPDATE") + "en", opened.getDataString());

        // LoginActivity, started on its own, must not finish itself during setup.
        assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
    }
}
