/*
 * Exposes fingerprint login to the JavaScript side of a React Native app. Each bridge method posts
 * its work to the current activity's UI thread, asks checkFingerprintServices for a status code
 * and answers through a Promise or Callback. checkFingerprintServices runs its checks in a fixed
 * order: hardware, permission, enrolled fingers, secure lock screen, cached login, then key
 * validity. When the enrolled fingers changed or are gone, the key is rebuilt, and a background
 * thread asks the server to disable fingerprint login and clears the stored login entries.
 * startFingerprintAuth shows a FingerprintDialog whose callbacks share fingerprintDialog,
 * errorCount and fingerprintCheckboxChecked with fingerPrintFailCount for the length of one
 * attempt.
 */
package com.galnotia.prumobile.Fingerprint;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.galnotia.prumobile.Config;
import com.galnotia.prumobile.R;
import com.galnotia.prumobile.service.APIService.BaseAPIService;
import com.galnotia.prumobile.util.DatabaseHelper;
import com.galnotia.prumobile.util.LocaleUtil;
import com.galnotia.prumobile.util.Util;
import com.galnotia.prumobile.view.ViewDialog;

import java.util.UUID;

import okhttp3.Call;

/**
 * Bridge module registered under the name from getName(); every method reads getCurrentActivity(),
 * so an activity must be attached when JavaScript calls in.
 */
public class FingerprintModule extends ReactContextBaseJavaModule {

   private static String TAG = "FingerprintModule";
   private static Boolean isOn = false;
   /**
    * Dialog of the attempt now on screen, or null; the dismiss listener compares against it to
    * tell a success, which clears it, from any other close.
    */
   private FingerprintDialog fingerprintDialog = null;
   /**
    * Failed scans in the current dialog; set to 0 by each showFingerprintAuthDialog and again when
    * the user confirms the limit message.
    */
   private int errorCount = 0;
   private String errorMsg = "";
   /**
    * Copy of the flag from the last startFingerprintAuth, read by fingerPrintFailCount to pick
    * between the enrol and the login message.
    */
   private boolean fingerprintCheckboxChecked;
   private Promise mPromise;

   /**
    * Codes returned by checkFingerprintServices; each one names the first check that failed, and
    * AVAILABLE is returned only when all of them pass.
    */
   public interface fingerprintAvailType {
      public static final int AVAILABLE = 1;
      public static final int NOT_SUPPORT = 2;
      public static final int NOT_ENABLED = 3;
      public static final int NO_FINGERPRINT = 4;
      public static final int NO_LOCKSCREEN = 5;
      public static final int NO_CACHE = 6;
      public static final int FINGERPRINT_CHANGED = 7;
   }

   /**
    * Reason codes handed to disableFingerprint by the two detection methods.
    */
   public interface CHECKTYPE {
      public static final int FINGERPRINT_CHANGED = 1;
      public static final int NO_FINGERPRINT = 2;
   }

   public FingerprintModule(ReactApplicationContext reactContext) {
      super(reactContext);
   }


   /**
    * Creates the AES fingerprint key under the fixed alias if it is not there yet; KeystoreManager
    * logs and swallows any failure, so JavaScript gets no result either way.
    */
   @ReactMethod
   public void initKeyStore() {
      KeystoreManager keystoreManager = new KeystoreManager(this.getCurrentActivity().getApplication());

      keystoreManager.keystoreInit();
   }

   /**
    * The dialog must be built on the UI thread, so the work is posted there; the promise is
    * settled later by the dialog callbacks or its dismiss listener, and below Android M no dialog
    * is shown at all.
    */
   @ReactMethod
   public void startFingerprintAuth(final boolean fingerprintCheckboxChecked, final String userID, final String userPassword, final Promise promise) {
      Activity currentActivity = getCurrentActivity();
      currentActivity.runOnUiThread(new Runnable() {
         public void run() {
            showFingerprintAuthDialog(promise, fingerprintCheckboxChecked, userID, userPassword);
         }
      });
   }

   /**
    * Resolves true only when every check passes; any other code, including NO_CACHE when the user
    * never turned the feature on, resolves false.
    */
   @ReactMethod
   public void checkIsFingerprintEnabled(final Promise promise) {
      Activity currentActivity = getCurrentActivity();
      currentActivity.runOnUiThread(new Runnable() {
         public void run() {

            int checkFP = checkFingerprintServices();
            promise.resolve(checkFP == fingerprintAvailType.AVAILABLE);
         }
      });
   }

