/*
 * Tests the RNTWebView screen that JS renders through its passInProps prop, the member-login flow
 * that screen runs, and WebviewModule's launch of WebviewActivity. Each test shows a screen from a
 * props string, finds the PRUWebView inside it, and drives the view's client callbacks. It then
 * checks what the view loaded, the PruApp header, the values stored in the database, the cookies
 * written and the events sent to JS. Login takes two steps: the screen first loads a dummy
 * touch-ID page, and only that page's onPageFinished makes the view set the login cookies and load
 * the member login URL.
 */
package com.galnotia.prumobile;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.galnotia.prumobile.uiComponents.PRUWebView;
import com.galnotia.prumobile.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RNTWebView screens, member login, WebviewActivity. */
public class MemberWebViewTest extends AppHost {

    @Test
    public void passInPropsChoosesTheScreenShownInTheView() throws Exception {
        // With browserMode 99, the destinationPage and lang props choose the address: travel with
        // zh gives Config.TRAVEL_URL_ZH.
        PRUWebView web = web(show(props("browserMode", 99, "destinationPage", "travel", "lang", "zh")));
        assertEquals(Config.TRAVEL_URL_ZH, loaded(web));
        // The shadow keeps the extra headers of the last load, and the PruApp header must carry
        // BrowserFragment.PRU_APP_VALUE.
        assertEquals(BrowserFragment.PRU_APP_VALUE, shadowOf(web).getLastAdditionalHttpHeaders().get("PruApp"));
        // A plain url prop with no browserMode is loaded exactly as given.
        assertEquals(Config.FAQ_URL_EN, loaded(web(show(props("url", Config.FAQ_URL_EN)))));
        // An htmlString prop is loaded as data, not as a URL, and is rewritten first: the expected
        // string has a br added after the closing li and a second br after the existing one.
        web = web(show(props("browserMode", 99, "htmlString", "<ul><li>a</li></ul>b<br>c")));
        assertEquals("<ul><li>a</li><br></ul>b<br><br>c", shadowOf(web).getLastLoadData().data);

        // member login: the dummy touch-ID page first, with the login stored for it
        web = web(show(props("browserMode", 4, "userId", "u1", "userPassword", "pw1",
                "fingerprintEnableSource", "login_action")));
        // Only the dummy page loads here; the login URL comes after that page's onPageFinished,
        // which the next test drives.
        assertEquals(Config.TOUCH_ID_DUMMY_URL, loaded(web));
        // The three stored values are joined with spaces so that a single assert checks the keys
        // id, p and source.
        assertEquals("u1 pw1 login_action", db().getXmlFromDatabase("id") + " "
                + db().getXmlFromDatabase("p") + " " + db().getXmlFromDatabase("source"));

        // every key is required: props without one show nothing
        assertEquals(0, show(new JSONObject().put("url", Config.FAQ_URL_EN).toString()).getChildCount());
    }

    @Test
    public void screenEventsReachTheReloadedBridge() {
        // A screen is first shown under the original React context, so the test can later prove
        // that none of the reloaded screen's events went to that context.
        show(props("url", Config.FAQ_URL_EN));
        // the bridge reloads: a new React context, with a new RNTWebView manager, shows the screen
        ReactApplicationContext reloaded = new ReactApplicationContext(app);
        // onHostResume with the activity gives the new context a current activity, as a resumed
        // host would have.
        reloaded.onHostResume(activity);
        PruWebViewManager manager = new PruWebViewManager();
        FrameLayout screen = manager.createView(new ThemedReactContext(reloaded, activity));
        activity.addContentView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The prop is set through the new manager, so this web view is built under the reloaded
        // context.
        manager.updateProperties(screen, "passInProps", props("url", Config.FAQ_URL_EN));
        idle();
        PRUWebView web = web(screen);
        // One page finish must give exactly one checkBackForward event on the reloaded context and
        // none in the list that events() returns.
        client(web).onPageFinished(web, Config.FAQ_URL_EN);
        idle();
        assertEquals(1, reloaded.getEmittedEvents().size());
        assertEquals("checkBackForward", reloaded.getEmittedEvents().get(0).getName());
        assertEquals(0, events("checkBackForward").size());
    }

