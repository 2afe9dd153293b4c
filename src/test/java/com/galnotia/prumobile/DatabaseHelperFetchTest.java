/*
 * Runs DatabaseHelper's fetch paths against InsurerServer and records each callback outcome, in
 * order, in the shared list got. The paths are getXMLString with Retrofit calls, getXMLFromURL
 * with plain URLs, getXMLStringForPush and testNetwork. Each test starts the server and a
 * MainActivity and clears the helper's cache before and after, because the store from getHelper
 * carries over from test to test. A cache hit is told apart from a miss by reading
 * InsurerServer.requestCount for a URL before and after the calls. AppHost.until waits for
 * callbacks from background work before got is checked.
 */
package com.galnotia.prumobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.galnotia.prumobile.service.CMSHttpService;
import com.galnotia.prumobile.service.CWSHttpService;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.ResponseBody;
import retrofit2.Call;

import static org.junit.Assert.assertEquals;

/**
 * DatabaseHelper's fetches against the insurer's servers stand-in: the cache keyed by URL, and the
 * RECEIVE_TIMEOUT local broadcast on every failure.
 */
@RunWith(DeviceRunner.class)
public class DatabaseHelperFetchTest {

    /**
     * Each URL is both the key the helper caches a body under, read back with getXmlFromDatabase,
     * and the key InsurerServer counts requests under.
     */
    private static final String PRD = "https://cms.insurer-cdn.example/mobilecms/PRD.json";
    private static final String UAT = "https://cms.insurer-cdn.example/mobilecms/UAT.json";
    /** Not in the hosts file, so it does not resolve. */
    private static final String UNREACHABLE = "https://asialt.morningstar.com/ODSHelperWS/default.aspx";

    /**
     * Gives each test an empty folder for the server's data files, which JUnit deletes once the
     * test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private DatabaseHelper helper;
    /** What the callbacks got, e.g. "success:<body>" or "error". */
    private final List<String> got = new CopyOnWriteArrayList<>();

    /**
     * The cache is cleared so that a body left by an earlier test cannot turn an expected miss
     * into a hit.
     */
    @Before
    public void start() {
        InsurerServer.start();
        Util.appUpdateCalled = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        helper = DatabaseHelper.getHelper();
        helper.removeAllCache();
    }

    @After
    public void defaults() {
        // Returns the server to its default data folder, which later tests rely on: that folder
        // serves PRD.json but has no UAT.json, so UAT answers 404.
        InsurerServer.useDataDir(null);
        Util.appUpdateCalled = false;
        helper.removeAllCache();
    }

    /**
     * The Retrofit call and the throwable are ignored, because the tests compare only the sequence
     * of outcomes and bodies.
     */
    private final DatabaseHelper.onXMLDone xmlDone = new DatabaseHelper.onXMLDone() {
        @Override
        public void onXMLSuccess(String xmlString) {
            got.add("success:" + xmlString);
        }

        @Override
        public void onXMLError(Call<ResponseBody> call, Throwable t) {
            got.add("error");
        }
    };

    private final DatabaseHelper.onURLDone urlDone = new DatabaseHelper.onURLDone() {
        @Override
        public void onURLSuccess(String xmlString) {
            got.add("success:" + xmlString);
        }

        @Override
        public void onURLError(okhttp3.Call call, Exception e) {
            got.add("error");
        }
    };

    /**
     * Builds a new call each time, because a Retrofit Call can be executed only once and each
     * getXMLString below needs its own.
     */
    private static Call<ResponseBody> uat() {
        return CMSHttpService.Factory.create().appUpdateContentUAT();
    }

    @Test
    public void getXMLStringFetchesOnMissCachesAndAnswersHitsAtOnceCheckingVersionOnce() throws Exception {
        File data = folder.newFolder();
        // The same JSON is written as both UAT.json and PRD.json, so the UAT fetch and the PRD
        // request both get this body.
        String uat = "{\"data\":{\"pruSiteVersion\":\"3.13\",\"pruSiteUrl\":\"https://www.insurer.example/\"}}";
        Files.write(new File(data, "UAT.json").toPath(), uat.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(data, "PRD.json").toPath(), uat.getBytes(StandardCharsets.UTF_8));
        InsurerServer.useDataDir(data.getPath());
        int uatBefore = InsurerServer.requestCount(UAT);
        int prdBefore = InsurerServer.requestCount(PRD);

        // This is a miss, so both UAT.json and PRD.json are requested; the wait covers both the
        // version flag and the cached body.
        helper.getXMLString(uat(), activity, true, false, xmlDone);
        // success is reported first, then the body cached
        AppHost.until(() -> Util.appUpdateCalled && !helper.getXmlFromDatabase(UAT).isEmpty());
        assertEquals(Arrays.asList("success:" + uat), got);
        assertEquals(uat, helper.getXmlFromDatabase(UAT));

        // The same call again, asserted without any wait: a cache hit calls back before
        // getXMLString returns.
        helper.getXMLString(uat(), activity, true, false, xmlDone);
        assertEquals(Arrays.asList("success:" + uat, "success:" + uat), got);
        AppHost.until(() -> true);
        // There are two getXMLString calls but only one request to each URL, because the second
        // call was answered from the cache and did not request PRD again.
        assertEquals(uatBefore + 1, InsurerServer.requestCount(UAT));
        assertEquals(prdBefore + 1, InsurerServer.requestCount(PRD));
    }

