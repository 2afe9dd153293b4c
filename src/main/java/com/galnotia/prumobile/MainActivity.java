/*
 * Hosts the React Native navigation activity and adds native flows around it. At startup an
 * integrity check either launches an online version check or forces the user to an update page and
 * exits. It also starts a credit-card scanner for a result and bridges file choosing for web
 * content. Scan failures come back through onActivityResult, may ask for camera permission, and
 * resume in onRequestPermissionsResult using the pending client code and callback URL kept in
 * fields. The chooser callbacks mUM and mUMA are held between launch and result and cleared once
 * answered, while VersionChecker fetches release data off the main thread and shows update prompts
 * when it completes.
 */
package com.galnotia.prumobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import com.intsig.ccrengine.CommonUtil;
import com.galnotia.prumobile.manager.APIManager;
import com.galnotia.prumobile.manager.AppSignatureManager;
import com.galnotia.prumobile.util.DatabaseHelper;
import com.galnotia.prumobile.util.LocaleUtil;
import com.galnotia.prumobile.util.Log;
import com.galnotia.prumobile.util.Util;
import com.galnotia.prumobile.view.myprudential.ocrCardScanner.ISCardScanActivity;
import com.reactnativenavigation.NavigationActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.Semaphore;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class MainActivity extends NavigationActivity implements WebviewFragment.OnFragmentInteractionListener {
    private static final String TAG = "MainActivity";
    /**
     * Request code for the card scanner; it differs from FCR, so a scanner result never reaches
     * the file-chooser block in onActivityResult.
     */
    private static final int REQ_CODE_CAPTURE = 1002;

    /**
     * Request code for the web file chooser; onActivityResult only answers mUM or mUMA when it
     * sees this code.
     */
    public static final int FCR = 1001;


    /**
     * Single-file callback used below Lollipop; it receives one Uri, or null on cancel, and is
     * then cleared.
     */
    public ValueCallback<Uri> mUM;
    /**
     * Multi-file callback used on Lollipop and later; it is answered once per chooser result and
     * then set to null.
     */
    public ValueCallback<Uri[]> mUMA;
    /**
     * Camera photo location as a Uri string, delivered as the only result when the chooser returns
     * OK with no result intent.
     */
    public String mCM;

    //CAMERA PERMISSION
    public static final int CAMERA_PERMISSION_REQ_CODE_NON_OCR = 1001;
    public static final int CAMERA_PERMISSION_REQ_CODE = 2001;
    public static final int NORMAL_CAMERA_PERMISSION_REQ_CODE = 2002;

    /**
     * Pending scan arguments, saved before a camera permission request so the grant handler can
     * relaunch the scanner with them.
     */
    public String OCRclientCode = "";
    public String OCRcallbackURL = "";

    public static boolean boolCheckAppKey = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Boolean.parseBoolean("false")) {
            //Disable screen capture
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        AppSignatureManager appSignature = new AppSignatureManager();

        // Both checks must pass; otherwise startup stops at the blocking dialog below and the
        // version check never runs.
        if (appSignature.checkAppSignature(this) && appSignature.verifyPackageName(this)) {

            // Runs asynchronously; its result is handled later in VersionChecker.onPostExecute on
            // the main thread.
            new VersionChecker().execute();

            CountDownTimer timer = new CountDownTimer(1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d(TAG, "onTick: 1");
                }

                @Override
                public void onFinish() {
                }
            };

            timer.start();

        } else {
            Log.e(TAG, "App signature is invalid");
            Util.startGenericDialog(this, R.string.APP_SIGNATURE_INVALID,
                    R.string.APP_SIGNATURE_INVALID_OK_BTN,
                    new Util.onDialogClickEvent() {
                @Override
                public void onPositive() {
                    // The update page is the APP_UPDATE property with the current language code
                    // appended, so a language of "en" adds "en" to the end of it.
                    String appUpdateUrl = Config.getValueFromProperties("APP_UPDATE")
                            + LocaleUtil.getLocale().getLanguage();
                    startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(appUpdateUrl))
                    );

                    // Ends the process right after handing the URL to a viewer, so the app cannot
                    // be used after a failed signature or package check.
                    System.exit(0);
                }
            });
        }
    }

    /**
     * The shorter overloads fill the missing trailing arguments with empty strings and delegate to
     * the five-argument form.
     */
    public void startMyPrudentialLogin(String targetUrl, boolean isMyPruPage) {
        startMyPrudentialLogin(targetUrl, isMyPruPage, "", "", "");
    }

    public void startMyPrudentialLogin(String targetUrl, boolean isMyPruPage, String targetTitle) {
        startMyPrudentialLogin(targetUrl, isMyPruPage, targetTitle, "", "");
    }

    public void startMyPrudentialLogin(String targetUrl, boolean isMyPruPage, String targetTitle, String clubStatus) {
        startMyPrudentialLogin(targetUrl, isMyPruPage, targetTitle, clubStatus, "");
    }
    @Override
    public void onFragmentInteraction(Uri uri) {
    }


    public void startMyPrudentialLogin(String targetUrl, boolean isMyPruPage, String targetTitle, String clubStatus, String reviewedRiderId) {
    }


    @Override
    public void invokeDefaultOnBackPressed() {
        // Sends the task to the background instead of finishing the activity; with false it only
        // moves when this activity is the task root.
        moveTaskToBack(false);
    }

    /**
     * Handles two independent result types, card-scanner results and web file-chooser results;
     * both blocks run on every call, but each acts only on its own request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // On success the callback URL from the scan result is loaded into the browser found as
            // the last child fragment of the last top-level fragment; both fragment lists must be
            // non-empty and data must be non-null here.
            if (requestCode == REQ_CODE_CAPTURE && this instanceof MainActivity) {

                FragmentManager fm = getSupportFragmentManager();
                List<Fragment> fragmentList = fm.getFragments();
                Fragment lastFragment = fragmentList.get(fragmentList.size() - 1);
                if (lastFragment instanceof MyPrudentialFragment) {
                    FragmentManager childFm = lastFragment.getChildFragmentManager();
                    List<Fragment> childFragmentList = childFm.getFragments();
                    Fragment childLastFragment = childFragmentList.get(childFragmentList.size() - 1);
                    if (childLastFragment instanceof BrowserFragment) {
                        String callbackUrl = data.getStringExtra("EXTRA_KEY_CALLBACK_URL");
                        ((BrowserFragment) childLastFragment).loadWebView(callbackUrl);
                    }
                }
            }
        } else {
            // A failed or cancelled scan that returns no result intent shows no dialog at all.
            if (requestCode == REQ_CODE_CAPTURE && data != null) {
                // A missing error code reads as 0.
                int errorCode = data.getIntExtra("EXTRA_KEY_RESULT_ERROR_CODE", 0);
                // Read back from the result intent so a rescan can reuse the same client code and
                // callback URL.
                final String clientCode = data.getStringExtra("EXTRA_KEY_CLIENT_CODE");
                final String callbackURL = data.getStringExtra("EXTRA_KEY_CALLBACK_URL");
                android.util.Log.d("BaseActivity", "OCR failed with error code " + errorCode);

                String message;
                boolean isReopenOCR = false;
                // Only card-recognition failures (5xx) offer a rescan
                switch (errorCode) {
                    // Licensing, package, signature, server and network errors: the message embeds
                    // the numeric code and no rescan is offered.
                    case ISCardScanActivity.OCRScannerError.PACKAGE_NAME_MISMATCH:
                    case ISCardScanActivity.OCRScannerError.APP_KEY_ERROR:
                    case ISCardScanActivity.OCRScannerError.APP_KEY_TIME_OUT:
                    case ISCardScanActivity.OCRScannerError.APP_EXCEED_MAXIMUM:
                    case ISCardScanActivity.OCRScannerError.SIGNATURE_ERROR:
                    case ISCardScanActivity.OCRScannerError.UNKNOWN_LIBRARY_ERROR:
                    case ISCardScanActivity.OCRScannerError.LIBRARY_SERVER_ERROR:
                    case ISCardScanActivity.OCRScannerError.NETWORK_ERROR:
                    case ISCardScanActivity.OCRScannerError.APP_KEY_PACKAGE_ERROR:
                        message = String.format(getResources().getString(R.string.OCR_SDK_FAIL_MSG), errorCode);
                        android.util.Log.d("BaseActivity", "Error msg: " + CommonUtil.commentMsg(errorCode));
                        break;
                    case ISCardScanActivity.OCRScannerError.UNKNOWN_ERROR:
                        message = getResources().getString(R.string.OCR_API_FAIL_MSG);
                        isReopenOCR = true;
                        break;
                    case ISCardScanActivity.OCRScannerError.NON_CREDITCARD:
                        message = getResources().getString(R.string.OCR_NOT_CREDIT_CARD_MSG);
                        isReopenOCR = true;
                        break;
                    case ISCardScanActivity.OCRScannerError.NON_VISA_MASTERCARD:
                        message = getResources().getString(R.string.OCR_NOT_VISA_MASTER_MSG);
                        isReopenOCR = true;
                        break;
                    // Any unlisted code is treated like the licensing group above.
                    default:
                        message = String.format(getResources().getString(R.string.OCR_SDK_FAIL_MSG), errorCode);
                        android.util.Log.d("BaseActivity", "Error msg: " + CommonUtil.commentMsg(errorCode));
                        break;
                }

                // Copied to a final local so the anonymous dialog listener can capture it.
                final boolean finalIsReopenOCR = isReopenOCR;
                Util.showMsgDialog(this, message, new Util.onDialogClickEvent() {
                    @Override
                    public void onPositive() {
                        // If camera permission is missing, the arguments are stashed and the scan
                        // resumes from onRequestPermissionsResult once granted; otherwise the
                        // scanner opens at once.
                        if (finalIsReopenOCR) {
                            if (ContextCompat.checkSelfPermission(getBaseContext(),
                                    android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                OCRclientCode = clientCode;
                                OCRcallbackURL = callbackURL;
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{android.Manifest.permission.CAMERA},
                                        CAMERA_PERMISSION_REQ_CODE);
                            } else {
                                useOCRCamera(clientCode, callbackURL);
                            }
                        }
                    }
                });
            }
        }

        // File-chooser handling: Lollipop and later answer the Uri[] callback, and older versions
        // answer the single-Uri one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;
            //Check if response is positive
            if (resultCode == RESULT_OK) {
                if (requestCode == FCR) {
                    if (mUMA == null) {
                        return;
                    }
                    // No result intent means the camera path was used, so mCM becomes the single
                    // result; if mCM is also null, results stays null.
                    if (data == null) {
                        //Capture Photo if no image available
                        if (mCM != null) {
                            results = new Uri[]{Uri.parse(mCM)};
                        }
                    } else {
                        String dataString = data.getDataString();

                        // A result intent without a data string delivers null.
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                    mUMA.onReceiveValue(results);
                    // Cleared so the same callback is never answered twice.
                    mUMA = null;
                }
            } else if (requestCode == FCR) {
                if (mUMA == null) {
                    return;
                }
                mUMA.onReceiveValue(null);
                mUMA = null;
            }
        } else {
            if (requestCode == FCR) {
                if (mUM == null) {
                    return;
                }
                // Null when the chooser was cancelled or returned no intent; otherwise the picked
                // Uri.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                mUM.onReceiveValue(result);
                mUM = null;
            }
        }
    }

    /**
     * Handles two requests. The location request from requestPermissions (code 1006) is only
     * logged. The camera request from the rescan path relaunches the scanner with the stashed
     * arguments when granted, and a denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1006:
                if (grantResults.length <= 0) {
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Permission granted.");
                } else {
                    Log.i(TAG, "Permission denied");
                }
                break;
            case CAMERA_PERMISSION_REQ_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    useOCRCamera(OCRclientCode, OCRcallbackURL);
                }
                break;
        }
    }

    /**
     * Starts the card scanner under REQ_CODE_CAPTURE, and the outcome returns to onActivityResult;
     * the arguments are also stored in fields so a later permission round trip can reuse them.
     */
    public void useOCRCamera(final String clientCode, String callbackURL) {
        OCRclientCode = clientCode;
        OCRcallbackURL = callbackURL;

        Intent intent = new Intent(MainActivity.this, ISCardScanActivity.class);
        intent.putExtra("EXTRA_KEY_ORIENTATION", "ORIENTATION_VERTICAL");
        intent.putExtra("EXTRA_KEY_COLOR_MATCH", Color.WHITE);
        intent.putExtra("EXTRA_KEY_COLOR_NORMAL", Color.WHITE);
        intent.putExtra("EXTRA_KEY_TIPS", getResources().getString(R.string.OCR_SCANNER_TIPS));
        intent.putExtra("EXTRA_KEY_APP_KEY", "OCR_APP_KEY_PLACEHOLDER");

        intent.putExtra("EXTRA_KEY_GET_NUMBER_IMG", true);

        //Create folders for images
        final String OCR_IMG_FOLDER_NAME = "ocr_images";

        // Images go to an app-specific folder under external Pictures; mkdirs also returns false
        // when the folder already exists, so the error log appears then too.
        File dir = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                OCR_IMG_FOLDER_NAME);
        if (!dir.mkdirs()) {
            Log.e("ISCardScanActivity", "Directory not created");
        }
        // The paths are fixed, so every scan is given the same two file names.
        intent.putExtra("EXTRA_KEY_GET_TRIMED_IMG", dir.getAbsolutePath() +
                "/trimedcard.jpg");
        intent.putExtra("EXTRA_KEY_GET_ORIGINAL_IMG", dir.getAbsolutePath() +
                "/origianlcard.jpg");

        intent.putExtra("EXTRA_KEY_SHOW_CLOSE", true);
        intent.putExtra("EXTRA_KEY_SHOW_FLASH", true);
        // onActivityResult reads these same keys back from the result intent.
        intent.putExtra("EXTRA_KEY_CALLBACK_URL", OCRcallbackURL);
        intent.putExtra("EXTRA_KEY_CLIENT_CODE", OCRclientCode);

        startActivityForResult(intent, REQ_CODE_CAPTURE);
    }

    /**
     * Asks for fine location under code 1006, the code onRequestPermissionsResult logs for.
     */
    private void requestPermissions() {

        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                1006);
    }

    /**
     * Reports whether any location source is on. KitKat and later read LOCATION_MODE, treating a
     * missing setting as off. Older versions read the allowed-providers list, where a non-empty
     * string means at least one provider is enabled.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;

            } catch (Settings.SettingNotFoundException e) {
                e.getMessage();
                android.util.Log.d(TAG, "isLocationEnabled: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        } else {
            return !TextUtils.isEmpty(Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
    }


    /**
     * Fetches the published version data in the background, then on the main thread compares it
     * with the installed version and shows an update prompt when Util.newCheckAppVersion returns
     * false.
     */
    public class VersionChecker extends AsyncTask<String, String, String> {
        String newVersion;
        String currentVersion;
        SharedPreferences pref = MainActivity.this.getSharedPreferences("SETTINGS", MODE_PRIVATE);
        /**
         * Raw response text; it stays null when the request fails, which makes onPostExecute skip
         * the update check.
         */
        private String version = null;


        @Override
        protected String doInBackground(String... params) {
            // Starts with no permits, so acquire below blocks this worker thread until the success
            // or error callback releases one.
            final Semaphore sem = new Semaphore(0);
            // Fetch the latest published version information
            //noinspection ConstantConditions
            if (Boolean.parseBoolean("true")) {

                DatabaseHelper.getHelper().getXMLStringForAppUpdate(
                        APIManager.appUpdateContentPRD(), MainActivity.this, false, false,
                        new DatabaseHelper.onXMLDone() {
                    @Override
                    public void onXMLSuccess(String xml) {
                        try {
                            Log.i(TAG, "[VersionChecker] version response : " + xml);
                            version = xml;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sem.release();
                    }

                    @Override
                    public void onXMLError(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "[VersionChecker] version get failed");
                        newVersion = null;
                        sem.release();
                    }
                });
            } else {
                sem.release();
            }

            try {
                // If interrupted, the task returns whatever version holds at that moment, possibly
                // null.
                sem.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return version;
        }


        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);
            // Installed version, compared as this fixed string.
            currentVersion = "3.13";
            Log.i("onlineVersion", "onlineVersion: " + onlineVersion);
            Log.i("currentVersion", "currentVersion: " + currentVersion);
            if (onlineVersion != null) {

                // Set as soon as any response arrived, even if it later fails to parse.
                Util.appUpdateCalled = true;

                try {
                    JSONObject object = new JSONObject(onlineVersion);
                    JSONObject mainObject = object.getJSONObject("data");
                    String versionKey = "", appStoreURL = "";

                    AppSignatureManager appSignature = new AppSignatureManager();
                    // When verifyInstaller passes, the googleVersion and googleUrl pair is used,
                    // otherwise the site pair; if either field of the chosen pair is null, both
                    // values stay empty strings.
                    if (appSignature.verifyInstaller(MainActivity.this)) {
                        boolean googleVersionIsNull = mainObject.isNull("googleVersion");
                        boolean googleUrlIsNull = mainObject.isNull("googleUrl");

                        if (!googleVersionIsNull && !googleUrlIsNull) {
                            versionKey = mainObject.getString("googleVersion");
                            appStoreURL = mainObject.getString("googleUrl");
                        }
                    } else {
                        boolean pruSiteVersionIsNull = mainObject.isNull("pruSiteVersion");
                        boolean pruSiteUrlIsNull = mainObject.isNull("pruSiteUrl");

                        if (!pruSiteVersionIsNull && !pruSiteUrlIsNull) {
                            versionKey = mainObject.getString("pruSiteVersion");
                            appStoreURL = mainObject.getString("pruSiteUrl");
                        }
                    }

                    final String updateUrl = appStoreURL;


                    // An update prompt appears only when the check returns false for the installed
                    // and published versions.
                    if (!Util.newCheckAppVersion(currentVersion, versionKey)) {
                        Util.startAppUpdateDialog(MainActivity.this, new Util.onDialogClickEvent() {
                            @Override
                            public void onPositive() {
                                Log.i(TAG, "App store update");
                                // With an empty URL the tap opens nothing and no further prompt
                                // appears.
                                if (!updateUrl.isEmpty()) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(updateUrl));
                                    startActivity(i);
                                    // Re-shows the prompt after opening the store, so returning to
                                    // the app finds it again; its button continues through
                                    // positiveEvent.
                                    Util.startAppUpdateDialog(MainActivity.this, new Util.onDialogClickEvent() {
                                        @Override
                                        public void onPositive() {
                                            positiveEvent(updateUrl);
                                        }
                                    });
                                }
                            }
                        });
                    }


                } catch (JSONException e) {
                    // Malformed JSON or a missing data object is only logged, and no prompt is
                    // shown.
                    Log.e("mainObject", "cannot cast to JSONObject exception: " + e);
                } catch (Exception e) {
                    Log.e("mainObject", "cannot cast to JSONObject exception: " + e);
                }
            }
        }




        /**
         * Repeats the first prompt's button action: it opens the update URL and re-arms the prompt
         * with itself as handler, so each tap opens the store again and the prompt returns.
         */
        private void positiveEvent(String updateUrl) {
            Log.i("MainActivity", "App store update");
            if (!updateUrl.isEmpty()) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(updateUrl));
                MainActivity.this.startActivity(i);
                Util.startAppUpdateDialog(MainActivity.this, new Util.onDialogClickEvent() {
                    @Override
                    public void onPositive() {
                        positiveEvent(updateUrl);
                    }
                });
            }
        }

    }
}
