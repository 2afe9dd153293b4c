/*
 * Tests how the browser screen's web view client and chrome client handle page loads, tapped
 * links, popups, page scripts and load errors. Before each test, a screen showing the FAQ page is
 * built and its PRUWebView is kept in fields. Each test then calls the client callbacks directly
 * and checks what the view loaded, which activities were started, which dialogs appeared and which
 * events went to JS. Popups come from AppHost's openPopup, and the live-chat and in-web-view
 * states are the static flags Util.isLiveChatPage and Util.inWebView.
 */
package com.galnotia.prumobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.galnotia.prumobile.uiComponents.PRUWebView;
import com.galnotia.prumobile.util.Util;
import com.galnotia.prumobile.view.browser.EB.openEBOverlay;
import com.galnotia.prumobile.view.video.VideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How the browser screen handles page loads, links, page scripts and errors. */
public class WebPageTest extends AppHost {

    private FrameLayout screen;
    private PRUWebView web;

    @Before
    public void pageScreen() {
        screen = show(props("url", Config.FAQ_URL_EN));
        web = web(screen);
    }

    /** The next activity started, as "action data" or its class name. */
    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Explicit intents are named by their target class, and implicit ones by action and data,
        // for example android.intent.action.DIAL tel:21833000.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void linksLoadWithThePruAppHeaderOrLeaveForDialerMailAndVideo() {
        String page = Config.CWS_URL() + "scws/pages/en/contact-us/index.html";
        // A site page returns true and is loaded by the view itself, with the PruApp header.
        assertTrue(client(web).shouldOverrideUrlLoading(web, page));
        assertEquals(page, loaded(web));
        assertEquals(BrowserFragment.PRU_APP_VALUE, shadowOf(web).getLastAdditionalHttpHeaders().get("PruApp"));
        String video = Config.CWS_URL() + "media/intro.mp4";
        // Dialer, mail and video links also return true, but they leave the page unchanged and
        // start activities instead.
        for (String link : new String[]{"tel:21833000", "mailto:cs@insurer.example", video}) {
            assertTrue(client(web).shouldOverrideUrlLoading(web, link));
        }
        assertEquals(page, loaded(web));
        // the latest first
        Intent play = shadowOf(app).peekNextStartedActivity();
        // The video intent was only peeked above, not taken, so it is read first here and can
        // still build VideoActivity below.
        assertEquals(VideoActivity.class.getName(), nextStarted());
        assertEquals(Intent.ACTION_SENDTO + " mailto:cs@insurer.example", nextStarted());
        assertEquals(Intent.ACTION_DIAL + " tel:21833000", nextStarted());
        // VideoActivity plays the link it received in its video_view, and playback is in the
        // started state after setup.
        VideoView player = Robolectric.buildActivity(VideoActivity.class, play).setup().get().findViewById(R.id.video_view);
        assertEquals(video, shadowOf(player).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
    }

    @Test
    public void newWindowLinksLoadInThePageOrLeaveForTheDialer() {
        // the start page opens a window: its link loads in the page, and the window goes
        String page = Config.CWS_URL() + "scws/pages/en/contact-us/index.html";
        // The popup's own client takes the link: the page loads in the main view, and the popup is
        // removed from its parent.
        WebView window = openPopup(web, page);
        assertTrue(client(window).shouldOverrideUrlLoading(window, page));
        assertEquals(page, loaded(web));
        assertNull(window.getParent());
        // from that page, a window for a short phone link: the page stays, the dialer opens
        window = openPopup(web, "tel:999");
        // Opening a popup for a tel link leaves the main view's page unchanged; only the popup's
        // override sends the link to the dialer.
        assertEquals(page, loaded(web));
        assertTrue(client(window).shouldOverrideUrlLoading(window, "tel:999"));
        assertEquals(Intent.ACTION_DIAL + " tel:999", nextStarted());
        assertNull(window.getParent());
    }