   /**
    * Resolves with a map holding the localized message when the key was invalidated by a change of
    * enrolled fingers, and with an empty map otherwise.
    */
   @ReactMethod
   public void detectFingerPrintChanged(final Promise promise) {
      Activity currentActivity = getCurrentActivity();

      currentActivity.runOnUiThread(new Runnable() {
         public void run() {
            int checkFP = checkFingerprintServices();
            boolean fingerChanged = checkFP == fingerprintAvailType.FINGERPRINT_CHANGED;

            if(fingerChanged) {
               // delete fingerprint key
               FingerprintUtil.resetFingerprintKey(getCurrentActivity().getApplication());
               // The server call runs off the UI thread and the promise is resolved below without
               // waiting for it, so the stored entries may be cleared after JavaScript already has
               // its answer.
               Thread thread = new Thread() {
                  @Override
                  public void run() {
                     disableFingerprint(promise, getCurrentActivity().getResources().getString(R.string.CHANGED_FINGER_PRINT_MESSAGE), CHECKTYPE.FINGERPRINT_CHANGED);
                     FingerprintUtil.cleanUpFingerprintLoginConfig();
                  }
               };
               thread.start();

               final WritableMap event = Arguments.createMap();
               event.putString("message", getCurrentActivity().getResources().getString(R.string.CHANGED_FINGER_PRINT_MESSAGE));
               promise.resolve(event);
            } else {
               promise.resolve(Arguments.createMap());
            }
         }
      });
   }

   /**
    * Same flow as detectFingerPrintChanged, but for a device with no enrolled fingers; the
    * resolved map always carries no_finger_print, true here and false in the other branch.
    */
   @ReactMethod
   public void checkNoFingerPrint(final boolean noFingerprintMessage, final Promise promise) {
      Activity currentActivity = getCurrentActivity();

      currentActivity.runOnUiThread(new Runnable() {
         public void run() {
            int checkFP = checkFingerprintServices();
            boolean noFingerPrint = checkFP == fingerprintAvailType.NO_FINGERPRINT;

            if(noFingerPrint) {
               // delete fingerprint key
               FingerprintUtil.resetFingerprintKey(getCurrentActivity().getApplication());
               Thread thread = new Thread() {
                  @Override
                  public void run() {
                     disableFingerprint(promise, getCurrentActivity().getResources().getString(R.string.NO_FINGER_PRINT_MESSAGE), CHECKTYPE.NO_FINGERPRINT);
                     FingerprintUtil.cleanUpFingerprintLoginConfig();
                  }
               };
               thread.start();
               final WritableMap event = Arguments.createMap();
               // The flag only picks which text goes back to JavaScript; the disable request
               // itself always gets NO_FINGER_PRINT_MESSAGE.
               if(noFingerprintMessage) {
                  event.putString("message", getCurrentActivity().getResources().getString(R.string.NO_FINGER_PRINT_MESSAGE));
               } else {
                  event.putString("message", getCurrentActivity().getResources().getString(R.string.CHANGED_FINGER_PRINT_MESSAGE));
               }
               event.putBoolean("no_finger_print", true);
               promise.resolve(event);
            } else {
               final WritableMap event = Arguments.createMap();
               event.putString("message", "hasFingerPrint");
               event.putBoolean("no_finger_print", false);
               promise.resolve(event);
            }
         }
      });
   }

   /**
    * Passes the stored fingerprint login id as the first callback argument and null as the second;
    * nothing is checked, so whatever getXmlFromDatabase returns is sent on.
    */
   @ReactMethod
   public void getBioId(Callback successCallback) {

      DatabaseHelper sp = DatabaseHelper.getHelper();
      String bioId = sp.getXmlFromDatabase("fingerprint-id");

      successCallback.invoke(bioId, null);
   }

   /**
    * True only when a login id and token are stored and the enabled flag reads "true";
    * checkFingerprintEnabled also writes "false" when the flag is missing.
    */
   @ReactMethod
   private void checkRegisteredFingerprintLogin(final Promise promise) {
      promise.resolve(FingerprintUtil.checkFingerprintCached() && FingerprintUtil.checkFingerprintEnabled());
   }


