/*
 * A WebView that adds extra line spacing to HTML given to loadData and lets an injected
 * GestureDetector take touches before the WebView's own handling.
 */
package com.galnotia.prumobile.uiComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class PRUWebView extends WebView {

    private GestureDetector gestureDetector;

    public PRUWebView(Context context) {
        super(context);
    }

    public PRUWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PRUWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        // Doubles each exact lowercase "<br>" and adds one after each "</li>"; for example
        // "a<br>b" becomes "a<br><br>b". Only loadData applies this spacing.
        data = data.replaceAll("<br>", "<br><br>");
        data = data.replaceAll("</li>", "</li><br>");
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // setGestureDetector must be called before touches arrive. A true result keeps the event
        // from reaching WebView scrolling and clicks.
        boolean r = gestureDetector.onTouchEvent(ev);
        if (r) return r;
        return super.onTouchEvent(ev);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }
}
