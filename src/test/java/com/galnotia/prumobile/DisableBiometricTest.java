/*
 * Calls FingerprintUtil.callDisableFingerprintAPI with the store set up as an enrolled user. Each
 * test then checks what the callback recorded, the form body InsurerServer received, the number of
 * attempts and which fingerprint keys were cleared.
 */
package com.galnotia.prumobile;

import com.galnotia.prumobile.Fingerprint.FingerprintUtil;
import com.galnotia.prumobile.service.APIService.BaseAPIService;
import com.galnotia.prumobile.start.DeviceRunner;
import com.galnotia.prumobile.util.DatabaseHelper;
import com.galnotia.stubs.server.InsurerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;

import static org.junit.Assert.assertEquals;

/**
 * Disabling biometric login on the ESV stand-in, which answers returnCode 00000 when loginId,
 * deviceId, targetLang and source are all sent non-empty.
 */
@RunWith(DeviceRunner.class)
public class DisableBiometricTest {

    private DatabaseHelper db;
    /** What the callbacks got: "flag:result" or "flag:exception message". */
    private final List<String> got = new CopyOnWriteArrayList<>();

    private final BaseAPIService.onURLDone done = new BaseAPIService.onURLDone() {
        @Override
        public void onURLSuccess(String successflag, String returnString) {
            got.add(successflag + ":" + returnString);
        }

        @Override
        public void onURLError(String error, Call call, Exception exception) {
            // Records the exception's message, so the assertions compare the exact text the helper
            // put into it.
            got.add(error + ":" + exception.getMessage());
        }
    };

    /**
     * The store is cleared first, then filled with the five values an enrolled user has; the id
     * and the device become loginId and deviceId in the request body.
     */
    @Before
    public void enrolled() {
        InsurerServer.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        db = DatabaseHelper.getHelper();
        db.removeAllCache();
        db.setXmlToDatabase("fingerprintEnabled", "true");
        db.setXmlToDatabase("fingerprint-id", "M1234567");
        db.setXmlToDatabase("fingerprint-device", "device-1");
        db.setXmlToDatabase("fingerprint-token", "token-1");
        db.setXmlToDatabase("fingerprint-p@ssw0rd", "secret");
    }

    /** The store outlives the test (DatabaseHelper keeps the first session of the JVM). */
    @After
    public void forget() {
        db.removeAllCache();
    }

    @Test
    public void callDisableFingerprintAPIReportsTheAnswerAndClearsStoredConfigOnSuccess() {
        // With a callback, the call reports the flag SUCCESS with the server's raw JSON as its
        // result.
        FingerprintUtil.callDisableFingerprintAPI(done, Config.DISABLE_FROM_SETTING);
        AppHost.until(() -> got.size() == 1);
        assertEquals(Arrays.asList("SUCCESS:{\"returnCode\":\"00000\",\"returnMessage\":"
                + "\"Biometric login disabled for M1234567 on device-1\"}"), got);

        // Without a callback, the call clears the store on success; the wait ends once the token
        // is empty.
        FingerprintUtil.callDisableFingerprintAPI(Config.DISABLE_FROM_OTHER);
        AppHost.until(() -> db.getXmlFromDatabase("fingerprint-token").isEmpty());
        // The enabled flag, the login id and the password are cleared, while the device id is
        // kept.
        assertEquals(Arrays.asList("", "", "", "device-1"), Arrays.asList(db.getXmlFromDatabase("fingerprintEnabled"),
                db.getXmlFromDatabase("fingerprint-id"), db.getXmlFromDatabase("fingerprint-p@ssw0rd"),
                db.getXmlFromDatabase("fingerprint-device")));
        // This is the body of the last call: loginId and deviceId come from the store, and
        // targetLang=en and source=B are the same in every request these tests see.
        assertEquals("loginId=M1234567&deviceId=device-1&targetLang=en&source=B",
                InsurerServer.lastRequestBody(Config.DISABLE_FINGERPRINT));
    }

    @Test
    public void otherCodesAreRetriedThreeTimesThenInvalidResultCode() {
        // An empty login id makes the server answer with a code other than 00000.
        db.setXmlToDatabase("fingerprint-id", "");
        int before = InsurerServer.requestCount(Config.DISABLE_FINGERPRINT);
        FingerprintUtil.callDisableFingerprintAPI(done, Config.DISABLE_FROM_SETTING);
        AppHost.until(() -> got.size() == 1);
        assertEquals(Arrays.asList(BaseAPIService.ERROR_INVALID_RESULT_CODE + ":Invalid Result Code"), got);
        // One first attempt plus MAX_RETRY retries.
        assertEquals(before + 1 + BaseAPIService.MAX_RETRY, InsurerServer.requestCount(Config.DISABLE_FINGERPRINT));
    }

    @Test
    public void notEnabledSendsNothing() {
        db.removeXMLToDatabase("fingerprintEnabled");
        int before = InsurerServer.requestCount(Config.DISABLE_FINGERPRINT);
        // The callback arrives before the call returns, with no wait: its flag is null, and the
        // helper writes "false" back for the removed key.
        FingerprintUtil.callDisableFingerprintAPI(done, Config.DISABLE_FROM_SETTING);
        assertEquals(Arrays.asList("null:Fingerprint Not Enabled"), got);
        assertEquals("false", db.getXmlFromDatabase("fingerprintEnabled"));
        // No request was sent.
        assertEquals(before, InsurerServer.requestCount(Config.DISABLE_FINGERPRINT));
    }
}
