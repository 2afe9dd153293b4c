/*
 * Calls FingerprintModule's methods the way JS reaches them, using Robolectric shadows for the
 * sensor, the keyguard and permissions, together with the AndroidKeyStore. Each test takes the
 * module from the React instance and empties the store. readyDevice then sets up a sensor, one
 * enrolled finger, a secure lock screen, the permission and a fresh key, and fingerprintLoginOn
 * writes the keys a finished login leaves behind. Results are read from JsPromise and JsCallback,
 * from the dialogs shown and from the store; calls to the disable endpoint are checked through
 * InsurerServer's request count and last body. Sensor messages that Robolectric does not send are
 * delivered through the callback returned by sensorCallback.
 */
package com.galnotia.prumobile;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import com.galnotia.prumobile.Fingerprint.FingerprintDialog;
import com.galnotia.prumobile.Fingerprint.FingerprintModule;
import com.galnotia.prumobile.Fingerprint.FingerprintModule.fingerprintAvailType;
import com.galnotia.prumobile.util.DatabaseHelper;
import com.galnotia.prumobile.util.KeystoreManager;
import com.galnotia.prumobile.view.ViewDialog;
import com.galnotia.stubs.server.InsurerServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FingerprintModule as JS reaches it, on Robolectric's fingerprint and keyguard
 * devices and the stand-in Android Keystore.
 */
public class FingerprintModuleTest extends AppHost {

    /**
     * The alias of the module's key in AndroidKeyStore; the tests delete it and look it up
     * directly.
     */
    private static final String KEY_ALIAS = "com.galnotia.prumobile.fingerprint";

    private FingerprintModule module;
    private ShadowFingerprintManager sensor;
    private DatabaseHelper db;

    @Before
    public void start() {
        // Taken from the React instance, so the tests call the same module object that JS would
        // reach.
        module = react.getNativeModule(FingerprintModule.class);
        // Shadow.extract gives control over the fingerprint manager the module reads, both whether
        // hardware is present and how many fingers are enrolled.
        sensor = Shadow.extract(activity.getSystemService(Context.FINGERPRINT_SERVICE));
        db = db();
        db.removeAllCache();  // the store of a fresh install (the helper lives as long as the JVM)
    }

    /**
     * A phone with a sensor, one enrolled finger, a secure lock screen and the install-time
     * permission, and the app's key made on it.
     */
    private void readyDevice() throws Exception {
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // Deleted before initKeyStore so that the key is made fresh for one enrolled finger,
        // whatever an earlier test left behind.
        keyStore().deleteEntry(KEY_ALIAS);
        module.initKeyStore();
    }

    /** What the web login leaves in the store once fingerprint login is turned on. */
    private void fingerprintLoginOn() {
        db.setXmlToDatabase("fingerprint-device", "device-1");
        db.setXmlToDatabase("fingerprint-id", "user1");
        db.setXmlToDatabase("fingerprint-token", "token1");
        db.setXmlToDatabase("fingerprintEnabled", "true");
    }

    /** The callback the app handed the sensor, for the messages Robolectric's sensor does not send. */
    private static FingerprintManager.AuthenticationCallback sensorCallback() {
        // Reads the shadow's private static field by name; help and error messages have to be
        // delivered through this callback by hand.
        return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with no parameters, before entries can be read or
        // deleted.
        keyStore.load(null);
        return keyStore;
    }

