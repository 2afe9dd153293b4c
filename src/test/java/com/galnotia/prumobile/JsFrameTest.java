package com.galnotia.prumobile;

import android.Manifest;
import android.content.pm.PackageManager;

import com.galnotia.prumobile.uiComponents.PRUWebView;
import com.galnotia.prumobile.view.myprudential.ocrCardScanner.ISCardScanActivity;
import com.galnotia.stubs.server.InsurerServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** js-frame commands of the member pages, and the SSO login redirect. */
public class JsFrameTest extends AppHost {

    private PRUWebView web;

    @Before
    public void memberScreen() {
        // Props for the member page: browserMode 4 with a user id and a password.
        web = web(show(props("browserMode", 4, "userId", "u1", "userPassword", "pw1")));
    }

    /** The page sends a command; the view never loads it. */
    private void js(String command) {
        // true means the client took the js-frame URL itself; idle then runs the work it posted,
        // so each command's effect is visible when this returns.
        assertTrue(client(web).shouldOverrideUrlLoading(web, "js-frame://" + command));
        idle();
    }

    private String text(int id) {
        return app.getString(id);
    }

    /** The message of each errorMessage / loginFailEvent event. */
    private List<Object> messages(String event) {
        List<Object> messages = new ArrayList<>();
        for (Object data : events(event)) {
            // An event's data is either a map holding errorMessage or the message itself; both end
            // up as plain entries in one list.
            messages.add(data instanceof Map ? ((Map<?, ?>) data).get("errorMessage") : data);
        }
        return messages;
    }

    /**
     * Renders key=value pairs joined by single spaces; for example, stored("a", "b") with only a
     * set to 1 gives "a=1 b=". substring(1) drops the leading space, so at least one key is
     * needed.
     */
    private static String stored(String... keys) {
        StringBuilder values = new StringBuilder();
        for (String key : keys) {
            values.append(' ').append(key).append('=').append(db().getXmlFromDatabase(key));
        }
        return values.substring(1);
    }

    /**
     * Sets only these two keys; the fingerprint tests below check that both get cleared.
     */
    private static void enableFingerprint() {
        db().setXmlToDatabase("fingerprintEnabled", "true");
        db().setXmlToDatabase("fingerprint-id", "fp1");
    }

    @Test
    public void enableTouchIdResultStoresTheLoginAndSendsLoginSuccess() {
        // Fields in order: login id, return code, two fields not checked here, token, rsToken,
        // eligibility JSON and client code. The JSON keeps its own colons, and cc9 still lands in
        // clientCode.
        js("enableTouchIDResult:u9:00000:done:Y:tok9:rs9:{\"plan\":\"A\",\"n\":1}:cc9");
        assertEquals("fingerprintEnabled=true fingerprint-token=tok9 fingerprint-id=u9 rsToken=rs9 "
                        + "eligibilityInfo={\"plan\":\"A\",\"n\":1} clientCode=cc9",
                stored("fingerprintEnabled", "fingerprint-token", "fingerprint-id", "rsToken", "eligibilityInfo", "clientCode"));
        // optional fields left out are stored empty
        js("enableTouchIDResult:u8:00001:done::tok8");
        assertEquals("fingerprint-token=tok8 rsToken= eligibilityInfo= clientCode=",
                stored("fingerprint-token", "rsToken", "eligibilityInfo", "clientCode"));
        // without a token no fingerprint login is set up; a malformed command does nothing
        js("enableTouchIDResult:u7:00000:done:Y");
        js("enableTouchIDResult:u6");
        // Both full results sent loginSuccessEvent, including the one with code 00001; the two
        // short commands sent none.
        assertEquals(Arrays.asList(map("loginId", "u9", "returnCode", "00000"), map("loginId", "u8", "returnCode", "00001")),
                events("loginSuccessEvent"));
        // Between them, the two short commands raised a single 99999 message.
        assertEquals(singletonList(text(R.string.JSFRAME_99999)), messages("handleErrorMessageEvent"));
        // u8, from the second command, is still the fingerprint id.
        assertEquals("fingerprint-id=u8", stored("fingerprint-id"));
    }

    @Test
    public void loginResultsStoreTheReturnedValuesAndSendLoginSuccess() {
        // A password login stores the id plus rsToken, eligibilityInfo and clientCode from the
        // fourth to sixth fields.
        js("loginByPasswordResult:u2:00000:ok:rs2:{\"e\":2}:cc2");
        assertEquals("id=u2 rsToken=rs2 eligibilityInfo={\"e\":2} clientCode=cc2",
                stored("id", "rsToken", "eligibilityInfo", "clientCode"));
        // A trailing empty field leaves the three optional values empty.
        js("loginByTouchIDResult:u3:00001:ok:");
        assertEquals("id=u3 rsToken= eligibilityInfo= clientCode=", stored("id", "rsToken", "eligibilityInfo", "clientCode"));
        // These have too few fields and send no event.
        js("loginByPasswordResult:u4:00000");
        js("loginByTouchIDResult:u5");
        assertEquals(Arrays.asList(map("loginId", "u2", "returnCode", "00000"), map("loginId", "u3", "returnCode", "00001")),
                events("loginSuccessEvent"));
    }

