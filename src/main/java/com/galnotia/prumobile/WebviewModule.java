/*
 * A native module that JavaScript sees as "PruWebViewManager". It drives the browser that
 * BrowserFragment exposes through static accessors (close popup, back, forward), returns stored RS
 * session values, and launches WebviewActivity either plainly or for a manual login. Values pass
 * to other code through DatabaseHelper keys rather than method arguments.
 */
package com.galnotia.prumobile;

import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.galnotia.prumobile.uiComponents.PRUWebView;
import com.galnotia.prumobile.util.DatabaseHelper;
import com.galnotia.prumobile.util.Log;

public class WebviewModule extends ReactContextBaseJavaModule {
    public static String TAG = "WebviewModule";

    public WebviewModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PruWebViewManager";
    }

    @ReactMethod
    public void closePopup(){
        // Delegates to the popup chrome client held statically by BrowserFragment.
        BrowserFragment.getPRUPopupWebChromeClient().closePopup();
    }

    @ReactMethod
    public void getRSInfo(Promise promise){
        DatabaseHelper mDatabaseHelper = DatabaseHelper.getHelper();
        String rsToken = mDatabaseHelper.getXmlFromDatabase("rsToken");
        String eligInfo = mDatabaseHelper.getXmlFromDatabase("eligibilityInfo");
        String clientCode = mDatabaseHelper.getXmlFromDatabase("clientCode");

        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("rs_token", rsToken);
        writableMap.putString("eligInfo", eligInfo);
        writableMap.putString("clientCode", clientCode);
        promise.resolve(writableMap);
    }

    @ReactMethod
    public void back() {
        //let UI thread to execute the update
        final PRUWebView pruWebView = BrowserFragment.getPRUWebView();
        // WebView navigation must run on the view's UI thread, so goBack is posted to it instead
        // of being called on the bridge thread.
        pruWebView.post(new Runnable() {
            @Override
            public void run() {
                pruWebView.goBack();
            }
        });
    }

    @ReactMethod
    public void forward() {
        //let UI thread to execute the update
        final PRUWebView pruWebView = BrowserFragment.getPRUWebView();
        // Posted for the same UI-thread reason as back().
        pruWebView.post(new Runnable() {
            @Override
            public void run() {
                pruWebView.goForward();
            }
        });
    }

    @ReactMethod
    public void showWebview() {
        Log.d(TAG, "showWebview: ");
        Intent intent = new Intent(getReactApplicationContext(), WebviewActivity.class);
        // The application context is not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);
    }

    @ReactMethod
    public void showLoginWebview(String id, String p) {
        Intent intent = new Intent(getReactApplicationContext(), WebviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("WEBVIEW_DESTINATION", "LOGIN");
        intent.putExtra("MY_PRUDENTIAL_TITLE", "myPrudential");
        // MyPrudentialFragment.onCreateView uses this MANUAL_LOGIN (4) extra only when its own API
        // argument is 0.
        intent.putExtra("MY_PRUDENTIAL_API", MyPrudentialFragment.myPrudentialAPIType.MANUAL_LOGIN);

        DatabaseHelper databaseHelper = DatabaseHelper.getHelper();
        // Written before the activity starts, so code that later reads "id" and "p" from the
        // database finds these values.
        databaseHelper.setXmlToDatabase("id", id);
        databaseHelper.setXmlToDatabase("p", p);

        String storedId = databaseHelper.getXmlFromDatabase("id");
        String storedPassword = databaseHelper.getXmlFromDatabase("p");

        getReactApplicationContext().startActivity(intent);
    }

}