    @Test
    public void eachAvailabilityTypeIsReachable() throws Exception {
        // Each step adds one condition and expects the next type: no hardware, then no permission,
        // no enrolled finger, no secure lock screen, an empty store, and finally AVAILABLE.
        assertEquals(fingerprintAvailType.NOT_SUPPORT, module.checkFingerprintServices());
        sensor.setIsHardwareDetected(true);
        shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        assertEquals(fingerprintAvailType.NOT_ENABLED, module.checkFingerprintServices());
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        assertEquals(fingerprintAvailType.NO_FINGERPRINT, module.checkFingerprintServices());
        sensor.setDefaultFingerprints(1);
        assertEquals(fingerprintAvailType.NO_LOCKSCREEN, module.checkFingerprintServices());
        readyDevice();
        // The device is ready, but the store holds no fingerprint login yet.
        assertEquals(fingerprintAvailType.NO_CACHE, module.checkFingerprintServices());
        fingerprintLoginOn();

        JsPromise enabled = new JsPromise();
        // checkIsFingerprintEnabled resolves the boolean true once the login keys are stored.
        module.checkIsFingerprintEnabled(enabled);
        assertEquals(true, enabled.value);
        assertEquals(fingerprintAvailType.AVAILABLE, module.checkFingerprintServices());

        // Two more fingers enrolled: the key is permanently invalidated.
        sensor.setDefaultFingerprints(3);
        assertEquals(fingerprintAvailType.FINGERPRINT_CHANGED, module.checkFingerprintServices());
    }

    @Test
    public void changedOrMissingFingerprintsTellTheServerThenTurnLoginOffWithMessage() throws Exception {
        InsurerServer.start();
        readyDevice();
        JsPromise unchanged = new JsPromise();
        // With a ready device whose key was just made, this resolves an empty map, and
        // checkNoFingerPrint below reports hasFingerPrint with false.
        module.detectFingerPrintChanged(unchanged);
        assertEquals(map(), unchanged.map());
        JsPromise has = new JsPromise();
        module.checkNoFingerPrint(true, has);
        assertEquals(map("message", "hasFingerPrint", "no_finger_print", false), has.map());

        fingerprintLoginOn();
        // Enrolling another finger after the key was made is what the module reports as a change.
        sensor.setDefaultFingerprints(2);
        int sent = InsurerServer.requestCount(Config.DISABLE_FINGERPRINT);
        JsPromise changed = new JsPromise();
        module.detectFingerPrintChanged(changed);
        // The message resolves at once, before the disable request has been answered.
        assertEquals(map("message", app.getString(R.string.CHANGED_FINGER_PRINT_MESSAGE)), changed.map());
        // The disable call and then the clean-up run on their own thread: wait for both.
        until(() -> InsurerServer.requestCount(Config.DISABLE_FINGERPRINT) == sent + 1
                && db.getXmlFromDatabase("fingerprint-token").isEmpty());
        assertEquals("loginId=user1&deviceId=device-1&targetLang=en&source=B",
                InsurerServer.lastRequestBody(Config.DISABLE_FINGERPRINT));
        assertEquals("", db.getXmlFromDatabase("fingerprint-id"));
        // The key alias is still present after the clean-up.
        assertTrue(keyStore().containsAlias(KEY_ALIAS));

        sensor.setDefaultFingerprints(0);
        fingerprintLoginOn();
        JsPromise none = new JsPromise();
        // With no finger enrolled, the result carries the no-finger message and true, and login is
        // turned off the same way as for a change, through a second disable request.
        module.checkNoFingerPrint(true, none);
        assertEquals(map("message", app.getString(R.string.NO_FINGER_PRINT_MESSAGE), "no_finger_print", true), none.map());
        until(() -> InsurerServer.requestCount(Config.DISABLE_FINGERPRINT) == sent + 2
                && db.getXmlFromDatabase("fingerprint-token").isEmpty());
        assertEquals("", db.getXmlFromDatabase("fingerprint-id"));
    }

