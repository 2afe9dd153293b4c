/*
 * Robolectric tests that drive the app's web views through their shadows, covering the page-text
 * bridge, the download listener, popup windows and file choosers. Each test shows a screen for a
 * url prop through the host's helpers (show, web, openPopup, client), then calls the view's
 * clients or bridge directly. It then checks the files written, the activities started, the
 * dialogs shown and the events emitted. Tests that post for a PDF first start the insurer server
 * stub, which answers the post and records its body.
 */
package com.galnotia.prumobile;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galnotia.prumobile.uiComponents.PRUWebView;
import com.galnotia.stubs.server.InsurerServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PDFs and downloads, popups and their file choosers. */
public class WebPdfPopupTest extends AppHost {

    /**
     * The member site's home page. Showing it gives a web view whose new windows open as popups in
     * the overlay.
     */
    private static final String MEMBER_HOME = Config.CWS_URL() + "scws/member/home";

    /**
     * Runs before each test. It grants storage and camera permissions so the app's save and
     * chooser paths run as on a device where the user allowed them.
     */
    @Before
    public void deviceStorage() throws Exception {
        shadowOf(app).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // As on a device, public Downloads lies in external storage; FileProvider reads its roots
        // once per process, so this start reads them again.
        ShadowEnvironment.setExternalStorageDirectory(download("").getParentFile().toPath());
        // The cache field is private and static, so reflection reaches it and get(null) needs no
        // instance. Clearing it makes the next content URI rebuild its roots from the storage set
        // just above.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * With an empty name this is the public Downloads directory itself, which the setup uses to
     * find the storage root.
     */
    private static File download(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /** Waits for the chooser the app opens the saved PDF with, and checks the viewer intent and the file's root. */
    private void pdfOpened(String root) {
        // The chooser is started after the app's save work, so the test polls; peek does not
        // consume it, but the following get does, so later assertNull checks only see new starts.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // All five facts are joined into one string, so a failure shows them together. The last
        // word is true only when the read-grant flag is set on the view intent.
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_VIEW
                        + " application/pdf content://com.galnotia.prumobile.provider/" + root + "/myPrudentialPdf.pdf true",
                chooser.getAction() + " " + view.getAction() + " " + view.getType() + " " + view.getData() + " "
                        + ((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0));
    }

    /**
     * A page's script hands the bridge the page's text, the PDF in Base64: another site's page
     * saves and opens nothing; the site's PDF page is kept in the app's own storage and opened.
     */
    private void onlyTheSitesPdfPageIsSavedAndOpened(WebView web) throws Exception {
        // ISO-8859-1 maps each char to one byte, so these bytes compare exactly with the saved
        // file later.
        byte[] pdf = "%PDF-1.4 statement".getBytes(StandardCharsets.ISO_8859_1);
        // NO_WRAP keeps the Base64 on one line, with no line breaks inside the body text.
        String html = "<head><body>" + Base64.encodeToString(pdf, Base64.NO_WRAP) + "</body></head>";
        // HTML_OUT is the name the page script calls the bridge by (window.HTML_OUT in the loaded
        // javascript: URL).
        Object htmlOut = shadowOf(web).getJavascriptInterface("HTML_OUT");
        // The bridge's class is not visible here, so processHTML is found and called by
        // reflection, and setAccessible lets the call go through even if that class is not public.
        Method processHtml = htmlOut.getClass().getMethod("processHTML", String.class);
        processHtml.setAccessible(true);
        File saved = new File(app.getCacheDir(), "myPrudentialPdf.pdf");
        // A page from another host starts but never finishes; the text handed over next belongs to
        // it.
        client(web).onPageStarted(web, "https://www.example.org/viewPdf", null);
        processHtml.invoke(htmlOut, html);
        assertFalse(saved.exists() || download("myPrudentialPdf.pdf").exists());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The site's openDoc page with viewPDF=1 is the page whose text is taken as a PDF.
        String viewPdf = Config.ESV_URL() + "sesv/myPrudential/eStatement/openDoc/?viewPDF=1";
        client(web).onPageStarted(web, viewPdf, null);
        client(web).onPageFinished(web, viewPdf);
        // Runs the main-thread work posted by the page callbacks, so the bridge sees this page
        // before the text arrives.
        idle();
        processHtml.invoke(htmlOut, html);
        // The decoded body must match the original bytes exactly, in the cache file.
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
        assertFalse(download("myPrudentialPdf.pdf").exists());
        // The cache file is served under the provider's documents root.
        pdfOpened("documents");
    }

    @Test
    public void viewPdfPageIsSavedFromItsBase64TextAndOpened() throws Exception {
        // The plain FAQ page's web view carries the same bridge and rules as the popup.
        PRUWebView web = web(show(props("url", Config.FAQ_URL_EN)));
        onlyTheSitesPdfPageIsSavedAndOpened(web);
        // the page's script that hands over the text
        assertEquals("javascript:window.HTML_OUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');", loaded(web));
    }

    @Test
    public void downloadedFileOpensInAViewerWhenDone() throws Exception {
        // the device has a PDF viewer
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.View");
        // Registers an activity with a PDF view filter, so a VIEW intent for application/pdf
        // resolves on this device.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addDataType("application/pdf");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);

        PRUWebView web = web(show(props("url", Config.FAQ_URL_EN)));
        String url = Config.ESV_URL() + "sesv/docs/guide.pdf";
        // The download request must carry the site's cookie for this URL, checked two lines below.
        CookieManager.getInstance().setCookie(url, "SESSION=s1");
        // The arguments are url, user agent, an empty content disposition, mime type and a length
        // of 10.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "UA", "", "application/pdf", 10);
        // The shadow hands back the first enqueued request as id 0, the id the completion
        // broadcast names below.
        DownloadManager.Request request = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "SESSION=s1")));

