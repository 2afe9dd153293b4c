/*
 * Drives card scanning from MainActivity, with AppHost having already started the app.
 * useOCRCamera starts ISCardScanActivity, and the test builds that scanner from the intent it
 * finds, kept in started. The scanner first ends with the licence refusal. scanCard then feeds its
 * camera a frame that carries the card fields and waits for the next result. deliver hands that
 * result back to MainActivity, which shows a dialog; tapOk dismisses it, which for some errors
 * starts a rescan. Card details are sent to the SOAP service on the stub server, where the tests
 * read the request body.
 */
package com.galnotia.prumobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.galnotia.prumobile.util.ccrsdk.CCREngine;
import com.galnotia.prumobile.view.myprudential.ocrCardScanner.ISCardScanActivity;
import com.galnotia.stubs.server.InsurerServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Card scan started from MainActivity. The engine's licence is refused (the vendor's server is out
 * of reach; the engine's own key check refuses every key), so every scan first ends with that code.
 * Recognition and registration are then driven on the same scanner, behind the refusal, by handing
 * its camera preview frames that carry a card (the frame format is in the engine stand-in).
 */
public class CardScanTest extends AppHost {

    /**
     * The client code passed to useOCRCamera, which the scanner returns in its results.
     */
    private static final String CLIENT = "C0012345";
    /**
     * The relative callback path: a successful scan returns it joined to the ESV URL with a
     * reference appended.
     */
    private static final String CALLBACK = "/sesv/creditCard/result?ref=";
    /**
     * The registration endpoint on the stub server whose last request body the tests check.
     */
    private static final String SOAP_URL = "https://aes.insurer.example/aessvc/service/soap/CEPPolicySoapService";

    /** The intent MainActivity started the current scanner with. */
    private Intent started;

    @Before
    public void setUp() {
        // AppHost's Before method runs first, so the activity already exists when the server
        // starts.
        InsurerServer.start();
    }

    /** Asks MainActivity for a scan and runs the scanner it starts until the licence refusal. */
    private ISCardScanActivity startScan() {
        activity.useOCRCamera(CLIENT, CALLBACK);
        started = nextScan();
        // The scanner is built from the exact intent MainActivity started, so its extras are the
        // ones the app set.
        ISCardScanActivity scan = Robolectric.buildActivity(ISCardScanActivity.class, started).setup().get();
        // With previous null this waits for any result, which is the licence refusal.
        awaitResult(scan, null);
        return scan;
    }

