/*
 * Exposes device and app helpers to React Native JavaScript: disabling fingerprint login through a
 * server call, switching the app locale, reading the app version, reading and clearing stored
 * session values, checking notification permission, opening the system settings page, emailing a
 * screenshot and hiding the soft keyboard. Results go back to JavaScript through the Promise each
 * method receives. The static context set by init is shared by the notification, settings and
 * email methods. Work that touches views is posted to the UI thread.
 */
package com.galnotia.prumobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.galnotia.prumobile.Fingerprint.FingerprintUtil;
import com.galnotia.prumobile.service.APIService.BaseAPIService;

import java.util.Locale;

import okhttp3.Call;

public class UtilityModule extends ReactContextBaseJavaModule {

    private static String TAG = "UtilityModule";
    /**
     * Set only by init; checkNotificationIsEnable, goSettingPage and sendEmail read it, so init
     * must run with a context before JavaScript calls any of them.
     */
    private static Context ctx;

    public UtilityModule(ReactApplicationContext reactContext) {super(reactContext);}

    public static void init(Context context){
        ctx = context;
    }

    @Override
    public String getName() {
        return "UtilityManager";
    }

    private Promise mPromise;

    @ReactMethod
    public void callDisableBioAuthAPI(Promise promise){

        // The promise settles only in the callback: it resolves with "Success" after the server
        // call succeeds, or rejects with code "Error" and the exception text.
        FingerprintUtil.callDisableFingerprintAPI(new BaseAPIService.onURLDone() {
            @Override
            public void onURLSuccess(String param, String returnStr) {
                Log.d(TAG, "disableFingerprint - onURLSuccess");
                // Local fingerprint login config is cleared only on success, so a failed call
                // leaves it in place.
                FingerprintUtil.cleanUpFingerprintLoginConfig();
                promise.resolve("Success");
            }

            @Override
            public void onURLError(String param, Call c, Exception e) {
                Log.d(TAG, "disableFingerprint - onURLError");
                Log.d(TAG, e.toString());
                promise.reject("Error",  e.toString());
            }
        }, "E");
    }

    @ReactMethod
    public void aosChangeLang(String lang){
        // With no current activity, such as while the app is in the background, the request is
        // dropped without any effect.
        if (getCurrentActivity() == null) return;
        // Any value other than "en", for example "zh" or "", selects Traditional Chinese; a null
        // lang throws NullPointerException here.
        if (lang.equals("en")){
            // Both the base and the application context are updated, so resources loaded through
            // either one use the new locale.
            LocaleUtil.setLocale(Locale.ENGLISH, getCurrentActivity().getBaseContext());
            LocaleUtil.setLocale(Locale.ENGLISH, getCurrentActivity().getApplicationContext());
        } else {
            LocaleUtil.setLocale(Locale.TRADITIONAL_CHINESE, getCurrentActivity().getBaseContext());
            LocaleUtil.setLocale(Locale.TRADITIONAL_CHINESE, getCurrentActivity().getApplicationContext());
        }
    }

    @ReactMethod
    public void getVersionString(Promise promise) {

        try {
            // The manifest versionName, for example "1.2.0", is returned to JavaScript as
            // {version: "1.2.0"}.
            String versionString = getReactApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(getReactApplicationContext().getPackageName(), 0).versionName;
            WritableMap p = Arguments.createMap();
            p.putString("version", versionString);
            promise.resolve(p);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }


    @ReactMethod
    public void getRsInfo(Promise promise) {
        WritableMap p = Arguments.createMap();
        DatabaseHelper dbh = DatabaseHelper.getHelper();

        // Keys differ from the returned names: "eligibilityInfo" is returned as eligInfo and
        // "fingerprint-device" as deviceId.
        p.putString("rsToken", dbh.getXmlFromDatabase("rsToken"));
        p.putString("eligInfo", dbh.getXmlFromDatabase("eligibilityInfo"));
        p.putString("clientCode", dbh.getXmlFromDatabase("clientCode"));
        p.putString("deviceId", dbh.getXmlFromDatabase("fingerprint-device"));

        promise.resolve(p);
    }

    @ReactMethod
    public void clearRsInfo() {
        DatabaseHelper dbh = DatabaseHelper.getHelper();

        // Entries are overwritten with empty strings rather than removed, and the
        // "fingerprint-device" entry is kept.
        dbh.setXmlToDatabase("rsToken", "");
        dbh.setXmlToDatabase("eligibilityInfo", "");
        dbh.setXmlToDatabase("clientCode", "");

    }

    @ReactMethod
    public void checkNotificationIsEnable(Promise promise) {
        // Resolves with a boolean that follows the user's app-level notification setting.
        boolean areNotificationsEnabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        promise.resolve(areNotificationsEnabled);
    }

    @ReactMethod
    public void goSettingPage(){
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", ctx.getPackageName(), null));
        // The flag is needed because ctx is not an Activity context, and starting an activity from
        // such a context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @ReactMethod
    private void sendEmail(String subject, String content){

        UiThreadUtil.runOnUiThread(()->{
            if (getCurrentActivity() == null) return;

            // Capturing the decor view has to run on the UI thread; the bitmap is attached to the
            // email intent.
            View decorView = getCurrentActivity().getWindow().getDecorView();
            // get image from screen
            Bitmap bitmap = Util.takeScreenShot(decorView);

            Intent intent = IntentUtil.getInstance().getEmailIntent(getCurrentActivity().getBaseContext(),subject, content,bitmap);

            intent = Intent.createChooser(intent, "Send email...");
            // setFlags replaces the chooser intent's flags with NEW_TASK, because it is started
            // from ctx.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);

        });

    }

    @ReactMethod
    private void dismissKeyboard(){
        UiThreadUtil.runOnUiThread(()-> {
            Activity activity = getCurrentActivity();
            if (activity == null) return;
            View view = activity.getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Nothing happens when no view has focus; otherwise focus is cleared and the keyboard
            // is hidden for that view's window.
            if (imm != null && view != null) {
                view.clearFocus();
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

}