        // Marks the request done and writes the file where the download lands, as DownloadManager
        // would on a device.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Files.write(download("guide.pdf").toPath(), new byte[]{'%', 'P'});
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        activity.sendBroadcast(done);
        idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        // Finished downloads are served under the provider's downloads root, unlike cached PDFs
        // under documents.
        assertEquals(Intent.ACTION_VIEW + " application/pdf content://com.galnotia.prumobile.provider/downloads/guide.pdf",
                open.getAction() + " " + open.getType() + " " + open.getData());
        // the receiver served its one download and is gone
        activity.sendBroadcast(done);
        idle();
        // The second broadcast, with the same id, starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eStatementAndEPolicyPostsInThePopupOpenThePdfFromTheServer() throws Exception {
        // The stub serves the PDF posts for the site's host and records each request body.
        InsurerServer.start();
        FrameLayout screen = show(props("url", MEMBER_HOME));
        String doc = Config.ESV_URL() + "sesv/myPrudential/eStatement/openDoc/?docID=D1&docType=ANY";
        WebView popup = openPopup(web(screen), doc);
        // the site's session cookie, which the post carries
        CookieManager.getInstance().setCookie(Config.ESV_URL(), "JSESSIONID=s1");
        // True means the popup's client handles the URL itself and posts for the PDF, instead of
        // letting the popup load it.
        assertTrue(client(popup).shouldOverrideUrlLoading(popup, doc));
        pdfOpened("documents");
        // kept in the app's own storage, not in the public Downloads
        assertFalse(download("myPrudentialPdf.pdf").exists());
        String pdf = new String(Files.readAllBytes(new File(app.getCacheDir(), "myPrudentialPdf.pdf").toPath()), StandardCharsets.ISO_8859_1);
        // The server's PDF names the document type and docID, which shows the query reached it.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("(eStatement)") && pdf.contains("(docID: D1)"));
        // The query string is sent as the post body to the path without its query.
        assertEquals("docID=D1&docType=ANY", InsurerServer.lastRequestBody(Config.ESV_URL() + "sesv/myPrudential/eStatement/openDoc/"));

