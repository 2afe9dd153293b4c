/*
 * Tests each native module as JS calls it: AppHost launches MainActivity, the module is taken from
 * the React context by class, and each method gets a JsPromise or a JsCallback. The test then
 * checks the resolved value, the rejection text or the callback arguments. Side effects are read
 * back from Robolectric shadows: started intents, dialogs, the soft keyboard, a killed process,
 * web view history and the events emitted to JS. The database helper is shared, so freshStore
 * empties it before each test. Tests that call the server start InsurerServer first and wait with
 * until() for the promise to settle.
 */
package com.galnotia.prumobile;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.galnotia.prumobile.CheckDeviceRoot.CheckDeviceRootModule;
import com.galnotia.prumobile.uiComponents.PRUWebView;
import com.galnotia.prumobile.util.DatabaseHelper;
import com.galnotia.prumobile.util.UtilityModule;
import com.galnotia.prumobile.util.WAStickerModule;
import com.galnotia.stubs.server.InsurerServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Permission;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The native modules JS calls (all but FingerprintModule), reached as JS reaches them:
 * MainActivity is launched, the React context hands the module out by class, and each
 * @ReactMethod gets a Promise / Callback (private ones through reflection, as the bridge does).
 */
public class NativeModulesTest extends AppHost {

    @Before
    public void freshStore() {
        // This runs before every test, so no value stored by an earlier test can show up in
        // getRsInfo or in the fingerprint checks.
        db().removeAllCache();  // the store of a fresh install (the helper lives as long as the JVM)
    }

    @Test
    public void utilityManagerGivesVersionLanguageAndRsInfo() throws Exception {
        UtilityModule utility = react.getNativeModule(UtilityModule.class);

        // getVersionString resolves with a map whose only key is version.
        JsPromise version = new JsPromise();
        utility.getVersionString(version);
        assertEquals(map("version", "3.13"), version.map());

        // aosChangeLang updates both the activity's base context and the application's resources;
        // the finally block puts en back even when an assert fails, so later tests in the same JVM
        // see English.
        try {
            utility.aosChangeLang("zh");
            assertEquals(Locale.TRADITIONAL_CHINESE, activity.getBaseContext().getResources().getConfiguration().locale);
            assertEquals(Locale.TRADITIONAL_CHINESE, app.getResources().getConfiguration().locale);
        } finally {
            utility.aosChangeLang("en");
        }
        // After the switch back, both configurations must hold Locale.ENGLISH again.
        assertEquals(Locale.ENGLISH, activity.getBaseContext().getResources().getConfiguration().locale);
        assertEquals(Locale.ENGLISH, app.getResources().getConfiguration().locale);

        DatabaseHelper db = db();
        // Four stored keys come back under four result keys: eligibilityInfo is returned as
        // eligInfo and fingerprint-device as deviceId.
        db.setXmlToDatabase("rsToken", "rs-1");
        db.setXmlToDatabase("eligibilityInfo", "elig-1");
        db.setXmlToDatabase("clientCode", "C1");
        db.setXmlToDatabase("fingerprint-device", "dev-1");
        JsPromise info = new JsPromise();
        utility.getRsInfo(info);
        assertEquals(map("rsToken", "rs-1", "eligInfo", "elig-1", "clientCode", "C1", "deviceId", "dev-1"), info.map());

        // clearRsInfo empties the three RS values, which then read back as empty strings, and it
        // leaves the device id in place.
        utility.clearRsInfo();
        info = new JsPromise();
        utility.getRsInfo(info);
        assertEquals(map("rsToken", "", "eligInfo", "", "clientCode", "", "deviceId", "dev-1"), info.map());
    }

    @Test
    public void utilityManagerReadsNotificationsAndOpensSettings() {
        UtilityModule utility = react.getNativeModule(UtilityModule.class);
        // Notifications are turned off on the shadow NotificationManager, so the promise must
        // resolve with false and must not reject.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        JsPromise enabled = new JsPromise();
        utility.checkNotificationIsEnable(enabled);
        assertEquals(false, enabled.value);

        // goSettingPage must open this package's application details page in the system settings,
        // with the NEW_TASK flag set.
        utility.goSettingPage();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.galnotia.prumobile"), settings.getData());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void utilityManagerMailsScreenshotAndHidesKeyboard() throws Exception {
        UtilityModule utility = react.getNativeModule(UtilityModule.class);
        // sendEmail is called by name with a subject and an HTML body.
        callJs(utility, "sendEmail", "Feedback", "<ul><li>One</li></ul>");

        // The send intent is wrapped in a chooser, and the chooser itself carries NEW_TASK.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment is a screenshot file, and it must be non-empty on disk by the time the
        // intent is started.
        Uri screenshot = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(screenshot.getPath()).length() > 0);