    @Test
    public void getXMLStringCallsBeforeTheVersionAnswerStartOneCheckAndOnePrompt() {
        int prdBefore = InsurerServer.requestCount(PRD);
        int dialogsBefore = ShadowDialog.getShownDialogs().size();
        // Both calls are issued back to back, before the first version answer can arrive.
        helper.getXMLString(uat(), activity, true, false, xmlDone);
        helper.getXMLString(uat(), activity, true, false, xmlDone);
        // checkers run one after another on AsyncTask's serial executor: this runs after them
        CountDownLatch checked = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        AppHost.until(() -> checked.getCount() == 0 && Util.appUpdateCalled);
        // Two calls produced only one PRD request and only one new dialog.
        assertEquals(prdBefore + 1, InsurerServer.requestCount(PRD));
        assertEquals(dialogsBefore + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void getXMLFromURLPostsOnMissAndCachesTheBody() throws Exception {
        // Reads the expected body from disk: this is the file the server returns for PRD when no
        // data folder is set.
        String body = new String(Files.readAllBytes(new File("stubs/server/data/PRD.json").toPath()), StandardCharsets.UTF_8);
        int before = InsurerServer.requestCount(PRD);
        helper.getXMLFromURL(PRD, activity, false, false, urlDone);
        AppHost.until(() -> got.size() == 1);
        // Called as soon as the first callback lands; the second result is already in got with no
        // wait, because it comes from the cache.
        helper.getXMLFromURL(PRD, activity, false, false, urlDone);
        assertEquals(Arrays.asList("success:" + body, "success:" + body), got);
        assertEquals(body, helper.getXmlFromDatabase(PRD));
        // Only one request was made across both calls.
        assertEquals(before + 1, InsurerServer.requestCount(PRD));
    }

    @Test
    public void getXMLFromURLReportsAnErrorStatusAsErrorAndCachesNothing() {
        // 404 (no UAT.json in the data folder) with a "Not found" page
        helper.getXMLFromURL(UAT, activity, false, false, urlDone);
        AppHost.until(() -> got.size() == 1);
        assertEquals(Arrays.asList("error"), got);
        // Nothing was cached: getXmlFromDatabase gives the empty string for a key that was never
        // stored.
        assertEquals("", helper.getXmlFromDatabase(UAT));
    }

    @Test
    public void everyFailureSendsReceiveTimeoutWithItsFlags() {
        // Starts as true here, unlike the other tests, which reset it and then wait for
        // getXMLString to set it.
        Util.appUpdateCalled = true;
        List<String> broadcasts = new CopyOnWriteArrayList<>();
        // Records each RECEIVE_TIMEOUT as "needPopup/needBackPress"; a missing extra reads as
        // false.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getBooleanExtra("needPopup", false) + "/" + intent.getBooleanExtra("needBackPress", false));
            }
        }, new IntentFilter(DatabaseHelper.RECEIVE_TIMEOUT));

        // 404 (no UAT.json in the data folder): no body to read
        helper.getXMLString(uat(), activity, true, false, xmlDone);
        // Waiting for each broadcast before making the next call fixes the order of the list
        // checked below.
        AppHost.until(() -> broadcasts.size() == 1);
        // A host that does not resolve fails before any HTTP status, unlike the 404 above.
        helper.getXMLFromURL(UNREACHABLE, activity, false, true, urlDone);
        AppHost.until(() -> broadcasts.size() == 2);
        helper.getXMLStringForPush(CWSHttpService.Factory.create().DAILY_INVESTMENT_FACT_SHEET_EN("F0HKG062RV"),
                activity, true, true, xmlDone);
        AppHost.until(() -> broadcasts.size() == 3);

        // Each broadcast carries the two booleans its call was given as third and fourth
        // arguments, in order; for example getXMLString(..., true, false) gives "true/false".
        assertEquals(Arrays.asList("true/false", "false/true", "true/true"), broadcasts);
        assertEquals(Arrays.asList("error", "error", "error"), got);
        assertEquals("", helper.getXmlFromDatabase(UAT));
    }

    @Test
    public void pushAndNetworkCheckCountAnyAnswerAsSuccess() {
        // testNetwork is expected to request this host exactly once.
        int before = InsurerServer.requestCount("https://www.app-host.example");
        helper.getXMLStringForPush(uat(), activity, true, true, xmlDone);
        AppHost.until(() -> got.size() == 1);
        helper.testNetwork(activity, true, true, urlDone);
        AppHost.until(() -> got.size() == 2);
        // The push call reports an empty body even for UAT, which the default folder answers with
        // 404, and testNetwork reports the literal "success".
        assertEquals(Arrays.asList("success:", "success:success"), got);
        assertEquals(before + 1, InsurerServer.requestCount("https://www.app-host.example"));
    }
}