    /** The next scanner MainActivity started, or null; other started intents are passed over. */
    private Intent nextScan() {
        // getNextStartedActivity removes each intent from the queue, so the loop ends with null
        // once the queue is empty.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(ISCardScanActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    /** Idles the main looper until the scanner's result intent is no longer previous. */
    private static Intent awaitResult(Activity scan, Intent previous) {
        // The comparison is by reference, so any newly set Intent counts as a new result, even one
        // that equals the previous one.
        until(() -> shadowOf(scan).getResultIntent() != previous);
        return shadowOf(scan).getResultIntent();
    }

    /** Hands the scanner's camera one 640x480 preview frame carrying the card fields; returns the result. */
    private static Intent scanCard(ISCardScanActivity scan, String fields) {
        Intent before = shadowOf(scan).getResultIntent();
        // 640 × 480 pixels at 1.5 bytes each is 460800 bytes, the size of a YUV 4:2:0 preview
        // frame at that resolution.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        byte[] line = ("CARD " + fields + "\n").getBytes(StandardCharsets.UTF_8);
        // The text line fills the start of the frame, and the remaining bytes stay zero.
        System.arraycopy(line, 0, frame, 0, line.length);
        // The camera is a private field of the scanner, so it is read by reflection.
        Camera camera = ReflectionHelpers.getField(scan, "mCamera");
        shadowOf(camera).invokePreviewCallback(frame);
        // The result before the frame was captured, so the wait ends only on the result this frame
        // produced.
        return awaitResult(scan, before);
    }

    /** Hands the scanner's result to MainActivity and returns the dialog then showing. */
    private AlertDialog deliver(ISCardScanActivity scan) {
        // The original intent is passed back, so MainActivity matches the result to the request it
        // made.
        shadowOf(activity).receiveResult(started, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void tapOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work started by the tap run, such as a permission request or a rescan.
        idle();
    }

    @Test
    public void scanEndsWithLicenceRefusalAndMainActivityShowsTheCode() {
        ISCardScanActivity scan = startScan();
        assertEquals(CLIENT, started.getStringExtra(ISCardScanActivity.EXTRA_KEY_CLIENT_CODE));

        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        int code = shadowOf(scan).getResultIntent().getIntExtra(ISCardScanActivity.EXTRA_KEY_RESULT_ERROR_CODE, 0);
        assertEquals(CCREngine.INTERNET_ERROR, code);
        // MainActivity puts the numeric code into the SDK-failure message.
        assertEquals(String.format(activity.getString(R.string.OCR_SDK_FAIL_MSG), code), message(deliver(scan)));
        tapOk();
        // For this error, tapping OK starts no new scan.
        assertNull(nextScan());
    }

    @Test
    public void cardIsRecognizedRegisteredAndItsPageOpensInMyPrudential() {
        // Browser mode 4 with credentials opens MyPrudential; its browser is where the callback
        // page must load.
        show(props("userId", "member01", "userPassword", "secret", "browserMode", 4));
        Fragment myPrudential = activity.getSupportFragmentManager().findFragmentByTag("MY_PRUDENTIAL");
        assertTrue(myPrudential instanceof MyPrudentialFragment);
        WebView browser = web(myPrudential.getChildFragmentManager().findFragmentByTag("BROWSER").getView());

        ISCardScanActivity scan = startScan();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) scan.findViewById(R.id.is_scan_preview)).getFakeSurfaceHolder();
        // The fake surface is never created by itself, so its callbacks are called here to make
        // the scanner open the camera and start the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(scan, "mCamera")).isPreviewing());

        // The card is given as key=value fields separated by semicolons.
        Intent result = scanCard(scan, "number=4111 1111 1111 1111;holder=CHAN TAI MAN;valid=08/29");
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        String url = result.getStringExtra(ISCardScanActivity.EXTRA_KEY_CALLBACK_URL);
        // The expected URL is the quoted ESV URL plus the callback path without its leading slash,
        // followed by exactly 20 uppercase hex characters.
        assertTrue(url, url.matches(Pattern.quote(Config.ESV_URL() + CALLBACK.substring(1)) + "[0-9A-F]{20}"));
        assertTrue(new File(started.getStringExtra(ISCardScanActivity.EXTRA_KEY_GET_TRIMED_IMG)).length() > 0);
        String sent = InsurerServer.lastRequestBody(SOAP_URL);
        // The number is sent without spaces, the month of 08/29 as "08", and the brand as VISA.
        assertTrue(sent, sent.contains(">4111111111111111</") && sent.contains(">08</") && sent.contains(">VISA</"));
        // The loading view is hidden once registration has finished.
        assertEquals(View.GONE, scan.findViewById(R.id.is_scan_loading).getVisibility());

        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        // Delivering the OK result loads the callback URL in the MyPrudential browser.
        assertEquals(url, shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void cardImageIsTheOneAtTheCallersPathAndWithoutOneTheScanEnds500() {
        activity.useOCRCamera(CLIENT, CALLBACK);
        started = nextScan();
        File fixed = new File(started.getStringExtra(ISCardScanActivity.EXTRA_KEY_GET_TRIMED_IMG));
        // The scanner's default image path is removed, and a cache path is put in its place before
        // the scanner is built.
        fixed.delete();
        File trimmed = new File(activity.getCacheDir(), "card.jpg");
        started.putExtra(ISCardScanActivity.EXTRA_KEY_GET_TRIMED_IMG, trimmed.getPath());
        ISCardScanActivity scan = Robolectric.buildActivity(ISCardScanActivity.class, started).setup().get();
        awaitResult(scan, null);
        scanCard(scan, "number=4111 1111 1111 1111;holder=CHAN TAI MAN;valid=08/29");
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // the image sent is the one saved at the caller's path, encoded as the scanner does
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        BitmapFactory.decodeFile(trimmed.getPath()).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Whitespace is removed from the body so that line breaks cannot split the encoded image.
        String sent = InsurerServer.lastRequestBody(SOAP_URL).replaceAll("\\s", "");
        assertTrue(sent.contains(">" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "</"));

        // Without the image-path extra, the scan ends with UNKNOWN_ERROR even though the card is
        // read.
        started.removeExtra(ISCardScanActivity.EXTRA_KEY_GET_TRIMED_IMG);
        scan = Robolectric.buildActivity(ISCardScanActivity.class, started).setup().get();
        awaitResult(scan, null);
        Intent result = scanCard(scan, "number=4111 1111 1111 1111;holder=CHAN TAI MAN;valid=08/29");
        assertEquals(ISCardScanActivity.OCRScannerError.UNKNOWN_ERROR, result.getIntExtra(ISCardScanActivity.EXTRA_KEY_RESULT_ERROR_CODE, 0));
    }

    @Test
    public void debitCardEnds501AndRescanAsksForTheCameraThenStartsTheScan() {
        ISCardScanActivity scan = startScan();
        // A card of type debit ends with NON_CREDITCARD.
        Intent result = scanCard(scan, "number=4111 1111 1111 1111;holder=CHAN TAI MAN;type=debit");
        assertEquals(ISCardScanActivity.OCRScannerError.NON_CREDITCARD, result.getIntExtra(ISCardScanActivity.EXTRA_KEY_RESULT_ERROR_CODE, 0));
        assertEquals(CLIENT, result.getStringExtra(ISCardScanActivity.EXTRA_KEY_CLIENT_CODE));
        assertEquals(activity.getString(R.string.OCR_NOT_CREDIT_CARD_MSG), message(deliver(scan)));

        tapOk();
        // The camera permission was not granted, so tapping OK first asks for it, and no scan
        // starts yet.
        assertEquals(MainActivity.CAMERA_PERMISSION_REQ_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(nextScan());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Granting the permission and reporting it back to MainActivity starts the rescan with the
        // same client and callback.
        activity.onRequestPermissionsResult(MainActivity.CAMERA_PERMISSION_REQ_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent rescan = nextScan();
        assertEquals(CLIENT, rescan.getStringExtra(ISCardScanActivity.EXTRA_KEY_CLIENT_CODE));
        assertEquals(CALLBACK, rescan.getStringExtra(ISCardScanActivity.EXTRA_KEY_CALLBACK_URL));
    }

    @Test
    public void otherBrandEnds502AndFailedRegistration500BothRescanAtOnce() {
        // With the permission granted beforehand, tapping OK starts a rescan at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ISCardScanActivity scan = startScan();
        // A 15-digit number outside the Visa and MasterCard ranges ends with NON_VISA_MASTERCARD.
        Intent result = scanCard(scan, "number=3782 822463 10005;holder=CHAN TAI MAN;valid=08/29");
        assertEquals(ISCardScanActivity.OCRScannerError.NON_VISA_MASTERCARD, result.getIntExtra(ISCardScanActivity.EXTRA_KEY_RESULT_ERROR_CODE, 0));
        assertEquals(activity.getString(R.string.OCR_NOT_VISA_MASTER_MSG), message(deliver(scan)));
        tapOk();
        assertNotNull(nextScan());

        // a MasterCard number failing the check digit: the server answers a fault
        scan = startScan();
        result = scanCard(scan, "number=5500 0000 0000 0005;holder=CHAN TAI MAN;valid=08/29");
        // The fault from the server becomes UNKNOWN_ERROR, and MainActivity shows the API-failure
        // message.
        assertEquals(ISCardScanActivity.OCRScannerError.UNKNOWN_ERROR, result.getIntExtra(ISCardScanActivity.EXTRA_KEY_RESULT_ERROR_CODE, 0));
        assertEquals(activity.getString(R.string.OCR_API_FAIL_MSG), message(deliver(scan)));
        tapOk();
        assertNotNull(nextScan());
    }
}