        // the ePolicy contract opens the same way, then the popup closes
        String policy = Config.ESV_URL() + "sesv/myPrudential/policy/ePolicyContract/viewPdfPolicyContract?policyNo=P1";
        assertTrue(client(popup).shouldOverrideUrlLoading(popup, policy));
        pdfOpened("documents");
        View overlay = screen.findViewById(R.id.mainAdChildLayout);
        // The overlay hides after an animation, so each poll advances the main looper by 400 ms
        // until it is invisible.
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            return overlay.getVisibility() == View.INVISIBLE;
        });
        // Index 1 is the close event; index 0 was sent when the popup opened.
        assertEquals(map("isShowClose", false, "isShowLogin", null, "isShowLogout", null, "isUtilBarShow", true),
                events("popupWebViewEvent").get(1));
    }

    @Test
    public void anErrorAnswerToThePdfPostShowsTheNetworkError() {
        InsurerServer.start();
        // a host that serves no contracts answers 404 with a page
        String policy = Config.CMS_URL() + "sesv/myPrudential/policy/ePolicyContract/viewPdfPolicyContract?policyNo=P1";
        // The same contract path on the CMS host, where the stub answers 404.
        WebView popup = openPopup(web(show(props("url", MEMBER_HOME))), policy);
        CookieManager.getInstance().setCookie(Config.CMS_URL(), "JSESSIONID=s1");
        assertTrue(client(popup).shouldOverrideUrlLoading(popup, policy));
        String error = activity.getString(R.string.NETWORK_ERROR_MSG);
        // Polls until the latest alert shows the app's network error text.
        until(() -> error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // An error answer opens no viewer.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void popupPdfPageIsSavedInTheAppsStorageAndOnlyTheSitesPagesReachTheBridge() throws Exception {
        FrameLayout screen = show(props("url", MEMBER_HOME));
        // The eStatement view page in a popup goes through the same bridge rules as the plain
        // page.
        onlyTheSitesPdfPageIsSavedAndOpened(openPopup(web(screen), Config.ESV_URL() + "sesv/myPrudential/eStatement/view/"));
    }

    @Test
    public void popupOpensInTheOverlayAndClosesWithItsEvents() {
        FrameLayout screen = show(props("url", MEMBER_HOME));
        WebView popup = openPopup(web(screen), Config.CWS_URL() + "scws/member/offers");
        View overlay = screen.findViewById(R.id.mainAdChildLayout);
        // Opening a popup shows the overlay and puts the popup first in the browser layout, with
        // one slide-in animation.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertSame(popup, screen.<ViewGroup>findViewById(R.id.mainBrowserLayout).getChildAt(0));
        assertEquals(1, shadowOf(overlay).getAnimations().size());
        // the page closes its window: the overlay slides down
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        // One second covers the slide-down before its end is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertEquals(2, shadowOf(overlay).getAnimations().size());
        // The open event shows the close button, sets login and logout to the string false and
        // hides the util bar. The close event reverses these, with nulls for login and logout.
        assertEquals(Arrays.asList(map("isShowClose", true, "isShowLogin", "false", "isShowLogout", "false", "isUtilBarShow", false),
                map("isShowClose", false, "isShowLogin", null, "isShowLogout", null, "isUtilBarShow", true)),
                events("popupWebViewEvent"));
    }

    @Test
    public void fileChooserAnswersReachThePageThroughMainActivity() {
        // Collects each value the page's callback receives, in order.
        List<Uri[]> answers = new ArrayList<>();
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        // the member site's popup client, then the plain page's own client
        for (String url : new String[]{MEMBER_HOME, Config.FAQ_URL_EN}) {
            PRUWebView web = web(show(props("url", url)));
            // True means the app takes over the chooser. The method reference stands in for the
            // page's ValueCallback, and no chooser parameters are passed.
            assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null));
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            // The result goes to the activity, which must route it to the callback of the view
            // that asked.
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        }
        // One answer per loop pass proves both clients delivered the picked URI.
        assertEquals(2, answers.size());
        assertArrayEquals(new Uri[]{picked.getData()}, answers.get(0));
        assertArrayEquals(new Uri[]{picked.getData()}, answers.get(1));
    }
}
