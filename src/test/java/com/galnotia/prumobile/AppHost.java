package com.galnotia.prumobile;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.galnotia.prumobile.start.DeviceRunner;
import com.galnotia.prumobile.uiComponents.PRUWebView;
import com.galnotia.prumobile.util.DatabaseHelper;
import com.galnotia.prumobile.util.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start shared by the tests that reach the app as JS does: MainActivity started (behind the
 * signature dialog, which stays in force), its React context and the "RNTWebView" view manager,
 * and helpers that render a screen from passInProps, play the browser, stand in for JS promises
 * and callbacks, read the events JS receives and wait for work on other threads.
 */
@RunWith(DeviceRunner.class)
public abstract class AppHost {

    protected MainApplication app;
    protected MainActivity activity;
    protected ReactContext react;
    private PruWebViewManager manager;

    /** The JS promise: keeps what the module settled it with ("code: message" when rejected). */
    static class JsPromise implements Promise {
        volatile Object value;
        volatile String rejected;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String code, String message) {
            rejected = code + ": " + message;
        }

        Map<String, Object> map() {
            return ((ReadableMap) value).toHashMap();
        }
    }

    /** The JS callback: keeps the arguments it was called with. */
    static class JsCallback implements Callback {
        Object[] args;

        @Override
        public void invoke(Object... args) {
            this.args = args;
        }
    }

    @Before
    public void startApp() {
        // Each test is a new start of the app in this JVM: the language is the process default.
        Util.isLiveChatPage = false;
        Util.lang = "en";
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // a device has an Android ID, which MyPrudentialFragment stores as the fingerprint device
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        react = host().getCurrentReactContext();
        manager = (PruWebViewManager) host().createViewManager("RNTWebView");
    }

    /** The started app's ReactInstanceManager. */
    static ReactInstanceManager host() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getReactGateway()
                .getReactNativeHost().getReactInstanceManager();
    }

    /** Calls a @ReactMethod as the bridge does, private ones included. */
    static void callJs(Object module, String name, Object... args) throws Exception {
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                method.setAccessible(true);
                method.invoke(module, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Waits for work that ends on another thread (OkHttp, Retrofit, AsyncTask), running the main
     * looper meanwhile so that callbacks posted to it are delivered.
     */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** passInProps with all its keys (each is required), the given ones set: key, value, ... */
    protected static String props(Object... keyValues) {
        Map<String, Object> props = map("userId", "", "userPassword", "", "fingerprintEnableSource", "",
                "browserMode", 0, "destinationPage", "", "myPruToken", "", "lang", "en", "url", "",
                "isSelectedDocID", "false", "htmlString", "", "rsDEST", "", "rsLogin", false);
        props.putAll(map(keyValues));
        return new JSONObject(props).toString();
    }

    /** Renders an RNTWebView in the activity, as RN does, and sets its passInProps. */
    protected FrameLayout show(String props) {
        FrameLayout view = manager.createView(new ThemedReactContext((ReactApplicationContext) react, activity));
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        manager.updateProperties(view, "passInProps", props);
        idle();
        return view;
    }

    protected static PRUWebView web(View screen) {
        return screen.findViewById(R.id.browser_webview);
    }

    protected static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    protected static String loaded(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    protected static DatabaseHelper db() {
        return DatabaseHelper.getHelper();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A map as JS gets it, from key, value, key, value... */
    protected static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The data of each event JS received under that name, oldest first (maps as HashMaps). */
    protected List<Object> events(String name) {
        List<Object> data = new ArrayList<>();
        for (ReactContext.EmittedEvent event : react.getEmittedEvents()) {
            if (event.getName().equals(name)) {
                data.add(event.getData() instanceof ReadableMap
                        ? ((ReadableMap) event.getData()).toHashMap() : event.getData());
            }
        }
        return data;
    }

    /** The cookies set for the site's domain, by name. */
    protected static Map<String, String> cookies() {
        Map<String, String> cookies = new HashMap<>();
        for (String cookie : CookieManager.getInstance().getCookie("insurer.example").split("; ")) {
            cookies.put(cookie.substring(0, cookie.indexOf('=')), cookie.substring(cookie.indexOf('=') + 1));
        }
        return cookies;
    }

    /** Plays the browser opening a window for a tapped link; returns the web view the app gave it. */
    protected static WebView openPopup(WebView web, String link) {
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = new Handler(Looper.getMainLooper()).obtainMessage(0, transport);
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        idle();
        return transport.getWebView();
    }
}