   /**
    * Sends the disable request tagged Config.DISABLE_FROM_OTHER; success and error are only logged
    * here.
    */
   private void disableFingerprint(Promise promise, String message, int checkType) {

      FingerprintUtil.callDisableFingerprintAPI(new BaseAPIService.onURLDone() {

         @Override
         public void onURLSuccess(String url, String result) {
            Log.d(TAG, "disableFingerprint - onURLSuccess");

         }

         @Override
         public void onURLError(String url, Call call, Exception ex) {
            Log.d(TAG, "disableFingerprint - onURLError");
            Log.d(TAG, ex.toString());
         }

      }, Config.DISABLE_FROM_OTHER);
   }


   /**
    * Builds the crypto object, starts listening, then shows the dialog; FingerprintManager exists
    * only from Android M, hence the version guard.
    */
   private void showFingerprintAuthDialog(final Promise promise, final boolean fingerprintCheckboxChecked, final String userID, final String userPassword) {

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Applies the stored app locale so the dialog texts come out in the app's language
            // rather than the device's.
            LocaleUtil.setLocale(LocaleUtil.getLocale(), getReactApplicationContext());
            this.fingerprintCheckboxChecked = fingerprintCheckboxChecked;
            this.errorCount = 0;
            FingerprintManager fingerprintManager = (FingerprintManager) getCurrentActivity().getSystemService(Context.FINGERPRINT_SERVICE);
            // The cipher comes from the fingerprint key; if the key was invalidated,
            // initFingerprintCryptoObject replaces it first and may return null.
            final FingerprintManager.CryptoObject cryptoObject = FingerprintUtil.initFingerprintCryptoObject(getCurrentActivity());

            FingerprintAuthManager authManager = new FingerprintAuthManager(getCurrentActivity()) {

               @Override
               public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                  // When enrolling, the entered id and password are stored with a fresh random
                  // token, the token being one of the two values checkFingerprintCached requires;
                  // the other, fingerprint-id, is copied from id by updateFingerprintCache.
                  if(fingerprintCheckboxChecked) {
                     // save fingerprint id and password
                     DatabaseHelper sp = DatabaseHelper.getHelper();
                     sp.setXmlToDatabase("id", userID);
                     sp.setXmlToDatabase("p", userPassword);
                     sp.setXmlToDatabase("fingerprint-token", UUID.randomUUID().toString());
                     // The field is cleared right after dismiss so the dismiss listener, which
                     // compares the dialog with it, does not reject a promise that is resolved
                     // here.
                     fingerprintDialog.dismiss();
                     fingerprintDialog = null;

                     final WritableMap event = Arguments.createMap();
                     event.putString("message", "EnableFingerPrint");
                     promise.resolve(event);
                  } else {
                     DatabaseHelper sp = DatabaseHelper.getHelper();
                     String fingerprintId = sp.getXmlFromDatabase("fingerprint-id");
                     fingerprintDialog.dismiss();
                     fingerprintDialog = null;
                     final WritableMap event = Arguments.createMap();
                     event.putString("message", "LoginByFingerPrint");
                     promise.resolve(event);
                  }
               }

               @Override
               public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                  if(fingerprintDialog != null) {
                     fingerprintDialog.errorMsgTv.setText(helpString);
                     fingerprintDialog.errorMsgTv.setTextColor(getCurrentActivity().getResources().getColor(R.color.colorC19));
                  }
               }

               @Override
               public void onAuthenticationError(int errMsgId, final CharSequence errString) {

                  if(fingerprintDialog != null) {
                     fingerprintDialog.errorMsgTv.setText(errString);
                     fingerprintDialog.errorMsgTv.setTextColor(getCurrentActivity().getResources().getColor(R.color.colorC19));
                  }
               }

