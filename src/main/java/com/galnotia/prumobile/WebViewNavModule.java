package com.galnotia.prumobile;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class WebViewNavModule extends ReactContextBaseJavaModule {

    private static PruWebView webView;

    public WebViewNavModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Get a singleton of {@link PruWebView}
     *
     * The instance is created with the given context on the first call
     * and reused afterwards.
     */
    public static PruWebView getWebView(Context context) {
        if (webView == null) {
            webView = new PruWebView(context);
        }
        return webView;
    }

    @Override
    public String getName() {
        return "RNTWebViewNavManager";
    }

    @ReactMethod
    public void loadRequest() {
        //let UI thread to execute the update
        WebViewNavModule.this.getCurrentActivity().runOnUiThread(() -> {
            PruWebView webView = getWebView(getCurrentActivity());
            webView.loadUrl("https://www.yahoo.com");
        });
    }

    @ReactMethod
    public void back() {
        //let UI thread to execute the update
        WebViewNavModule.this.getCurrentActivity().runOnUiThread(() -> {
            PruWebView webView = getWebView(getCurrentActivity());
            webView.goBack();
        });
    }

    @ReactMethod
    public void forward() {
        //let UI thread to execute the update
        WebViewNavModule.this.getCurrentActivity().runOnUiThread(() -> {
            PruWebView webView = getWebView(getCurrentActivity());
            webView.goForward();
        });
    }
}
