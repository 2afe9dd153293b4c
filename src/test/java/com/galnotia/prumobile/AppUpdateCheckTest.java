/*
 * Runs two update checkers, MainActivity's VersionChecker and DatabaseHelper's, against the
 * version file the stub CMS serves. Before each test, the server starts, the static update flag is
 * reset and MainActivity is built; the signature dialog it shows is kept as a baseline. If a run
 * ends with that same dialog as the latest, no prompt was shown. serve swaps in a temporary
 * version file, and the After method restores the default data. tapUpdate taps a prompt and checks
 * which URL was opened and that a new prompt appears.
 */
package com.galnotia.prumobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.galnotia.prumobile.start.DeviceRunner;
import com.galnotia.prumobile.util.DatabaseHelper;
import com.galnotia.prumobile.util.Util;
import com.galnotia.stubs.server.InsurerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app-update check against the version file on the CMS stand-in (stubs/server/data/PRD.json:
 * 3.14 for both install sources), started behind the signature check, which stays in force.
 */
@RunWith(DeviceRunner.class)
public class AppUpdateCheckTest {

    /** The URLs in stubs/server/data/PRD.json. */
    private static final String SITE_URL = "https://www.insurer.example/scws/pages/en/mobile-app/prumobile.apk";
    /**
     * The URL the prompt opens when the app was installed from the Play Store rather than from the
     * site.
     */
    private static final String GOOGLE_URL = "market://details?id=com.galnotia.prumobile";

    /**
     * Each serve call makes a new folder under this rule, and the rule deletes the folders after
     * the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    /**
     * The baseline dialog: assertSame against it means the checker showed nothing newer.
     */
    private AlertDialog signatureDialog;

    @Before
    public void startBehindSignatureDialog() {
        InsurerServer.start();
        // The flag is static and outlives a test in this JVM, so it is reset before each start.
        Util.appUpdateCalled = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signatureDialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    @After
    public void defaults() {
        // Null points the server back at its default data, so later tests again see version 3.14.
        InsurerServer.useDataDir(null);
        Util.appUpdateCalled = false;
    }

    private void serve(String prdJson) throws Exception {
        File data = folder.newFolder();
        Files.write(new File(data, "PRD.json").toPath(), prdJson.getBytes(StandardCharsets.UTF_8));
        InsurerServer.useDataDir(data.getPath());
    }

    /** Runs a checker to its end and returns the latest dialog. */
    private static AlertDialog run(AsyncTask<String, String, String> checker) {
        checker.execute();
        // until runs the main looper while it polls, so the task's completion on the main thread
        // is delivered before the dialog is read.
        AppHost.until(() -> checker.getStatus() == AsyncTask.Status.FINISHED);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the prompt's button: the URL opened; the prompt is shown again. */
    private AlertDialog tapUpdate(AlertDialog prompt, String url) {
        // The prompt puts the title and the message in one text, separated by a blank line.
        assertEquals(activity.getString(R.string.UPDATE_ALERT_TITLE) + "\n\n" + activity.getString(R.string.UPDATE_ALERT_MESSAGE),
                shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is already true, so this only idles the main looper once, letting the
        // click's follow-up work run.
        AppHost.until(() -> true);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping does not leave the prompt closed: a different dialog is showing afterwards, so
        // the update cannot be skipped.
        assertNotSame(prompt, again);
        assertTrue(again.isShowing());
        return again;
    }

    @Test
    public void mainCheckerPromptsForNewerSiteVersionAndButtonOpensItThenPromptsAgain() {
        AlertDialog prompt = run(activity.new VersionChecker());
        assertNotSame(signatureDialog, prompt);
        // tapUpdate returns the new prompt, so nesting the calls taps twice and checks that the
        // second prompt behaves the same way.
        tapUpdate(tapUpdate(prompt, SITE_URL), SITE_URL);
        assertTrue(Util.appUpdateCalled);
    }

    @Test
    public void helperCheckerUsesGoogleUrlWhenInstalledByPlayStore() {
        // Marks the Play Store package as the installer, which makes the helper checker choose
        // GOOGLE_URL.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        AlertDialog prompt = run(DatabaseHelper.getHelper().new VersionChecker(activity));
        assertNotSame(signatureDialog, prompt);
        tapUpdate(tapUpdate(prompt, GOOGLE_URL), GOOGLE_URL);
    }

    @Test
    public void noPromptWhenNotNewerOrAFieldIsMissing() throws Exception {
        // Three files that must not prompt: an older version, a missing version, and no data
        // object at all.
        String[] data = {
                "{\"data\":{\"pruSiteVersion\":\"3.13\",\"pruSiteUrl\":\"" + SITE_URL + "\"}}",
                "{\"data\":{\"pruSiteUrl\":\"" + SITE_URL + "\"}}",
                "{\"version\":\"3.14\"}"};
        for (String json : data) {
            serve(json);
            // The JSON is the assertion message, so a failure names the case that prompted.
            assertSame(json, signatureDialog, run(activity.new VersionChecker()));
            assertSame(json, signatureDialog, run(DatabaseHelper.getHelper().new VersionChecker(activity)));
        }
        // both checkers order versions part by part: 3.9 is older than 3.13
        serve("{\"data\":{\"pruSiteVersion\":\"3.9\",\"pruSiteUrl\":\"" + SITE_URL + "\"}}");
        assertSame(signatureDialog, run(activity.new VersionChecker()));
        assertSame(signatureDialog, run(DatabaseHelper.getHelper().new VersionChecker(activity)));
    }
}
