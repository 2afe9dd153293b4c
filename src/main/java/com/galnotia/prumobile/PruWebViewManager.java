/*
 * A React Native view manager that gives JavaScript an empty FrameLayout for each view. When the
 * "passInProps" JSON string arrives, it chooses which fragment to build (a BrowserFragment or a
 * MyPrudentialFragment) from the browser mode, destination page, URL and credentials, then
 * attaches that fragment's view to the frame. createViewInstance must run before the prop setter,
 * because it stores the context and FragmentActivity that every create helper uses. A single
 * static broadcast receiver turns local broadcasts from the browser fragments into JavaScript
 * device events, using the context of the most recently created view.
 */
package com.galnotia.prumobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.galnotia.prumobile.util.DatabaseHelper;
import com.galnotia.prumobile.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PruWebViewManager extends SimpleViewManager<FrameLayout> {

    /**
     * Static, so all manager instances share one registered receiver. createViewInstance
     * unregisters the old receiver before registering a new one, so a broadcast is not delivered
     * twice.
     */
    private static LocalBroadcastReceiver mLocalBroadcastReceiver = null;

    private LoginActivity mActivity = null;
    /**
     * Its support fragment manager hosts every fragment created here. The cast in
     * createViewInstance throws ClassCastException if the current activity is not a
     * FragmentActivity.
     */
    private FragmentActivity mFragmentActivity = null;
    /**
     * Overwritten by each new view. The receiver emits through it, and it is passed to the
     * fragments.
     */
    private ThemedReactContext mContext;

    @Override
    public String getName() {
        // JavaScript refers to this native view component by this name.
        return "RNTWebView";
    }

    @Override
    public FrameLayout createViewInstance(ThemedReactContext reactContext) {
        mContext = reactContext;
        if (mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(mLocalBroadcastReceiver);
        }
        mLocalBroadcastReceiver = new LocalBroadcastReceiver();
        // Only broadcasts sent with exactly this action string reach the receiver.
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(mLocalBroadcastReceiver,
                new IntentFilter("PruWebViewBrowserBroadcastEvent"));

        mFragmentActivity = (FragmentActivity) reactContext.getCurrentActivity();
        return new FrameLayout(reactContext);
    }

    @ReactProp(name = "passInProps")
    public void setpassInProps(FrameLayout mainFrameLayout, String propsString) {
        try {
            JSONObject baseJson = new JSONObject(propsString);
            String userID = baseJson.getString("userId");
            String userPassword = baseJson.getString("userPassword");
            String source = baseJson.getString("fingerprintEnableSource");
            int myPrudentialAPI = baseJson.getInt("browserMode");
            String destinationPage = baseJson.getString("destinationPage");
            String myPruToken = baseJson.getString("myPruToken");
            String lang = baseJson.getString("lang");
            String urlString = baseJson.getString("url");
            String selectedDocID = baseJson.getString("isSelectedDocID");
            String htmlString = baseJson.getString("htmlString");
            String rsDEST = baseJson.getString("rsDEST");
            boolean RSLogin = baseJson.getBoolean("rsLogin");

            // These are static fields, so the last view to receive props sets the language and
            // selected document for all other readers.
            Util.lang = lang;
            Util.isSelectedDocID = selectedDocID;

            DatabaseHelper databaseHelper = DatabaseHelper.getHelper();
            // Saved before the branch choice, so both values are stored even when no branch
            // matches.
            databaseHelper.setXmlToDatabase("loginDestination", destinationPage);
            databaseHelper.setXmlToDatabase("myPruToken", myPruToken);

            // The first matching branch wins. Example: browserMode 99, destinationPage "travel"
            // and lang "en" gives Config.TRAVEL_URL_EN. browserMode 99 with an empty
            // destinationPage skips this branch and takes the third one, whatever the url is.
            if (!destinationPage.equals("") &&  myPrudentialAPI == 99) {
                createBrowserFragment(mainFrameLayout, returnPulseSDKTargetURl(destinationPage, lang));
            } else if (RSLogin && myPrudentialAPI == MyPrudentialFragment.myPrudentialAPIType.HOME_PAGE_LOGIN) {
                createBrowserFragmentByHomePage(mainFrameLayout, myPrudentialAPI, rsDEST, RSLogin);
            } else if (URLUtil.isValidUrl(urlString) || myPrudentialAPI == 99) {
                createBrowserFragment(mainFrameLayout, urlString, LoginUtil.UtilityBarType.NORMAL_LINK, htmlString);
            } else if (myPrudentialAPI == MyPrudentialFragment.myPrudentialAPIType.TOUCH_LOGIN || (!userID.equals("") && !userPassword.equals("") && myPrudentialAPI != -1)) {
                databaseHelper.setXmlToDatabase("source", source);
                if (myPrudentialAPI == MyPrudentialFragment.myPrudentialAPIType.TOUCH_LOGIN) {
                    // For touch login, the passed user ID is replaced by the stored
                    // "fingerprint-id". The passed password is kept.
                    userID = databaseHelper.getXmlFromDatabase("fingerprint-id");
                }
                // An empty rsDEST uses the short factory, which sets an empty destination and
                // RSLogin false.
                if (rsDEST.isEmpty()) {
                    createMyPrudentialFragment(mainFrameLayout, userID, userPassword, myPrudentialAPI);
                } else {
                    createMyPrudentialFragment(mainFrameLayout, userID, userPassword, myPrudentialAPI, rsDEST, RSLogin);
                }
            }
        } catch (JSONException e) {
            // Parse errors are only logged, and the frame is left empty.
            e.printStackTrace();
        }
    }

    private void createBrowserFragmentByHomePage(FrameLayout mainFrameLayout, int myPrudentialAPI, String destinationPage, boolean RSLogin) {
        // Reads the "id" and "p" keys written by MyPrudentialFragment.onCreate and
        // WebviewModule.showLoginWebview.
        DatabaseHelper databaseHelper = DatabaseHelper.getHelper();
        final MyPrudentialFragment fragment = MyPrudentialFragment.newInstance(myPrudentialAPI, databaseHelper.getXmlFromDatabase("id"), databaseHelper.getXmlFromDatabase("p"), destinationPage, mContext, RSLogin);
        // The fragment is added without a container and its view is attached by hand below.
        // commitAllowingStateLoss still commits after the activity has saved its state, where the
        // commit() used by the other helpers would throw IllegalStateException.
        mFragmentActivity.getSupportFragmentManager().beginTransaction().add(fragment, "BROWSER").commitAllowingStateLoss();
        // Runs the add synchronously so onCreateView has run and getView() returns the inflated
        // view. Without it, the transaction is deferred and getView() would be null on the next
        // line.
        mFragmentActivity.getSupportFragmentManager().executePendingTransactions();
        mainFrameLayout.addView(fragment.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void createMyPrudentialFragment(FrameLayout mainFrameLayout, String userID, String userPassword, int myPrudentialAPI) {
        // Uses the title factory with no destination and RSLogin false, tagged "MY_PRUDENTIAL".
        final MyPrudentialFragment fragment = MyPrudentialFragment.newInstance("myPrudential", myPrudentialAPI, userID, userPassword, mContext);
        mFragmentActivity.getSupportFragmentManager().beginTransaction().add(fragment, "MY_PRUDENTIAL").commit();
        mFragmentActivity.getSupportFragmentManager().executePendingTransactions();
        mainFrameLayout.addView(fragment.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void createMyPrudentialFragment(FrameLayout mainFrameLayout, String userID, String userPassword, int myPrudentialAPI, String destinationPage, boolean RSLogin) {
        // Same as the helper above, but it passes the RS destination and RS login flag so the
        // fragment's browser opens at that page.
        final MyPrudentialFragment fragment = MyPrudentialFragment.newInstance(myPrudentialAPI, userID, userPassword, destinationPage, mContext, RSLogin);
        mFragmentActivity.getSupportFragmentManager().beginTransaction().add(fragment, "MY_PRUDENTIAL").commit();
        mFragmentActivity.getSupportFragmentManager().executePendingTransactions();
        mainFrameLayout.addView(fragment.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void createBrowserFragment(FrameLayout mainFrameLayout, String urlString) {
        // Always uses the MY_PRUDENTIAL utility bar and no HTML. It is used only for the targets
        // chosen by returnPulseSDKTargetURl.
        final BrowserFragment fragment = BrowserFragment.newInstance(urlString, null, null, LoginUtil.UtilityBarType.MY_PRUDENTIAL, null, "", 0, null);
        mFragmentActivity.getSupportFragmentManager().beginTransaction().add(fragment, "BROWSER").commit();
        mFragmentActivity.getSupportFragmentManager().executePendingTransactions();
        mainFrameLayout.addView(fragment.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void createBrowserFragment(FrameLayout mainFrameLayout, String urlString, LoginUtil.UtilityBarType barType, String htmlString) {
        // Same as the helper above, but the caller chooses the bar type and may supply HTML.
        final BrowserFragment fragment = BrowserFragment.newInstance(urlString, htmlString, null, barType, null, "", 0, null);
        mFragmentActivity.getSupportFragmentManager().beginTransaction().add(fragment, "BROWSER").commit();
        mFragmentActivity.getSupportFragmentManager().executePendingTransactions();
        mainFrameLayout.addView(fragment.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private String returnPulseSDKTargetURl(String destinationPage, String lang) {
        // Only an exact "zh" selects the ZH set; any other value, including "en", selects EN. An
        // unknown destination returns "". For example, "golfer" with "zh" gives
        // Config.GOLFER_URL_ZH, and "claims" with "en" gives "".
        boolean isLangZH = false;
        String urlString = "";
        if (lang.equals("zh")) {
            isLangZH = true;
        }
        if (isLangZH) {
            switch (destinationPage) {
                case "home":
                    urlString = Config.HOME_URL_ZH;
                    break;
                case "travel":
                    urlString = Config.TRAVEL_URL_ZH;
                    break;
                case "golfer":
                    urlString = Config.GOLFER_URL_ZH;
                    break;
                case "cruise":
                    urlString = Config.CRUISE_URL_ZH;
                    break;
            }
        } else {
            switch (destinationPage) {
                case "home":
                    urlString = Config.HOME_URL_EN;
                    break;
                case "travel":
                    urlString = Config.TRAVEL_URL_EN;
                    break;
                case "golfer":
                    urlString = Config.GOLFER_URL_EN;
                    break;
                case "cruise":
                    urlString = Config.CRUISE_URL_EN;
                    break;
            }
        }
        return urlString;
    }

    public class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String broadcastAction = intent.getStringExtra("broadcastAction");
            // Shared by two cases: "closeInboxPopupEvent" sends it empty, and "checkBackForward"
            // fills it first.
            WritableMap writableMap = Arguments.createMap();

            switch (broadcastAction) {
                case "loginSuccessEvent":
                    String loginId = intent.getStringExtra("loginId");
                    String returnCode = intent.getStringExtra("returnCode");
                    WritableMap writableMap_loginSuccess = Arguments.createMap();
                    writableMap_loginSuccess.putString("loginId", loginId);
                    writableMap_loginSuccess.putString("returnCode", returnCode);
                    mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("loginSuccessEvent", writableMap_loginSuccess);
                    break;
                case "loginFailEvent":
                    String errorMessage = intent.getStringExtra("errorMessage");
                    WritableMap writableMap_loginFail = Arguments.createMap();
                    writableMap_loginFail.putString("errorMessage", errorMessage);
                    mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("loginFailEvent", writableMap_loginFail);
                    break;
                case "closeInboxPopupEvent":
                    mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("closeInboxPopupEvent", writableMap);
                    break;

                case "errorMessage":
                    String errorMessageString = intent.getStringExtra("errorMessage");

                    mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("handleErrorMessageEvent", errorMessageString);
                    break;
                case "pulseSDKCallLogin":
                    mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("pulseSDKCallLoginEvent", null);
                    break;
                case "myPruLogoutEvent":
                    String returnLoginId = intent.getStringExtra("returnLoginId");
                    WritableMap writableMap_myPruLogout = Arguments.createMap();
                    writableMap_myPruLogout.putString("returnLoginId", returnLoginId);
                    mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("myPruLogoutEvent", writableMap_myPruLogout);
                    break;
                case "myPruReLoginEvent":
                    String returnLoginIdRelogin = intent.getStringExtra("returnLoginId");
                    WritableMap writableMap_myPruRelogin = Arguments.createMap();
                    writableMap_myPruRelogin.putString("returnLoginId", returnLoginIdRelogin);
                    mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("myPruReLoginEvent", writableMap_myPruRelogin);
                    break;
                case "popupWebViewEvent":
                    WritableMap writableMap_popupWebViewEvent = Arguments.createMap();
                    // Missing boolean extras default to false, while missing string extras arrive
                    // as null values in the map.
                    boolean isShowClose = intent.getBooleanExtra("isShowClose", false);
                    String isShowLogin = intent.getStringExtra("isShowLogin");
                    String isShowLogout = intent.getStringExtra("isShowLogout");
                    boolean isUtilBarShow = intent.getBooleanExtra("isUtilBarShow", false);

                    writableMap_popupWebViewEvent.putBoolean("isShowClose", isShowClose);
                    writableMap_popupWebViewEvent.putString("isShowLogin", isShowLogin);
                    writableMap_popupWebViewEvent.putString("isShowLogout", isShowLogout);
                    writableMap_popupWebViewEvent.putBoolean("isUtilBarShow", isUtilBarShow);
                    mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("popupWebViewEvent", writableMap_popupWebViewEvent);
                    break;
                case "checkBackForward":
                    boolean goBack = intent.getBooleanExtra("goBack", false);
                    boolean goForward = intent.getBooleanExtra("goForward", false);
                    writableMap.putBoolean("goBack", goBack);
                    writableMap.putBoolean("goForward", goForward);
                    mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("checkBackForward", writableMap);
                    break;
            }
        }
    }
}
