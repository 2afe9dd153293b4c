/*
 * Gathers static helpers the app shares. These cover modal dialogs with callback interfaces, AES
 * encryption of strings with a key decoded from a constant, and reading the fingerprint key from
 * the Android KeyStore. They also cover version-string comparison, date arithmetic, host-name
 * extraction, downloading a file through DownloadManager with a WebView's cookies and user agent,
 * and capturing a view as a bitmap. The class also holds mutable static flags and the key-name and
 * KeyStore constants that KeystoreManager reads. The helpers work on their own, except that the
 * one-button showMsgDialog forwards to the callback overload.
 */
package com.galnotia.prumobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.galnotia.prumobile.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Util {

    private static final String TAG = "Util";
    /**
     * Global mutable state shared by any caller; nothing in this class reads or writes these
     * fields.
     */
    public static String isSelectedDocID = "true";
    public static String lang = "en";
    public static boolean appUpdateCalled = false;
    public static boolean isLiveChatPage = false;
    public static boolean inWebView = false;

    /**
     * Provider and alias constants read by KeystoreManager and getFingerprintKeyEntry; a
     * fingerprint key alias is a base name with FINGERPRINT_ALIAS_SUFFIX appended.
     */
    public interface SecurityConstants {
        String FINGERPRINT_ALIAS = "com.galnotia.prumobile";
        String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
        String FINGERPRINT_ALIAS_SUFFIX = ".fingerprint";


        String TYPE_RSA = "RSA";
        String SIGNATURE_SHA256withRSA = "SHA256withRSA";
        String SIGNATURE_SHA512withRSA = "SHA512withRSA";
        String PADDING_TYPE = "PKCS1Padding";

        String BLOCKING_MODE = "NONE";
    }

    public static void showMsgDialog(final Activity activity, final String msgStr) {
        // The cast selects the one-button overload, since a bare null would match both callback
        // types.
        showMsgDialog(activity, msgStr, (onDialogClickEvent) null);
    }

    /**
     * Can be called from a background thread because building and showing happen inside
     * runOnUiThread; a null activity returns without showing anything. The OK button calls
     * event.onPositive only when event is not null.
     */
    public static void showMsgDialog(final Activity activity, final String msgStr, final onDialogClickEvent event) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(msgStr).setCancelable(false).setPositiveButton(
                        R.string.MESSAGE_DIALOG_OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (event != null) {
                                    event.onPositive();
                                }
                            }
                        });

                AlertDialog alert = builder.create();
                // Together these keep a back press or an outside tap from closing the dialog, so a
                // button is the only way out.
                alert.setCanceledOnTouchOutside(false);
                alert.setCancelable(false);
                alert.show();
            }
        });
    }

    /**
     * Same as the one-button version plus a Cancel button that calls onNegative; each button
     * closes the dialog after its callback.
     */
    public static void showMsgDialog(final Activity activity, final String msgStr, final onTwoBtnDialogClickEvent event) {
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(msgStr).setCancelable(false).setPositiveButton(
                        R.string.MESSAGE_DIALOG_OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (event != null) {
                                    event.onPositive();
                                }
                            }
                        });
                builder.setNegativeButton(R.string.MESSAGE_DIALOG_CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (event != null) {
                                    event.onNegative();
                                }
                            }
                        });

                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(false);
                alert.setCancelable(false);
                alert.show();
            }
        });
    }

    /**
     * Callback for one-button dialogs; onPositive runs on the UI thread from the click listener.
     */
    public interface onDialogClickEvent {
        void onPositive();
    }

    public interface onTwoBtnDialogClickEvent {
        void onPositive();

        void onNegative();
    }

    /**
     * Unlike showMsgDialog, this must be called on the UI thread with a non-null events, because
     * the positive button calls it directly; the negative button only closes the dialog.
     */
    public static void startPermissionWarningDialog(Activity activity, onDialogClickEvent events, String warningMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(warningMsg).setCancelable(false).setPositiveButton(
                activity.getResources().getString(R.string.PUSH_ENABLE_GO_SETTING),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        events.onPositive();
                    }
                });
        builder.setNegativeButton(activity.getResources().getString(R.string.PUSH_ENABLE_GO_CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same shape as startPermissionWarningDialog, with the SETTING and REMIND_ME_LATER strings as
     * button labels.
     */
    public static void startLocationPermissionWarningDialog(Activity activity, onDialogClickEvent events, String warningMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(warningMsg).setCancelable(false).setPositiveButton(
                activity.getResources().getString(R.string.SETTING),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        events.onPositive();
                    }
                });
        builder.setNegativeButton(activity.getResources().getString(R.string.REMIND_ME_LATER),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static Date addMinutesToDate(int minutes, Date beforeTime) {
        final long ONE_MINUTE_IN_MILLIS = 60000;//millisecs

        long curTimeInMs = beforeTime.getTime();
        // The product is a long because ONE_MINUTE_IN_MILLIS is long, so an int minutes cannot
        // overflow: 90 gives 5,400,000 ms, and negative minutes move the time back.
        return new Date(curTimeInMs + (minutes * ONE_MINUTE_IN_MILLIS));
    }

    /**
     * Reads the AES key stored under the given base alias plus FINGERPRINT_ALIAS_SUFFIX; passing
     * FINGERPRINT_ALIAS reads the entry keystoreInit creates. It returns null when the key is
     * absent or on any KeyStore error, and logs either case.
     */
    private static SecretKey getFingerprintKeyEntry(String arFingerKeyAlias) {
        SecretKey l_SecKey = null;    //client private key
        try {
            KeyStore kStore = KeyStore.getInstance(Util.SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            kStore.load(null);
            // AndroidKeyStore keys take a null password.
            l_SecKey = (SecretKey) kStore.getKey(arFingerKeyAlias + Util.SecurityConstants.FINGERPRINT_ALIAS_SUFFIX, null);

            if (l_SecKey == null) {
                android.util.Log.w(TAG, "No key found under alias: " + arFingerKeyAlias + Util.SecurityConstants.FINGERPRINT_ALIAS_SUFFIX);
                return null;
            }

        } catch (Exception e) {
            android.util.Log.e(TAG, e.getMessage(), e);
            return null;
        }
        return l_SecKey;
    }

    /**
     * Encrypts the UTF-8 bytes of the text with AES in ECB mode and PKCS7 padding and returns
     * unwrapped Base64. The key comes from decoding seedValue twice, and decryptAES builds the
     * same key, so the two round-trip. Errors, including a null input, propagate to the caller.
     */
    public static String encryptAES(String strNormalText) throws Exception {
        String seedValue = "V1VUZnhHRFpaWFJmNnFkZURFMXpVZz09";

        // the key is stored Base64-encoded twice
        byte[] rawKey = Base64.decode(Base64.decode(seedValue, Base64.NO_WRAP), Base64.NO_WRAP);
        SecretKeySpec secretKeySpec = new SecretKeySpec(rawKey, 0, rawKey.length, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        // PKCS7 always adds padding: 5 bytes of input give one 16-byte block, and 16 bytes give
        // two.
        byte[] encrypted = cipher.doFinal(strNormalText.getBytes("utf-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Reverses encryptAES by Base64-decoding, decrypting with the same key and transformation and
     * returning the text. Any failure, such as bad Base64 or bad padding, returns null instead of
     * throwing.
     */
    public static String decryptAES(String strEncrypted) {
        String strData = "";
        String CIPHER_TRANSFORMATION = "AES/ECB/PKCS7Padding";

        try {
            String seedValue = "V1VUZnhHRFpaWFJmNnFkZURFMXpVZz09";

            // the key is stored Base64-encoded twice
            byte[] rawKey = Base64.decode(Base64.decode(seedValue, Base64.NO_WRAP), Base64.NO_WRAP);
            SecretKeySpec secretKeySpec = new SecretKeySpec(rawKey, 0, rawKey.length, "AES");
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] decrypted = cipher.doFinal(Base64.decode(strEncrypted, Base64.NO_WRAP));

            // Uses the platform default charset rather than naming UTF-8 as encryptAES does; on
            // Android the default is UTF-8.
            strData = new String(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
            strData = null;
        }

        return strData;
    }

    /**
     * These strings are the keys callers read and write under, so changing one makes data saved
     * under the old string unreachable.
     */
    public interface GENERAL_DB_KEYS {
        String MY_PRUTOKEN = "myPruToken";
        String REALM_KEY = "realmKey";
        String LOGIN_DESTINATION = "loginDestination";
    }

    public interface FINGERPRINT_DB_KEYS {
        String USER_INPUT_ID = "id";
        String USER_INPUT_PW = "p";
        String TOKEN = "fingerprint-token";
        String CACHE_ID = "fingerprint-id";
        String CACHE_PW = "fingerprint-p@ssw0rd";
        String RS_TOKEN = "rsToken";
        String DEVICE_ID = "fingerprint-device";
        String CLIENT_CODE = "clientCode";
        String SOURCE = "source";
        String ENABLE_STATUS = "fingerprintEnabled"; // remember enabled fingerprint status
        String ELIGIBILITY_INFO = "eligibilityInfo";
    }

    public static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    /**
     * Queues a download of url into the public Downloads directory. It passes the cookies
     * CookieManager holds for that url, and the WebView's user agent, so the request carries the
     * same session. It then registers a DownloadCompleteReceiver for this download's id. A null
     * url returns without queuing, and a null webView only omits the User-Agent header.
     */
    public static void startDownloadPdfByWebView(Context context, String url, String contentDisposition, String mimeType, WebView webView) {

        if (url == null) {
            return;
        }

        Log.i("startDownloadPdf", "url: " + url);

        // Takes the name from Content-Disposition when present, otherwise from the url and MIME
        // type.
        final String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        String cookies = CookieManager.getInstance().getCookie(url);

        final DownloadManager dlManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request dlRequest = new DownloadManager.Request(Uri.parse(url));
        dlRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        dlRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        dlRequest.addRequestHeader("Set-Cookie", cookies);
        dlRequest.addRequestHeader("Cookie", cookies);
        if (webView != null) {
            dlRequest.addRequestHeader("User-Agent", webView.getSettings().getUserAgentString());
        }
        dlRequest.addRequestHeader("Accept", "text/html, application/xhtml+xml, */*");
        dlRequest.addRequestHeader("Accept-Language", "en-US,en;q=0.7,he;q=0.3");
        dlRequest.addRequestHeader("Referer", url);

        // enqueue returns the id that lets the receiver pick its own completion out of every
        // download-complete broadcast.
        final long downloadReference = dlManager.enqueue(dlRequest);
        BroadcastReceiver receiver = new DownloadCompleteReceiver(dlManager, downloadReference, filename, mimeType);
        // Each call registers a new receiver on the passed context.
        context.registerReceiver(receiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        );

    }

    /**
     * Shows a one-button dialog whose message and label are string resource ids; it must run on
     * the UI thread, and events must be non-null since the button calls it directly.
     */
    public static void startGenericDialog(Context context, int msgKey, int positiveBtnTextKey, onDialogClickEvent events) {
        String msg = context.getResources().getString(msgKey);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg).setCancelable(false).setPositiveButton(
                context.getResources().getString(positiveBtnTextKey),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        events.onPositive();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Two-button form of the dialog above; each button calls its callback on events, which must be
     * non-null.
     */
    public static void startGenericDialog(Context context, int msgKey, int positiveBtnTextKey, int negativeBtnTextKey, onTwoBtnDialogClickEvent events) {
        String msg = context.getResources().getString(msgKey);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg).setCancelable(false).setPositiveButton(
                context.getResources().getString(positiveBtnTextKey),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        events.onPositive();
                    }
                });
        builder.setNegativeButton(context.getResources().getString(negativeBtnTextKey),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        events.onNegative();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void startAppUpdateDialog(Activity activity, onDialogClickEvent events) {

        String title = activity.getResources().getString(R.string.UPDATE_ALERT_TITLE);
        String msg = activity.getResources().getString(R.string.UPDATE_ALERT_MESSAGE);
        // Title and body are joined with a blank line into one message instead of using a dialog
        // title.
        String message = title + "\n\n" + msg;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // With the dialog non-cancelable and only one button, the user can leave only through it,
        // which calls events.onPositive.
        builder.setMessage(message).setCancelable(false);
        builder.setPositiveButton(activity.getResources().getString(R.string.UPDATE_ALERT_CONFIRM),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        events.onPositive();
                    }
                });


        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true only when the two versions are equal. With at most one dot each, both are
     * parsed as floats, so "1.10" equals "1.1" and "2.0" matches "2", while unparsable text gives
     * false. With more dots the strings are compared ignoring case, so "1.2.0" differs from "1.2".
     * A null argument throws.
     */
    public static boolean checkAppVersion(String currentVersion, String minVersion) {
        boolean isValid = false;
        int currentVersioncount = 0, minVersioncount = 0;

        for (int i = 0; i < currentVersion.length(); i++) {
            if (currentVersion.charAt(i) == '.') {
                currentVersioncount++;
            }
        }

        for (int i = 0; i < minVersion.length(); i++) {
            if (minVersion.charAt(i) == '.') {
                minVersioncount++;
            }
        }


        // Zero or one dot means a form like "3" or "3.5" that Float.parseFloat can read.
        if (currentVersioncount <= 1 && minVersioncount <= 1) {
            try {
                float current = Float.parseFloat(currentVersion);
                float min = Float.parseFloat(minVersion);
                if (current == min) {
                    isValid = true;
                } else {
                    isValid = false;
                }
            } catch (Exception e) {
                isValid = false;
            }

        } else {
            isValid = currentVersion.equalsIgnoreCase(minVersion);
        }

        return isValid;
    }

    /**
     * Returns true when currentVersion is at least minVersion, comparing dot-separated integers
     * from the left. Tracing "1.10" against "1.9": 1 ties with 1, then 10 > 9 returns true. A
     * non-numeric part throws NumberFormatException.
     */
    public static boolean newCheckAppVersion(String currentVersion, String minVersion) {
        // equal versions count as valid
        boolean isValid = true;


        String[] versionArray = currentVersion.split("\\.");
        String[] minversionArray = minVersion.split("\\.");

        // Looping to the longer length lets missing parts count as 0, so "1.2" equals "1.2.0".
        int loopCount = Math.max(versionArray.length, minversionArray.length);

        for (int i = 0; i < loopCount; i++) {

            int current = 0;
            int min = 0;

            if (i < versionArray.length) {
                current = Integer.parseInt(versionArray[i]);
            }

            if (i < minversionArray.length) {
                min = Integer.parseInt(minversionArray[i]);
            }

            // The first differing part decides; when every part ties, isValid keeps its initial
            // true.
            if (current < min) {
                isValid = false;
                break;
            } else if (current > min) {
                isValid = true;
                break;
            }
        }

        return isValid;
    }

    /**
     * Captures the view's current drawing as a Bitmap. It returns null when no cache can be built,
     * for example for a view with zero width or height.
     */
    public static Bitmap takeScreenShot(View v) {
        v.setDrawingCacheEnabled(true);
        v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        v.buildDrawingCache();

        if (v.getDrawingCache() == null) {
            return null;
        }

        // A copy is needed because destroyDrawingCache below recycles the cache bitmap, and the
        // caller keeps using the result after that.
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        v.destroyDrawingCache();
        return b;
    }
}