        // A focused EditText with the soft keyboard showing gives dismissKeyboard something to
        // hide.
        EditText field = new EditText(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(field);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        callJs(utility, "dismissKeyboard");
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void utilityManagerDisableBioAuthResolvesSuccessOrRejects() {
        UtilityModule utility = react.getNativeModule(UtilityModule.class);
        // With no fingerprintEnabled value stored, the promise rejects with the exception text
        // prefixed by "Error: ", and no request is sent.
        JsPromise refused = new JsPromise();
        utility.callDisableBioAuthAPI(refused);
        assertEquals("Error: java.lang.Exception: Fingerprint Not Enabled", refused.rejected);

        // The server must be running before the enabled call, because that call goes over HTTP and
        // answers later.
        InsurerServer.start();
        DatabaseHelper db = db();
        // These stored values form the request: fingerprint-id becomes loginId, and
        // fingerprint-device becomes deviceId.
        db.setXmlToDatabase("fingerprintEnabled", "true");
        db.setXmlToDatabase("fingerprint-id", "M7654321");
        db.setXmlToDatabase("fingerprint-device", "device-7");
        db.setXmlToDatabase("fingerprint-token", "token-7");
        JsPromise disabled = new JsPromise();
        utility.callDisableBioAuthAPI(disabled);
        // The answer comes asynchronously, so the test waits until the promise either resolves or
        // rejects, then checks which one happened.
        until(() -> disabled.value != null || disabled.rejected != null);
        assertEquals("Success", disabled.value);
        // The body is form-encoded; targetLang en and source E are not among the stored values set
        // above.
        assertEquals("loginId=M7654321&deviceId=device-7&targetLang=en&source=E",
                InsurerServer.lastRequestBody(Config.DISABLE_FINGERPRINT));
        // On success the enabled flag, the id and the token are cleared; the joined string is
        // empty only when all three are empty, and the device id is not checked.
        assertEquals("", db.getXmlFromDatabase("fingerprintEnabled") + db.getXmlFromDatabase("fingerprint-id")
                + db.getXmlFromDatabase("fingerprint-token"));
    }

    @Test
    public void stickerManagerAsksWhatsAppOrShowsNoWhatsApp() {
        WAStickerModule stickers = react.getNativeModule(WAStickerModule.class);
        // With checkActivities on, starting an intent that nothing handles throws
        // ActivityNotFoundException, as it would on a device.
        shadowOf(app).checkActivities(true);

        JsPromise noWhatsApp = new JsPromise();
        // When no app handles the enable-sticker-pack intent, the module both shows the no-app
        // dialog and rejects with the exception text.
        stickers.addSticker(noWhatsApp);
        assertEquals(app.getString(R.string.SETTING_PAGE_NO_WHATSAPP),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(noWhatsApp.rejected.startsWith("Error: android.content.ActivityNotFoundException"));

        // A resolve info for the enable-sticker-pack action makes that intent resolvable, so the
        // second call starts it and resolves Success.
        ResolveInfo whatsApp = new ResolveInfo();
        whatsApp.activityInfo = new ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK"), whatsApp);
        JsPromise started = new JsPromise();
        stickers.addSticker(started);
        assertEquals("Success", started.value);
        // The intent is started for a result with request code 200 and carries the pack id,
        // authority and name as extras.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, asked.requestCode);
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", asked.intent.getAction());
        assertEquals("PRUM201902 com.galnotia.prumobile.stickercontentprovider PRU WhatsApp Stickers",
                asked.intent.getStringExtra("sticker_pack_id") + " " + asked.intent.getStringExtra("sticker_pack_authority")
                        + " " + asked.intent.getStringExtra("sticker_pack_name"));
    }

    @Test
    public void rootCheckAnswersBooleanAndKillAppEndsProcess() {
        CheckDeviceRootModule root = react.getNativeModule(CheckDeviceRootModule.class);
        // With Build.TAGS set to test-keys, the callback gets exactly one argument, true.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        JsCallback rooted = new JsCallback();
        root.checkIsRooted(rooted);
        assertArrayEquals(new Object[] {true}, rooted.args);

        // The shadow records the kill of the current pid, so the test JVM keeps running.
        root.killApp();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void rootCheckSendsErrorTextWhenACheckFails() {
        CheckDeviceRootModule root = react.getNativeModule(CheckDeviceRootModule.class);
        JsCallback result = new JsCallback();
        // The previous security manager is kept so that the finally block can restore it for the
        // rest of the suite.
        SecurityManager before = System.getSecurityManager();
        // A sandbox that refuses to look into /system makes the file checks throw.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission keeps the test able to put the old manager back; only file
            // reads are restricted.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkRead(String file) {
                // Only paths under /system/ are refused, so reads elsewhere go through as usual.
                if (file.startsWith("/system/")) {
                    throw new SecurityException("read refused: " + file);
                }
            }
        });
        try {
            root.checkIsRooted(result);
        } finally {
            System.setSecurityManager(before);
        }
        // The callback gets two arguments instead of a boolean: the text of the exception for the
        // first refused path, and null.
        assertArrayEquals(new Object[] {"java.lang.SecurityException: read refused: /system/app/Superuser.apk", null},
                result.args);
    }