               @Override
               public void onAuthenticationFailed() {
                  fingerPrintFailCount();
                  if(fingerprintDialog != null) {
                     fingerprintDialog.errorMsgTv.setText(R.string.FINGERPRINT_TRY_AGAIN);
                     fingerprintDialog.errorMsgTv.setTextColor(getCurrentActivity().getResources().getColor(R.color.colorC19));
                  }
               }

            };

            // Listening starts before the dialog exists, which is why each callback checks
            // fingerprintDialog for null.
            authManager.startAuth(fingerprintManager, cryptoObject);

            fingerprintDialog = new FingerprintDialog(getCurrentActivity(), authManager);
            // Turns every close that is not a success into a rejection with code "Cancel", so each
            // attempt settles its promise once.
            fingerprintDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
               @Override
               public void onDismiss(DialogInterface dialog) {
                  // closed by cancel, back or the fifth failure: success clears fingerprintDialog first
                  if (fingerprintDialog == dialog) {
                     fingerprintDialog = null;
                     promise.reject("Cancel", "Fingerprint authentication closed");
                  }
               }
            });
            fingerprintDialog.show();
         }
   }




   @Override
   public String getName() {
      return "FingerprintModule";
   }

   /**
    * True when hardware and permission checks pass but no finger is enrolled, the first failing
    * check being NO_FINGERPRINT.
    */
   private boolean checkFingerPrint() {
      int checkFP = checkFingerprintServices();
      return checkFP == fingerprintAvailType.NO_FINGERPRINT;
   }

   /**
    * The first failing check decides the code, so a device with hardware, permission and fingers
    * but no secure lock screen gets NO_LOCKSCREEN whatever the app stored; FINGERPRINT_CHANGED can
    * only come back when a login is cached and enabled. The validity check may replace the key and
    * show a toast.
    */
   public int checkFingerprintServices() {
      int checkFingerPrint = fingerprintAvailType.NOT_SUPPORT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         KeyguardManager keyguardManager = (KeyguardManager) getCurrentActivity().getSystemService(Context.KEYGUARD_SERVICE);
         FingerprintManager fingerprintManager = (FingerprintManager) getCurrentActivity().getSystemService(Context.FINGERPRINT_SERVICE);

         // Missing hardware keeps the initial NOT_SUPPORT.
         if (!fingerprintManager.isHardwareDetected()) {
            com.galnotia.prumobile.util.Log.i("BaseActivity", "Your device doesn't support fingerprint authentication");
         } else if (ActivityCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            checkFingerPrint = fingerprintAvailType.NOT_ENABLED;
            com.galnotia.prumobile.util.Log.i("BaseActivity", "Please enable the fingerprint permission");
         } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            checkFingerPrint = fingerprintAvailType.NO_FINGERPRINT;
            com.galnotia.prumobile.util.Log.i("BaseActivity", "No fingerprint configured. Please register at least one fingerprint in your device's Settings");
         } else if (!keyguardManager.isKeyguardSecure()) {
            checkFingerPrint = fingerprintAvailType.NO_LOCKSCREEN;
            com.galnotia.prumobile.util.Log.i("BaseActivity", "Please enable lockscreen security in your device's Settings");
         } else if (!FingerprintUtil.checkFingerprintCached() || !FingerprintUtil.checkFingerprintEnabled()) {
            checkFingerPrint = fingerprintAvailType.NO_CACHE;
            Log.i("BaseActivity", "Please enable Fingerprint Login in app's settings");
         } else if (!FingerprintUtil.checkFingerprintValidity(getCurrentActivity().getApplicationContext())) {
            checkFingerPrint = fingerprintAvailType.FINGERPRINT_CHANGED;
            com.galnotia.prumobile.util.Log.i("BaseActivity", "Fingerprint settings changed");
         } else {
            checkFingerPrint = fingerprintAvailType.AVAILABLE;
         }
      } else {
         checkFingerPrint = fingerprintAvailType.NOT_SUPPORT;
      }

      return checkFingerPrint;
   }

   /**
    * Counts a failed scan; when errorCount reaches Config.FINGERPRINT_FAIL_LIMIT the dialog is
    * dismissed, which rejects the promise through the dismiss listener, and a message dialog
    * explains what to do next.
    */
   private void fingerPrintFailCount() {
      this.errorCount++;

      // after five failed attempts the dialog is closed and a message is shown
      if (this.errorCount >= Config.FINGERPRINT_FAIL_LIMIT) {
         if (this.fingerprintDialog != null) {
            this.fingerprintDialog.dismiss();
         }
         String defaultFingermsgStr = getCurrentActivity().getResources().getString(R.string.FINGER_PRINT_MESSAGE);
         // Enrolment attempts, with the checkbox checked, get their own message; login attempts
         // get the default one.
         String msgStr = (this.fingerprintCheckboxChecked) ? getCurrentActivity().getResources().getString(R.string.FINGER_PRINT_ENABLE_MESSAGE) : defaultFingermsgStr;

         new ViewDialog(this.getCurrentActivity(), msgStr, new Util.onDialogClickEvent() {
            public void onPositive() {
                  // errorCount goes back to 0 only when the user confirms; until then it stays at
                  // or above the limit.
                  errorCount = 0;
            }
         }).show();
      }
   }
}