    @Test
    public void dummyPageFinishedSetsLoginCookiesAndLoadsTheLoginUrl() throws Exception {
        // These are the stored values that the login step reads: the fingerprint id and token, and
        // the RS token that is checked as the Rstoken cookie at the end.
        db().setXmlToDatabase("fingerprint-id", "fp1");
        db().setXmlToDatabase("fingerprint-token", "tok1");
        db().setXmlToDatabase("rsToken", "rs1");
        // API type, login page, a cookie only that type sets (2 logs in the stored fingerprint id,
        // 5 the RS home page)
        Object[][] types = {
                {1, "LoginByPassword", "settingType", "00002"},
                {2, "LoginByToken", "token", "tok1"},
                {4, "LoginByPassword", "settingType", "00001"},
                {5, "RsRedirect", "dest", "claims"}};
        // Each row gets a new screen with the same login props; rsLogin is true and rsDEST is
        // claims only for type 5.
        for (Object[] type : types) {
            PRUWebView web = web(show(props("browserMode", type[0], "userId", "u1", "userPassword", "pw1",
                    "myPruToken", "mt1", "lang", "zh", "rsLogin", type[0].equals(5), "rsDEST", type[0].equals(5) ? "claims" : "")));
            // The finish of the dummy URL is what moves the view on to the member login page named
            // in the row.
            client(web).onPageFinished(web, Config.TOUCH_ID_DUMMY_URL);
            // For example, type 2 must load CWS_URL() + scws/member/LoginByToken, and type 5 must
            // load RsRedirect.
            assertEquals(Config.CWS_URL() + "scws/member/" + type[1], loaded(web));
            assertEquals(BrowserFragment.PRU_APP_VALUE, shadowOf(web).getLastAdditionalHttpHeaders().get("PruApp"));
            Map<String, String> cookies = cookies();
            assertEquals(type[3], cookies.get(type[2]));
            // Type 2 sends the stored fingerprint id fp1 as loginId instead of the userId prop;
            // the other types send u1.
            assertEquals(type[0].equals(2) ? "fp1" : "u1", cookies.get("loginId"));
            assertEquals("zh", cookies.get("targetLang"));
            // Every type except 1 must send myPruToken.
            assertEquals(type[0].equals(1) ? null : "mt1", cookies.get("myPruToken"));
            // The password cookie is checked only when it is present, and then it must decrypt
            // with Util.decryptAES back to the userPassword prop.
            if (cookies.containsKey("password")) {
                assertEquals("pw1", Util.decryptAES(cookies.get("password")));
            }
        }
        // Rstoken holds the stored rsToken and is read from the cookie store after all four types
        // have run.
        assertEquals("rs1", cookies().get("Rstoken"));
    }

    @Test
    public void webviewModuleOpensLoginAndMemberSiteInWebviewActivity() throws Exception {
        // The module is taken from the React context by class, as JS reaches it.
        WebviewModule module = react.getNativeModule(WebviewModule.class);
        // showLoginWebview starts WebviewActivity, and the test builds that activity from the
        // intent the application shadow recorded.
        module.showLoginWebview("u7", "pw7");
        Intent login = shadowOf(app).getNextStartedActivity();
        WebviewActivity screen = Robolectric.buildActivity(WebviewActivity.class, login).setup().get();
        idle();
        // The login web view sits in the view of the fragment found by MyPrudentialFragment's tag.
        Fragment fragment = screen.getSupportFragmentManager().findFragmentByTag(MyPrudentialFragment.MY_PRUDENTIAL_FRAGMENT_TAG);
        PRUWebView web = web(fragment.getView());
        assertEquals(Config.TOUCH_ID_DUMMY_URL, loaded(web));
        // This is the same two-step login as above: the dummy page's finish leads to
        // LoginByPassword, with u7 and the encrypted pw7 as cookies.
        client(web).onPageFinished(web, Config.TOUCH_ID_DUMMY_URL);
        assertEquals(Config.CWS_URL() + "scws/member/LoginByPassword", loaded(web));
        assertEquals("u7 pw7", cookies().get("loginId") + " " + Util.decryptAES(cookies().get("password")));

        // A screen with lang zh is shown before showWebview, and the member-site URL checked below
        // ends with locale=zh.
        show(props("url", Config.FAQ_URL_EN, "lang", "zh"));
        module.showWebview();
        screen = Robolectric.buildActivity(WebviewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        // This time the web view is found in the activity's webview_container view instead of in a
        // fragment.
        web = web(screen.findViewById(R.id.webview_container));
        assertEquals(Config.CWS_URL() + "scws/member?locale=zh", loaded(web));
        // the member site's cancel command closes the screen
        assertTrue(client(web).shouldOverrideUrlLoading(web, "js-frame://cancelPopupWebview"));
        assertTrue(screen.isFinishing());
    }
}