    @Test
    public void liveChatPageAsksBeforeOpeningALinkInTheBrowser() {
        // a link on the page, then the live chat opened in a popup
        client(web).shouldOverrideUrlLoading(web, Config.CWS_URL() + "scws/member/home");
        // The main view is on a member page before the chat opens from it in a popup.
        String chat = Config.ESV_URL() + "sesv/myPrudential/support/chat/start";
        WebView popup = openPopup(web, chat);
        client(popup).shouldOverrideUrlLoading(popup, chat);
        // Loading the chat in the popup sets the shared isLiveChatPage flag, which the main view's
        // client consults below.
        assertTrue(Util.isLiveChatPage);

        String link = "https://www.example.org/terms";
        // During live chat, a tapped anchor returns false and shows a confirm dialog; confirming
        // starts ACTION_VIEW with the link.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        assertFalse(client(web).shouldOverrideUrlLoading(web, link));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.OPEN_BROWSER_CONFIRM_ALERT_VIEW), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW + " " + link, nextStarted());
        // a page going on by itself, not from a tapped link, opens its own address
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // With no link under the finger, the dialog still appears, and confirming opens the
        // address the page was going to.
        assertFalse(client(web).shouldOverrideUrlLoading(web, "https://www.example.org/privacy"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW + " https://www.example.org/privacy", nextStarted());
    }

    @Test
    public void popupGoingToTheLiveChatMarksItAndAWindowWithoutALinkOpensNothing() {
        // a member-site page, then a popup from it
        client(web).shouldOverrideUrlLoading(web, Config.CWS_URL() + "scws/member/home");
        String offers = Config.CWS_URL() + "scws/member/offers";
        WebView popup = openPopup(web, offers);
        // as on a device, the popup shows its page until the chat page's load commits
        WebView shown = new WebView(activity) {
            @Override
            public String getUrl() {
                return offers;
            }
        };
        // The popup's client is handed a view that reports offers as its URL, and the chat address
        // still sets isLiveChatPage.
        client(popup).shouldOverrideUrlLoading(shown, Config.ESV_URL() + "sesv/myPrudential/support/chat/start");
        assertTrue(Util.isLiveChatPage);

        // the chat's script opens a window, no link under the finger: nothing to offer the browser
        shadowOf(popup).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // The last dialog is kept so the test can show that onCreateWindow opens no new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // With no link under the finger, onCreateWindow returns false, and the null message does
        // not throw.
        assertFalse(shadowOf(popup).getWebChromeClient().onCreateWindow(popup, false, false, null));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pageFinishedRunsThePageScriptsAndSendsTheBackForwardState() {
        WebViewClient client = client(web);
        View progress = screen.findViewById(R.id.browser_progress);
        // The progress view is visible from page start until page finish.
        client.onPageStarted(web, Config.ESV_URL(), null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web, Config.ESV_URL() + "sesv/myPrudential/eStatement/view/");
        assertEquals(View.GONE, progress.getVisibility());
        // An eStatement view page gets a script after it loads; only the script's opening is
        // checked.
        assertTrue(loaded(web).startsWith("javascript:(function() {function changeIconMail(item, docType){"));
        // canGoBack is set to true, so the two later finishes report goBack true.
        shadowOf(web).setCanGoBack(true);
        client.onPageFinished(web, Config.ESV_URL() + "sesv/myPrudential/policy/ePolicyContract/P1");
        // An ePolicyContract page gets the goToEBEFolder script.
        assertEquals("javascript:" + openEBOverlay.goToEBEFolder, loaded(web));
        // Wide viewport stays off here; it turns on, together with overview mode, only for the
        // kernl host page.
        assertFalse(web.getSettings().getUseWideViewPort());
        client.onPageFinished(web, "https://kernl.insurer.example/tools");
        assertTrue(web.getSettings().getUseWideViewPort() && web.getSettings().getLoadWithOverviewMode());
        idle();
        // Each finish sends one checkBackForward event, three in order; the first was sent while
        // canGoBack was still false.
        assertEquals(Arrays.asList(map("goBack", false, "goForward", false), map("goBack", true, "goForward", false),
                map("goBack", true, "goForward", false)), events("checkBackForward"));
    }

    @Test
    public void networkErrorSendsTheErrorMessageEvent() {
        // inWebView is set first so that the test can see the error handling clear it.
        Util.inWebView = true;
        client(web).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", Config.FAQ_URL_EN);
        // not for unknown schemes or the dummy touch-ID page
        client(web).onReceivedError(web, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME", "intent://x");
        client(web).onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", Config.TOUCH_ID_DUMMY_URL);
        idle();
        // Only the host-lookup error sends an event, and that event carries the NETWORK_ERROR_MSG
        // string.
        assertEquals(Collections.singletonList(activity.getString(R.string.NETWORK_ERROR_MSG)), events("handleErrorMessageEvent"));
        assertFalse(Util.inWebView);
    }
}