    @Test
    public void authWithCheckboxShowsHelpThenStoresLoginAndEnables() throws Exception {
        readyDevice();
        JsPromise promise = new JsPromise();
        // With the checkbox true plus a login id and password, success stores these and turns
        // fingerprint login on.
        module.startFingerprintAuth(true, "user9", "secret9", promise);
        FingerprintDialog dialog = (FingerprintDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Robolectric's sensor sends no help message, so the callback is driven by hand; the
        // dialog shows the text in R.color.colorC19.
        sensorCallback().onAuthenticationHelp(FingerprintManager.FINGERPRINT_ACQUIRED_PARTIAL, "Move your finger a little");
        assertEquals("Move your finger a little", dialog.errorMsgTv.getText().toString());
        assertEquals(app.getResources().getColor(R.color.colorC19), dialog.errorMsgTv.getCurrentTextColor());

        // Success resolves EnableFingerPrint and closes the dialog. It stores the id under "id",
        // the password under "p" and a token whose value is not fixed.
        sensor.authenticationSucceeds();
        assertEquals(map("message", "EnableFingerPrint"), promise.map());
        assertFalse(dialog.isShowing());
        assertEquals("user9", db.getXmlFromDatabase("id"));
        assertEquals("secret9", db.getXmlFromDatabase("p"));
        assertNotEquals("", db.getXmlFromDatabase("fingerprint-token"));
    }

    @Test
    public void authWithoutCheckboxShowsErrorLogsInAndStopsAfterFiveFailures() throws Exception {
        readyDevice();
        JsPromise cancelled = new JsPromise();
        // Without the checkbox and with empty credentials, this is a login attempt.
        module.startFingerprintAuth(false, "", "", cancelled);
        FingerprintDialog dialog = (FingerprintDialog) ShadowDialog.getLatestDialog();
        sensorCallback().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_TIMEOUT, "Fingerprint timed out");
        assertEquals("Fingerprint timed out", dialog.errorMsgTv.getText().toString());
        // Cancel rejects the promise; idle lets the posted dismiss run before the dialog is
        // checked.
        dialog.cancelBtn.performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Cancel: Fingerprint authentication closed", cancelled.rejected);

        JsPromise login = new JsPromise();
        module.startFingerprintAuth(false, "", "", login);
        // Success resolves LoginByFingerPrint, and nothing rejects the promise after the dialog
        // closes.
        sensor.authenticationSucceeds();
        assertEquals(map("message", "LoginByFingerPrint"), login.map());
        idle();
        assertNull(login.rejected);

        JsPromise failed = new JsPromise();
        module.startFingerprintAuth(false, "", "", failed);
        dialog = (FingerprintDialog) ShadowDialog.getLatestDialog();
        // Four failures keep the dialog open with the try-again text. The fifth closes it, rejects
        // the promise as cancel does, and shows a ViewDialog with the fingerprint message.
        for (int i = 0; i < 4; i++) {
            sensor.authenticationFails();
        }
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.FINGERPRINT_TRY_AGAIN), dialog.errorMsgTv.getText().toString());
        sensor.authenticationFails();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Cancel: Fingerprint authentication closed", failed.rejected);
        ViewDialog message = (ViewDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.FINGER_PRINT_MESSAGE),
                ((TextView) message.findViewById(R.id.dialog_msg)).getText().toString());
        // The okay button closes the message dialog.
        message.findViewById(R.id.btn_okay).performClick();
        assertFalse(message.isShowing());
    }

    @Test
    public void authWithNoFingerEnrolledShowsTheDialogWithoutAKey() throws Exception {
        readyDevice();
        // No finger is enrolled when authentication starts: the dialog still shows, but the key
        // readyDevice made is gone afterwards.
        sensor.setDefaultFingerprints(0);
        module.startFingerprintAuth(false, "", "", new JsPromise());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(keyStore().containsAlias(KEY_ALIAS));
    }

    @Test
    public void keyStoreBioIdAndRegisteredLogin() throws Exception {
        // no secure lock screen: the fingerprint key is refused, the store's key is still given
        keyStore().deleteEntry(KEY_ALIAS);
        assertNotNull(new KeystoreManager(app).keystoreInit());
        readyDevice();
        // With a secure lock screen, the fingerprint key is made.
        assertTrue(keyStore().containsAlias(KEY_ALIAS));

        JsPromise registered = new JsPromise();
        // Called through the bridge by method name, as JS calls it; it resolves false while the
        // store is empty.
        callJs(module, "checkRegisteredFingerprintLogin", registered);
        assertEquals(false, registered.value);
        fingerprintLoginOn();
        registered = new JsPromise();
        callJs(module, "checkRegisteredFingerprintLogin", registered);
        assertEquals(true, registered.value);

        JsCallback bioId = new JsCallback();
        module.getBioId(bioId);
        // getBioId calls back with the stored fingerprint id and null.
        assertArrayEquals(new Object[] {"user1", null}, bioId.args);
    }
}
