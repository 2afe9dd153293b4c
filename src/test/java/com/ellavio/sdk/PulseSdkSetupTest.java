/*
 * Checks what PulseSdkConfig accepts and which session id a new PulseSdk picks. Bad input throws
 * IllegalArgumentException: an empty app key or base URL, a session id that is empty or not hex,
 * or an app key that decodes to only two fields. The session test uses restartProcess to drop
 * in-memory state while keeping saved data, so a fresh PulseSdk sees the saved session id.
 */
package com.ellavio.sdk;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * PulseSdkConfig validation and the session that constructing PulseSdk chooses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SdkHost.WorkKeepingJobScheduler.class)
public class PulseSdkSetupTest {

    private SdkHost host;

    @Before
    public void setUp() throws Exception {
        // No PulseSdk is built here; each test builds the ones it needs.
        host = new SdkHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void configRejectsEmptyKeyOrUrlAndNonHexSessionIds() {
        String url = host.server.baseUrl();
        assertEquals("Invalid app key provided, please contact support.",
                assertThrows(IllegalArgumentException.class, () -> new PulseSdkConfig("", "")).getMessage());
        assertEquals("Invalid SDK Base URL provided, please contact support.",
                assertThrows(IllegalArgumentException.class, () -> new PulseSdkConfig(SdkHost.APP_KEY, "")).getMessage());

        // setSessionId returns the config, so calls chain. "-3fA9" passes, so mixed case and a
        // leading minus are accepted.
        PulseSdkConfig config = new PulseSdkConfig(SdkHost.APP_KEY, url).setSessionId("-3fA9");
        assertThrows(IllegalArgumentException.class, () -> config.setSessionId("g1"));
        assertThrows(IllegalArgumentException.class, () -> config.setSessionId(""));
        // A rejected call leaves the earlier session id in place.
        assertEquals("-3fA9", config.getSessionId());

        // Base64 of "1041|GALN": not "clientId|clientCode|assetType|assetId"
        assertThrows(IllegalArgumentException.class,
                () -> new PulseSdk(host.app, new PulseSdkConfig("MTA0MXxHQUxO", url)));
    }

    @Test
    public void constructionChoosesTheConfiguredThenTheSavedSessionThenTheDeviceId() {
        PulseSdk sdk = host.newSdk();

        // MD5 of the ANDROID_ID; with nothing configured or saved it is the session id too
        assertEquals("cf95dc53f383f9a836fd749f3ef439cd", sdk.getDeviceId());
        assertEquals(sdk.getDeviceId(), sdk.getSessionId());

        PulseSdkConfig configured = new PulseSdkConfig(SdkHost.APP_KEY, host.server.baseUrl()).setSessionId("5e551011");
        // A configured session id wins over the device id. It is also saved, which the restart
        // below relies on.
        assertEquals("5e551011", new PulseSdk(host.app, configured).getSessionId());

        // in a new process the saved session id wins over the device id
        SdkHost.restartProcess();
        // This newSdk configures no session id, so the value must come from what was saved.
        assertEquals("5e551011", host.newSdk().getSessionId());
    }
}
