/*
 * Shows an HTML campaign passed in the launching intent inside a WebView, logging its event
 * reference through EventService before the page loads. Script in the page can close the screen by
 * calling closeNotification on the object exposed under the name pxisdk.
 */
package com.ellavio.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ellavio.sdk.R;
import com.ellavio.sdk.services.EventService;

/**
 * In-app campaign web view.
 * It is used to show HTML campaigns to the end user.
 * When opened with an event reference id, that event is logged;
 */

public class CampaignWebView extends Activity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String html = getIntent().getStringExtra("com.ellavio.sdk.CAMPAIGN_HTML");
        String eventRefId = getIntent().getStringExtra("com.ellavio.sdk.EVENT_REF_ID");

        // An empty reference skips logging. Logging runs before the layout is set and happens
        // again on every onCreate.
        if (!"".equals(eventRefId)) {
            EventService.logEvent(this, eventRefId);
        }

        setContentView(R.layout.activity_campaign_webview);

        WebView wv = (WebView) findViewById(R.id.campaignWebView);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setLoadsImagesAutomatically(true);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.setHorizontalScrollBarEnabled(false);
        wv.setVerticalScrollBarEnabled(false);

        // closeNotification is the only method the page can call on this object, and it finishes
        // the activity. It works only because JavaScript is enabled above.
        wv.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void closeNotification() {
                CampaignWebView.this.finish();
            }
        }, "pxisdk");

        // The HTML string is rendered directly as UTF-8, with no base URL.
        wv.loadData(html, "text/html; charset=utf-8", "UTF-8");

    }
}