    @Test
    public void deepLinkHandlerAnswersLoginForTheUrl() {
        JsPromise promise = new JsPromise();
        // The URL is passed back unchanged, together with body login.
        react.getNativeModule(DeepLinkHandlerModule.class).handleDeepLinkURL("prumobile://open?page=inbox", promise);
        assertEquals(map("url", "prumobile://open?page=inbox", "body", "login"), promise.map());
    }

    @Test
    public void webViewNavManagerLoadsGoesBackAndForwardAndShowsLoadFinished() {
        WebViewNavModule nav = react.getNativeModule(WebViewNavModule.class);
        // loadRequest takes no arguments and loads its address into the view that the static
        // getWebView(app) returns.
        nav.loadRequest();
        PruWebView webView = WebViewNavModule.getWebView(app);
        assertEquals("https://www.yahoo.com", shadowOf(webView).getLastLoadedUrl());

        // The browser records the two pages it showed: the first one and the requested one.
        shadowOf(webView).pushEntryToHistory("https://www.google.com");
        shadowOf(webView).pushEntryToHistory("https://www.yahoo.com");
        // back and forward move between the two history entries pushed on the shadow, and
        // getOriginalUrl reads the current entry.
        nav.back();
        assertEquals("https://www.google.com", webView.getOriginalUrl());
        nav.forward();
        assertEquals("https://www.yahoo.com", webView.getOriginalUrl());

        // A page finish shows an alert titled Finish with the message Load finished.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.yahoo.com");
        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(finished.isShowing());
        // A device shows a dialog only in an activity's window: without its token it throws.
        assertNotNull(finished.getWindow().getAttributes().token);
        assertEquals("Finish: Load finished", shadowOf(finished).getTitle() + ": " + shadowOf(finished).getMessage());
    }

    @Test
    public void pruWebViewManagerGivesRsInfoAndDrivesTheBrowser() throws Exception {
        // WebviewModule returns the same stored RS values as UtilityModule, but the token key is
        // rs_token and there is no device id.
        WebviewModule module = react.getNativeModule(WebviewModule.class);
        DatabaseHelper db = db();
        db.setXmlToDatabase("rsToken", "rs-2");
        db.setXmlToDatabase("eligibilityInfo", "elig-2");
        db.setXmlToDatabase("clientCode", "C2");
        JsPromise info = new JsPromise();
        module.getRSInfo(info);
        assertEquals(map("rs_token", "rs-2", "eligInfo", "elig-2", "clientCode", "C2"), info.map());

        // JS renders the browser
        show(props("url", "https://www.insurer.example/scws/member/home"));
        // The view is reached through BrowserFragment's static accessor, which here returns the
        // view of the screen just shown.
        PRUWebView webView = BrowserFragment.getPRUWebView();
        shadowOf(webView).pushEntryToHistory("https://www.insurer.example/scws/member/home");
        shadowOf(webView).pushEntryToHistory("https://www.insurer.example/scws/member/policy");
        // idle() runs the main looper before each URL check.
        module.back();
        idle();
        assertEquals("https://www.insurer.example/scws/member/home", webView.getOriginalUrl());
        module.forward();
        idle();
        assertEquals("https://www.insurer.example/scws/member/policy", webView.getOriginalUrl());

        // The page opens a window: the browser asks the chrome client for a web view to show it in.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The message holds a WebViewTransport; the chrome client puts the new popup view into it,
        // and closePopup later acts on that view.
        Message opened = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, opened);
        idle();
        // Opening the popup emits popupWebViewEvent with isShowClose set to true.
        assertEquals(true, lastPopupEvent().get("isShowClose"));

        // closePopup loads window.close() into the popup view, then emits an event with
        // isShowClose false, the util bar shown, and null isShowLogin and isShowLogout.
        module.closePopup();
        idle();
        assertEquals("javascript:window.close()", shadowOf(transport.getWebView()).getLastLoadedUrl());
        assertEquals(map("isShowClose", false, "isShowLogin", null, "isShowLogout", null, "isUtilBarShow", true),
                lastPopupEvent());
    }

    /**
     * Returns the data of the newest emitted event as a map and fails when that event is not
     * popupWebViewEvent; an empty event list throws from get(-1).
     */
    private Map<String, Object> lastPopupEvent() {
        List<ReactContext.EmittedEvent> events = react.getEmittedEvents();
        ReactContext.EmittedEvent last = events.get(events.size() - 1);
        assertEquals("popupWebViewEvent", last.getName());
        return ((ReadableMap) last.getData()).toHashMap();
    }
}