    @Test
    public void loginFailuresSendTheMappedMessageAndClearTokens() {
        db().setXmlToDatabase("rsToken", "rs");
        // Code 00012 clears rsToken and clientCode.
        js("loginByPasswordResult:u1:00012:bad:N");
        assertEquals("rsToken= clientCode=", stored("rsToken", "clientCode"));
        // An unmapped code falls back to the 10000 message.
        js("loginByPasswordResult:u1:55555:bad:");
        // RsLoginByTokenResult with 00000 adds no fail event, so five commands give four messages.
        js("RsLoginByTokenResult:00000:ok");
        js("RsLoginByTokenResult:00015:redirect");
        js("RsLoginByTokenResult:30001:bad");
        assertEquals(Arrays.asList(text(R.string.JSFRAME_00012), text(R.string.JSFRAME_10000),
                text(R.string.JSFRAME_00015_RS_REDIRECT), text(R.string.JSFRAME_30001)), messages("loginFailEvent"));

        // 30007 of another login than the fingerprint one; a touch-ID failure drops the fingerprint
        // login, except 30004 without a login id
        enableFingerprint();
        js("loginByPasswordResult:u1:30007:locked:N");
        js("loginByTouchIDResult::30004:expired:");
        // Neither command touched the fingerprint login.
        assertEquals("fingerprint-id=fp1", stored("fingerprint-id"));
        js("loginByTouchIDResult:fp1:30002:bad:N");
        // A touch-ID failure for fp1 turns fingerprint login off.
        assertEquals("fingerprintEnabled= fingerprint-id=", stored("fingerprintEnabled", "fingerprint-id"));
        db().setXmlToDatabase("clientCode", "cc");
        js("enableTouchIDResult:u1:30001:bad:");
        // A failed enableTouchIDResult clears clientCode.
        assertEquals("clientCode=", stored("clientCode"));
        assertEquals(Arrays.asList(text(R.string.JSFRAME_30007_loginByPasswordResult), text(R.string.JSFRAME_30004),
                text(R.string.JSFRAME_30002), text(R.string.JSFRAME_30001)), messages("handleErrorMessageEvent"));
    }

    @Test
    public void fingerprintLoginErrorsDisableBiometricLoginOnTheServer() {
        InsurerServer.start();
        // command, event, message
        Object[][] errors = {
                {"loginByPasswordResult:fp1:30007:locked:N", "handleErrorMessageEvent", R.string.JSFRAME_30007_loginByPasswordResult},
                {"loginByPasswordResult:fp1:99999:error:N", "loginFailEvent", R.string.JSFRAME_99999},
                {"loginByTouchIDResult:fp1:99999:error:N", "loginFailEvent", R.string.JSFRAME_99999}};
        // Each row starts with fingerprint login on for fp1 and waits for its own new message, so
        // the counts hold row by row.
        for (Object[] error : errors) {
            enableFingerprint();
            int sent = InsurerServer.requestCount(Config.DISABLE_FINGERPRINT);
            int before = messages((String) error[1]).size();
            js((String) error[0]);
            until(() -> messages((String) error[1]).size() > before);
            assertEquals(text((Integer) error[2]), messages((String) error[1]).get(before));
            // Each error for the fingerprint id sends one disable request, and unlike the 30007
            // for u1 above it also clears the fingerprint keys.
            assertEquals(sent + 1, InsurerServer.requestCount(Config.DISABLE_FINGERPRINT));
            assertEquals("loginId=fp1&deviceId=device-1&targetLang=en&source=B",
                    InsurerServer.lastRequestBody(Config.DISABLE_FINGERPRINT));
            assertEquals("fingerprintEnabled= fingerprint-id=", stored("fingerprintEnabled", "fingerprint-id"));
        }
    }

    @Test
    public void scanCardAsksForTheCameraThenStartsTheScanner() {
        // Without a callback URL, no camera permission is requested.
        js("scanCard:CC1");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        String callback = Config.ESV_URL() + "sesv/card/callback?x=1";
        js("scanCard:CC1:" + callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(singletonList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Granting the camera starts ISCardScanActivity for result with request code 1002, with
        // the client code and the callback URL as extras.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ISCardScanActivity.class.getName() + " 1002 CC1 " + callback,
                scan.intent.getComponent().getClassName() + " " + scan.requestCode + " "
                        + scan.intent.getStringExtra("EXTRA_KEY_CLIENT_CODE") + " " + scan.intent.getStringExtra("EXTRA_KEY_CALLBACK_URL"));
        // The page is then sent a script that calls $.unblockUI().
        assertEquals("javascript:(function() { $.unblockUI();})()", loaded(web));
    }

    @Test
    public void inboxAndSessionCommandsBecomeTheirEvents() {
        js("closeInboxPopup");
        js("myPruLogout:u1");
        js("myPruRelogin:u2");
        assertEquals(1, events("closeInboxPopupEvent").size());
        // Logout and relogin pass their id on as returnLoginId; closeInboxPopup is only counted.
        assertEquals(singletonList(map("returnLoginId", "u1")), events("myPruLogoutEvent"));
        assertEquals(singletonList(map("returnLoginId", "u2")), events("myPruReLoginEvent"));
    }

    @Test
    public void ssoLoginPageWithPendingDestinationCallsTheSdkLogin() {
        // A page whose props hold a pending destination page.
        PRUWebView site = web(show(props("url", Config.FAQ_URL_EN, "destinationPage", "travel")));
        String sso = Config.CWS_URL() + "sso/jsp/login.jsp?cwsLogonType=member";
        // While a destination is pending, the SSO login URL is taken over: the SDK login event
        // fires and loginDestination is left empty.
        assertTrue(client(site).shouldOverrideUrlLoading(site, sso));
        idle();
        assertEquals(1, events("pulseSDKCallLoginEvent").size());
        assertEquals("loginDestination=", stored("loginDestination"));
        // without a pending destination the login page loads
        client(site).shouldOverrideUrlLoading(site, sso);
        idle();
        assertEquals(sso, loaded(site));
        assertEquals(1, events("pulseSDKCallLoginEvent").size());
    }
}
