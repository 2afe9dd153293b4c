package com.galnotia.prumobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.react.uimanager.ThemedReactContext;
import com.galnotia.prumobile.Fingerprint.FingerprintUtil;
import com.galnotia.prumobile.service.APIService.BaseAPIService;
import com.galnotia.prumobile.uiComponents.PRUWebView;
import com.galnotia.prumobile.util.DatabaseHelper;
import com.galnotia.prumobile.util.LocaleUtil;
import com.galnotia.prumobile.util.Log;
import com.galnotia.prumobile.util.PRUPopupWebChromeClient;
import com.galnotia.prumobile.util.Util;
import com.galnotia.prumobile.view.browser.EB.openEBOverlay;
import com.galnotia.prumobile.view.video.VideoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BrowserFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class BrowserFragment extends Fragment {
    private static final String TAG = "BrowserFragment";

    /**
     * Sent as the PruApp request header on every load this class starts with headers, and also
     * written as a PruApp cookie by the login flows in handleMyPrudentialAPI.
     */
    public static final String PRU_APP_VALUE = "prumobile-aos";

    /**
     * Selects the login flow handleMyPrudentialAPI runs: values 1, 2, 4 and 5 each build their own
     * cookie set, and values outside 1 to 5 just load the target. A non-zero value also marks the
     * fragment as a login fragment, and handleMyPrudentialAPI resets it to 0 after one use.
     */
    private int myPrudentialAPI = 0;
    /**
     * Set from the arguments as myPrudentialAPI != 0. When true, initWebView loads the dummy page
     * first and myPrudentialJSFrameIntegration accepts the login result commands.
     */
    public Boolean isLoginMyPrudential = false;
    /**
     * Lets onPageFinished start handleMyPrudentialAPI from the dummy page only once per fragment,
     * even if the dummy URL finishes loading again later.
     */
    private Boolean isTouchedDummy = false;
    /**
     * Second trigger, besides isLoginMyPrudential, for loading the dummy page first; only the
     * first newInstance overload can set it true.
     */
    private boolean RSLogin = false;

    private ProgressBar progressbar;
    private RelativeLayout browserLayout;
    private RelativeLayout childLayout;

    private Object obj;
    private String title;
    /**
     * When non-empty, loadWebView shows this markup through loadData and ignores the URL it is
     * given.
     */
    private String HTMLStr;
    /**
     * Static, so it refers to the WebView of whichever instance created its view most recently;
     * getPRUWebView hands out this same object.
     */
    private static PRUWebView webview;
    /**
     * Built in initWebView with only the PruApp header; loadWebView(String) passes it on, so that
     * overload should not run before onCreateView.
     */
    private Map<String, String> extraHeaders;
    /**
     * Starting address from the arguments. The download listener also overwrites it with the
     * download URL while a storage permission request is pending, so onRequestPermissionsResult
     * can resume that download.
     */
    private String URL;
    private String openBrowserURL;
    // The page shown, for the bridge, which runs on another thread
    private volatile String pageUrl;
    /**
     * Parsed from the WEBTRENDS_CONFIG_ARRAY string resource in initWebView; stays null if that
     * text is not a valid JSON array.
     */
    private JSONArray webtrendEntryPointJSON;

    /**
     * Must be non-null by the time initWebView runs, since equals is called on it to pick the
     * chrome client.
     */
    private LoginUtil.UtilityBarType utilityBarType;
    /**
     * Destination passed by the first newInstance. handleMyPrudentialAPI sends it as the dest
     * cookie when it is non-empty, and flow 5 sends it even when empty.
     */
    private String destinationPageByHome;

    /**
     * True when initWebView installs the popup chrome client instead of MyWebChromeClient.
     */
    private boolean isMyPrudentialPage = false;

    /**
     * Static. Only the second newInstance overload assigns it, and each such call replaces the
     * value for every instance.
     */
    private static ThemedReactContext mContext;
    /**
     * Static like webview. Each initWebView creates a new one, and MyWebViewClient installs it on
     * intercepted navigations. getPRUPopupWebChromeClient returns the latest one.
     */
    private static PRUPopupWebChromeClient popupWebChromeClient;

    /**
     * Builds a fragment for a login or member page, with no inline HTML and no extra object.
     * isLoginMyPrudential is derived from myPrudentialAPI, so any non-zero value sends the first
     * load to the dummy page. Example: myPrudentialAPI 2 stores isLoginMyPrudential true, and
     * onCreate restores both values.
     */
    public static BrowserFragment newInstance(String URL, String destinationPage, int myPrudentialAPI, LoginUtil.UtilityBarType utilityBarType, boolean RSLogin) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString("URL", URL);
        // Keys this flow has no value for are stored as null, so onCreate reads the same set of
        // keys whichever factory built the fragment.
        args.putString("HTMLStr", null);
        args.putString("openBrowserURL",null);
        args.putSerializable("utilityBarType", utilityBarType);
        args.putSerializable("obj", null);
        args.putString("title",null);
        args.putInt("myPrudentialAPI", myPrudentialAPI);
        args.putBoolean("isLoginMyPrudential", myPrudentialAPI != 0);
        args.putString("destinationPageByHome", destinationPage);
        args.putBoolean("RSLogin", RSLogin);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fragment for content pages that may carry inline HTML. It also stores reactContext
     * in the static mContext, which affects more than the new instance. RSLogin is always false
     * and the destination empty here, so only a non-zero myPrudentialAPI makes this fragment start
     * on the dummy page.
     */
    public static BrowserFragment newInstance(String URL, String HTMLStr, String openBrowserURL, LoginUtil.UtilityBarType utilityBarType, Object obj, String title, int myPrudentialAPI,ThemedReactContext reactContext) {
        mContext = reactContext;
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString("URL", URL);
        args.putString("HTMLStr", HTMLStr);
        args.putString("openBrowserURL",openBrowserURL);
        args.putSerializable("utilityBarType", utilityBarType);
        // obj must be null or Serializable; any other object fails this cast with
        // ClassCastException before the fragment is returned.
        args.putSerializable("obj", (Serializable) obj);
        args.putString("title",title);
        args.putInt("myPrudentialAPI", myPrudentialAPI);
        args.putBoolean("isLoginMyPrudential", myPrudentialAPI != 0);
        args.putString("destinationPageByHome", "");
        args.putBoolean("RSLogin", false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both factories always set arguments. A fragment created without them keeps the field
        // defaults: null URL, HTMLStr and utilityBarType, and myPrudentialAPI 0, which would leave
        // initWebView without a bar type.
        if (getArguments() != null) {
            URL = getArguments().getString("URL");
            HTMLStr = getArguments().getString("HTMLStr");
            openBrowserURL = getArguments().getString("openBrowserURL");
            // Bundle.get returns Object, so the enum stored through putSerializable is cast back
            // here.
            this.utilityBarType = (LoginUtil.UtilityBarType) getArguments().get("utilityBarType");
            this.obj = getArguments().get("obj");
            this.title = getArguments().getString("title");
            this.myPrudentialAPI = getArguments().getInt("myPrudentialAPI");
            isLoginMyPrudential = getArguments().getBoolean("isLoginMyPrudential");
            destinationPageByHome = getArguments().getString("destinationPageByHome");
            RSLogin = getArguments().getBoolean("RSLogin");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_browser, container, false);
        progressbar = (ProgressBar) view.findViewById(R.id.browser_progress);
        webview = (PRUWebView) view.findViewById(R.id.browser_webview);

        browserLayout = (RelativeLayout)view.findViewById(R.id.mainBrowserLayout);

        // Both layouts must be found before initWebView, because the popup chrome client is
        // constructed with them.
        childLayout = (RelativeLayout)view.findViewById(R.id.mainAdChildLayout);

        // Clears every cookie in the process-wide CookieManager before the first load, so cookies
        // from an earlier session or fragment do not reach the login pages; handleCookies later
        // writes fresh ones.
        CookieManager.getInstance().removeAllCookie();
        initWebView();

        // CustomeGestureDetector returns false or does nothing for every event, so the detector
        // consumes no gesture and only logs flings.
        webview.setGestureDetector(new GestureDetector(new CustomeGestureDetector()));

        // Reapplies LocaleUtil's current locale to the context once the WebView has been set up
        // and its first load started.
        LocaleUtil.setLocale(LocaleUtil.getLocale(), getContext());

        return view;
    }

    /**
     * Clears all cookies again when the fragment leaves its activity, so the credential cookies
     * written by handleCookies do not outlive the fragment.
     */
    @Override
    public void onDetach(){
        super.onDetach();
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Configures the WebView and starts the first load, and the order of steps matters. The popup
     * chrome client needs the layouts found in onCreateView, and extraHeaders must exist before
     * loadWebView. Login flows load the dummy URL so that onPageFinished can continue with
     * handleMyPrudentialAPI.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        Log.d("BrowserFragment", "==== initWebView ====");

        WebSettings settings = webview.getSettings();

        if (Boolean.parseBoolean("false")) {
            WebView.setWebContentsDebuggingEnabled(true);
        } else {
            WebView.setWebContentsDebuggingEnabled(false);
        }
        // Util.isLiveChatPage is shared process-wide. Resetting it here keeps a flag left by an
        // earlier page from making MyWebViewClient ask for confirmation before opening links.
        Util.isLiveChatPage = false;
        // The handler passes js-frame URLs that the popup chrome client detects back into this
        // fragment's command handling. It returns myPrudentialJSFrameIntegration's result, which
        // is true when a command was consumed.
        popupWebChromeClient = new PRUPopupWebChromeClient(this, BrowserFragment.this.getActivity(), childLayout, browserLayout, new PRUPopupWebChromeClient.onJSFrameHandler() {
            @Override
            public boolean onJSFrameDetected(String url) {
                return myPrudentialJSFrameIntegration(url);
            }
        });

        // No HTTP cache and no AppCache, so every page is fetched from the network each time.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);

        // JavaScript and DOM storage are needed by the injected scripts and the HTML_OUT bridge.
        // Multiple-window support is what makes WebView call onCreateWindow for window.open and
        // _blank targets. Pinch zoom is on, with the on-screen zoom buttons hidden.
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        webview.setWebViewClient(new MyWebViewClient());

        try {
            Log.i(TAG, "webtrendEntryPointJSON string"+ getResources().getString(R.string.WEBTRENDS_CONFIG_ARRAY));
            webtrendEntryPointJSON = new JSONArray(getResources().getString(R.string.WEBTRENDS_CONFIG_ARRAY));
        }catch (Exception e){
            Log.e(TAG,"webtrendEntryPointJSON cannot parse object");
        }

        // Member pages get the popup chrome client, chosen either by the MY_PRUDENTIAL bar type or
        // by a URL containing scws/member. Every other page gets a MyWebChromeClient bound to this
        // WebView and URL.
        if(utilityBarType.equals(LoginUtil.UtilityBarType.MY_PRUDENTIAL)){
            webview.setWebChromeClient(popupWebChromeClient);
            isMyPrudentialPage = true;
        }else {
            if (URL != null && URL.contains("scws/member")) {
                webview.setWebChromeClient(popupWebChromeClient);
                isMyPrudentialPage = true;

            } else {
                // MyWebChromeClient keeps this WebView as the parent that popup child views load
                // their links into.
                webview.setWebChromeClient(new MyWebChromeClient(webview, URL));
                isMyPrudentialPage = false;
            }
        }
        // Exposes PDFJavaScriptInterface to page scripts as window.HTML_OUT; the script
        // onPageFinished injects on viewpdf pages calls its processHTML.
        webview.addJavascriptInterface(new PDFJavaScriptInterface(), "HTML_OUT");

        // Downloads go through a storage permission check. With the permission granted,
        // Util.startDownloadPdfByWebView starts at once. Otherwise, on Android 6.0 and later, the
        // URL is kept in the URL field and request code 1 is raised, and
        // onRequestPermissionsResult finishes the download after a grant.
        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {

                Log.d(TAG, "onDownloadStart");
                Log.d(TAG, "url" + url);
                Log.d(TAG, "userAgent" + userAgent);
                Log.d(TAG, "contentDisposition" + contentDisposition);
                Log.d(TAG, "mimetype" + mimetype);
                Log.d(TAG, "contentLength" + contentLength);
                    if (ContextCompat.checkSelfPermission(
                            getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow
                            // Remember the download URL and request the permission
                            URL = url;
                            BrowserFragment.this.requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        }

                    } else {
                        // Permission has already been granted
                        Util.startDownloadPdfByWebView(getActivity(), url, "", "", webview);
                    }
            }
        });

        // A fresh map holding only the PruApp header becomes extraHeaders, which every later
        // loadWebView call reuses.
        Map<String, String> headers = new HashMap<>();
        headers.put("PruApp", PRU_APP_VALUE);
        extraHeaders = headers;
        // Login flows first load the dummy page, and onPageFinished recognises it and runs
        // handleMyPrudentialAPI, so cookie setup happens once the WebView is live. Example:
        // newInstance(url, dest, 2, type, false) sets isLoginMyPrudential, loads the dummy page,
        // and only then loads the flow 2 target.
        if (isLoginMyPrudential || RSLogin) {  // For MyPrudential login
            loadWebView(Config.TOUCH_ID_DUMMY_URL, extraHeaders);
        } else {
            loadWebView(URL, extraHeaders);
        }

    }

    /**
     * Public entry for loading another page with the PruApp header; extraHeaders is null until
     * initWebView has run.
     */
    public void loadWebView(String url) {
        loadWebView(url, extraHeaders);
    }

    /**
     * Inline HTML takes precedence: whenever HTMLStr is non-empty it is shown and url is never
     * read, even if url is null. Otherwise url must be non-null, because toLowerCase is called on
     * it, and both remaining branches load it with the headers.
     */
    private void loadWebView(String url, Map<String, String> headers) {
        if(HTMLStr != null && !HTMLStr.isEmpty()){
            webview.loadData(HTMLStr, "text/html; charset=UTF-8", null);
        }else if (url.toLowerCase().contains(".pdf")) {
            webview.loadUrl(url, headers);
        } else {
            webview.loadUrl(url, headers);
        }
    }


    /**
     * Runs once the dummy page finishes. It reads the stored login values, turns those that the
     * current myPrudentialAPI flow needs into cookies for targetURL's domain, then loads
     * targetURL. The cookies must exist before loadUrl starts, which is why handleCookies comes
     * before each load. Afterwards myPrudentialAPI is 0, so a later call just loads the page.
     */
    protected void handleMyPrudentialAPI(String targetURL, Map<String, String> headers) {
        String loginID      = "";
        String encryptedPassword = "";
        String fpLoginID    = "";
        String fpDeviceId   = "";
        String fpToken      = "";
        String RStoken      = "";
        String dest         = "";
        String source       = "";
        String destinationPageValue = "";
        String myPruToken = "";
        // Defaults to en; only a Util.lang of exactly zh switches it.
        String lang         = "en";
        DatabaseHelper dbHelper = DatabaseHelper.getHelper();

        // An exception while reading leaves every value not yet read at its empty default. The
        // switch still runs with the partial data instead of aborting.
        try {
            loginID = dbHelper.getXmlFromDatabase("id");
            // The stored password is encrypted with Util.encryptAES before it is placed in a
            // cookie.
            encryptedPassword = Util.encryptAES(dbHelper.getXmlFromDatabase("p"));
            fpLoginID = dbHelper.getXmlFromDatabase("fingerprint-id");
            fpDeviceId = dbHelper.getXmlFromDatabase("fingerprint-device");
            fpToken = dbHelper.getXmlFromDatabase("fingerprint-token");
            RStoken = dbHelper.getXmlFromDatabase("rsToken");
            // dest comes from the fragment arguments, not from the database.
            dest = destinationPageByHome;
            source = dbHelper.getXmlFromDatabase("source");
            destinationPageValue = dbHelper.getXmlFromDatabase("loginDestination");
            // loginDestination and myPruToken are read once and cleared straight away, so a later
            // login flow does not send them again.
            dbHelper.setXmlToDatabase("loginDestination","");
            myPruToken = dbHelper.getXmlFromDatabase("myPruToken");
            dbHelper.setXmlToDatabase("myPruToken", "");
            if (Util.lang.equals("zh")) {
                lang = "zh";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (myPrudentialAPI) {
            case 1:
                // Flow 1 sends the login ID and encrypted password. settingType is 00002, or 00004
                // only when Util.isSelectedDocID is the string true. The empty token entry keeps
                // the name and value lists the same length, because handleCookies pairs them by
                // index.
                String type = "00002";
                if(Util.isSelectedDocID.equals("true")) {
                    type = "00004";
                }

                List<String> arrParamName = new ArrayList<>(Arrays.asList("loginId", "password", "settingType", "deviceId", "targetLang", "token", "modelType", "source", "PruApp"));
                List<String> arrParamValue = new ArrayList<>(Arrays.asList(loginID, encryptedPassword, type, fpDeviceId, lang, "", "Android", source, PRU_APP_VALUE));

                // dest is appended only when non-empty. Both lists always grow together, so index
                // i still pairs each name with its value.
                if (!dest.isEmpty()) {
                    arrParamName.add("dest");
                    arrParamValue.add(dest);
                }
                handleCookies(arrParamName.toArray(new String[0]), arrParamValue.toArray(new String[0]), targetURL);
                webview.loadUrl(targetURL, headers);
                // Util.inWebView is set once the load has started; onReceivedError sets it back to
                // false on a reported network error.
                Util.inWebView = true;
                break;
            // Flow 2 sends the fingerprint login ID, device and token. destinationPage from the
            // database wins over dest, and with both empty neither is sent. Example: an empty
            // destinationPageValue and a set dest give a dest cookie, which makes six names and
            // values, or seven with myPruToken.
            case 2:
                List<String> arrParamName2 = new ArrayList<>(Arrays.asList("loginId", "deviceId", "token", "targetLang", "PruApp"));
                List<String> arrParamValue2 = new ArrayList<>(Arrays.asList(fpLoginID, fpDeviceId, fpToken, lang, PRU_APP_VALUE));

                if (!destinationPageValue.isEmpty()) {
                    arrParamName2.add("destinationPage");
                    arrParamValue2.add(destinationPageValue);
                } else if (!dest.isEmpty()) {
                    arrParamName2.add("dest");
                    arrParamValue2.add(dest);
                }

                if (!myPruToken.isEmpty()) {
                    arrParamName2.add("myPruToken");
                    arrParamValue2.add(myPruToken);
                }

                handleCookies(arrParamName2.toArray(new String[0]), arrParamValue2.toArray(new String[0]), targetURL);

                webview.loadUrl(targetURL, headers);
                Util.inWebView = true;
                break;
            case 3:
                break;
            // type was declared in case 1, and all switch cases share one block scope, so case 4
            // can use the name, but it must assign it first. Both branches do: 00003 when
            // Util.isSelectedDocID is true, otherwise 00001.
            case 4:
                if(Util.isSelectedDocID.equals("true")) {
                    type = "00003";
                }
                else {
                    type = "00001";
                }

                // Flow 4 combines the password with the fingerprint device ID, and picks
                // destinationPage over dest just as flow 2 does.
                List<String> arrParamName4 = new ArrayList<>(Arrays.asList("loginId", "deviceId", "password", "targetLang", "settingType", "PruApp"));
                List<String> arrParamValue4 = new ArrayList<>(Arrays.asList(loginID, fpDeviceId, encryptedPassword, lang, type, PRU_APP_VALUE));

                if (!destinationPageValue.isEmpty()) {
                    arrParamName4.add("destinationPage");
                    arrParamValue4.add(destinationPageValue);
                } else if (!dest.isEmpty()) {
                    arrParamName4.add("dest");
                    arrParamValue4.add(dest);
                }
                if (!myPruToken.isEmpty()) {
                    arrParamName4.add("myPruToken");
                    arrParamValue4.add(myPruToken);
                }

                handleCookies(arrParamName4.toArray(new String[0]), arrParamValue4.toArray(new String[0]), targetURL);
                webview.loadUrl(targetURL, headers);
                Util.inWebView = true;
                break;
            // Flow 5 always sends dest, even when empty, together with the stored Rstoken;
            // myPruToken is added only when present.
            case 5:
                List<String> arrParamName5 = new ArrayList<>(Arrays.asList("loginId", "deviceId", "Rstoken", "targetLang", "PruApp", "dest"));
                List<String> arrParamValue5 = new ArrayList<>(Arrays.asList(loginID, fpDeviceId, RStoken, lang, PRU_APP_VALUE, dest));

                if (!myPruToken.isEmpty()) {
                    arrParamName5.add("myPruToken");
                    arrParamValue5.add(myPruToken);
                }

                handleCookies(arrParamName5.toArray(new String[0]), arrParamValue5.toArray(new String[0]), targetURL);
                webview.loadUrl(targetURL, headers);
                Util.inWebView = true;
                break;
            // Values other than 1 to 5, including 0 after an earlier call, load the target through
            // loadWebView, which shows HTMLStr instead whenever it is set.
            default:
                loadWebView(targetURL, headers);
                break;
        }
        // Reset so each flow runs at most once per value given to myPrudentialAPI.
        myPrudentialAPI = 0;

    }

    /**
     * Writes each name=value pair as a cookie twice: once for a fixed host with a fixed domain
     * attribute, and once for the domain Util.getDomainName derives from rurl. Names and values
     * are paired by index, so paramValue must be at least as long as paramName. Values are written
     * exactly as given.
     */
    private void handleCookies(String[] paramName, String[] paramValue, String rurl) {
        String domain = "galnotia.com.hk";
        // If no domain can be derived from rurl, the fixed default is used, so the cookies are
        // still written.
        try {
            domain = Util.getDomainName(rurl);
        } catch (Exception e){
            domain = "galnotia.com.hk";
        }

        // The expiry is one year from now, formatted in GMT with English day and month names, in
        // the form the cookie Expires attribute takes.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 1);
        Date expiryTime = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String expires = sdf.format(expiryTime);

        // Cookies are written only on Android 5.0 and later, where setAcceptThirdPartyCookies and
        // flush exist. On older versions no cookie is set and the target loads without them.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Lets this WebView accept and send cookies for domains other than the top-level
            // page's own.
            cookieManager.setAcceptThirdPartyCookies(webview, true);

            for (int i = 0; i < paramName.length; i++) {
                cookieManager.setCookie("galnotia.com.hk", paramName[i] + "=" + paramValue[i] + "; domain=prudential.com.hk; expires=" + expires);
                cookieManager.setCookie(domain, paramName[i] + "=" + paramValue[i] + "; domain=" + domain + "; expires=" + expires);
            }
            // flush writes the cookies to storage before the caller starts loadUrl.
            cookieManager.flush();
        }

    }

    /**
     * Handles navigation, errors and page completion for the main WebView.
     * shouldOverrideUrlLoading returns true for every URL it loads itself or sends elsewhere. It
     * returns false only in the live-chat case, where the WebView then loads the link itself as
     * well.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // On the member login page with a pending loginDestination, the load is cancelled, the
            // destination cleared and a pulseSDKCallLogin broadcast sent. With no destination
            // stored, the URL carries on through the checks below.
            if (url.contains("/sso/jsp/login.jsp?cwsLogonType=member")) {
                FragmentActivity fa = getActivity();
                DatabaseHelper dbHelper = DatabaseHelper.getHelper();
                if (!dbHelper.getXmlFromDatabase("loginDestination").equals("")) {
                    dbHelper.getXmlFromDatabase("loginDestination");
                    dbHelper.setXmlToDatabase("loginDestination", "");
                    LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(BrowserFragment.this.getActivity().getBaseContext());
                    Intent intent = new Intent ("PruWebViewBrowserBroadcastEvent");
                    intent.putExtra("broadcastAction", "pulseSDKCallLogin");
                    LBM.sendBroadcast(intent);
                    return true;
                }
            }
            // js-frame URLs are commands, not pages. They are always consumed here, whatever
            // myPrudentialJSFrameIntegration returns.
            if (url.startsWith("js-frame://")) {
                myPrudentialJSFrameIntegration(url);
                return true;
            }

            //set popup webchrome client
            if (url.contains("epolicyContract")) {
                view.setWebChromeClient(popupWebChromeClient);
            } else {
                view.setWebChromeClient(popupWebChromeClient);
            }

            // Only URLs that end exactly in .mp4 play in VideoActivity, so one with a query string
            // after the extension is loaded as a page. overridePendingTransition(0, 0) removes the
            // switch animation.
            if (url.endsWith(".mp4")) {
                Intent intent = new Intent(BrowserFragment.this.getActivity(), VideoActivity.class);
                intent.putExtra("URL", url);
                BrowserFragment.this.getActivity().startActivity(intent);
                BrowserFragment.this.getActivity().overridePendingTransition(0, 0);
                return true;
            } else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                BrowserFragment.this.startActivity(intent);
                return true;
            } else if (url.startsWith("mailto")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                BrowserFragment.this.startActivity(intent);
                return true;
            } else {
                Log.i(TAG,"MyWebViewClient shouldOverrideUrlLoading URL: " + url);

                // While the live-chat flag is set, links need confirmation in a dialog and open in
                // an external browser on OK. The hit-test extra is preferred over url, with url as
                // the fallback when it is null.
                if(Util.isLiveChatPage){
                    final String data = view.getHitTestResult().getExtra();

                    Util.startGenericDialog(BrowserFragment.this.getActivity(),
                            R.string.OPEN_BROWSER_CONFIRM_ALERT_VIEW, R.string.OK_BUTTON_ALERT_VIEW, R.string.CANCEL_BUTTON_ALERT_VIEW,
                            new Util.onTwoBtnDialogClickEvent() {
                                @Override
                                public void onPositive() {
                                    Util.isLiveChatPage = true;
                                    // Open browser to the link
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data != null ? data : url));
                                    startActivity(browserIntent);
                                }

                                @Override
                                public void onNegative() {

                                }
                            });
                    // Returning false lets the WebView go on loading url itself, without the
                    // PruApp header, while the dialog is showing.
                    return false;
                }

                if (view.getUrl().indexOf("sesv/myPrudential/support/chat/") != -1) {

                }

                Log.i(TAG,"MyWebViewClient shouldOverrideUrlLoading URL: " + url);
                // Other links are loaded again with the PruApp header, because letting the WebView
                // continue would load them without it; returning true cancels that default load.
                Map<String, String> headers = new HashMap<>();
                headers.put("PruApp", PRU_APP_VALUE);
                view.loadUrl(url, headers);
                return true;
            }

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if(Boolean.parseBoolean("false")){
                handler.proceed() ;
            }else {
                Log.w("BrowserFragment", "Ssl Error" + error.toString());
            }
        }

        /**
         * Reports a load failure as a network-error broadcast and clears Util.inWebView. This
         * happens only when the host is MainActivity, the description is not
         * ERR_UNKNOWN_URL_SCHEME, and the failing URL is not the dummy page; failures of the dummy
         * page are only logged.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl) {
            Activity activity = getActivity();
            if (activity instanceof MainActivity && !description.contains("ERR_UNKNOWN_URL_SCHEME") && !failingUrl.contains(Config.TOUCH_ID_DUMMY_URL)) {
                // Runs on the UI thread and reads getActivity again inside, so the fragment must
                // still be attached when the runnable executes.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(BrowserFragment.this.getActivity().getBaseContext());
                        Intent intent = new Intent ("PruWebViewBrowserBroadcastEvent");
                        intent.putExtra("broadcastAction", "errorMessage");
                        intent.putExtra("errorMessage", getResources().getString(R.string.NETWORK_ERROR_MSG));
                        LBM.sendBroadcast(intent);
                        Util.inWebView = false;
                    }
                });
            }
            Log.d(TAG, "POPUP onReceivedError URL : " + failingUrl + "; error: " + errorCode + ": " + description);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Recorded when the page starts loading, before that page's scripts can call HTML_OUT,
            // so processHTML checks the page that is actually loading.
            pageUrl = url;

            // Shown until onPageFinished hides it again.
            progressbar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs for every finished page. It hides the progress bar and reports back/forward state,
         * then applies URL-specific steps in order: dummy-page hand-off, PDF capture, the
         * eStatement or ePolicyContract script, the policy overlay script, and viewport settings.
         * Several steps can apply to one URL; only the eStatement and ePolicyContract branches
         * exclude each other.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            progressbar.setVisibility(View.GONE);
            callBackReactBackForward();

            Log.i("onPageFinished: ", "url : " + url);

            // On the first finish of the dummy page, stopLoading halts anything it started, and
            // handleMyPrudentialAPI then writes cookies and loads the real URL for
            // myPrudentialAPI. isTouchedDummy stays true afterwards, so a later finish of the same
            // URL does nothing here.
            if(url.equals(Config.TOUCH_ID_DUMMY_URL) && !isTouchedDummy) { // Dummy
                isTouchedDummy = true;
                webview.stopLoading();
                handleMyPrudentialAPI( MyPrudentialFragment.getMyPrudentialURL(myPrudentialAPI), extraHeaders);
            }

            // Pages whose URL contains viewpdf in any letter case are captured. With storage
            // permission, the injected script passes the html element's innerHTML, wrapped in head
            // tags, to HTML_OUT.processHTML. Without it, request code 1005 is raised and nothing
            // is captured now.
            if(url.toLowerCase().contains("viewpdf")) {
                if (ContextCompat.checkSelfPermission(
                        getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow
                        BrowserFragment.this.requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1005);
                    }
                } else {
                    // Permission has already been granted
                    view.loadUrl("javascript:window.HTML_OUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                }
            }

            // On the eStatement list page the script rebinds each row's click. A row with a
            // document ID marks itself read, lowers its table's unread count, and submits a hidden
            // GET form to a new window. The form's action contains viewPDF, which the
            // case-insensitive viewpdf test above also matches. Rows with an empty or missing
            // docID do nothing.
            if (url.contains("/sesv/myPrudential/eStatement/view/")) {
                // In changeIconMail, docType picks the table whose counter drops by one. Example:
                // a counter showing 3 then shows 2, while one showing 1 reaches 0 and its
                // container is emptied. Rows with class staff, or rows already read, leave the
                // count unchanged.
                String jscript = "javascript:(function() {function changeIconMail(item, docType){\n" +
                        "\tif($(item).hasClass('unread') && !$(item).hasClass('staff')){\n" +
                        "\t\t$(item).removeClass('unread'); \n" +
                        "\t\t$(item).find('span.iconMail img').attr('src', '/sesv/resources/images/estatement/icon_mail_read.png'); \n" +
                        "\t\t$(item).find('span.iconMail .text').text(''); \n" +
                        "\t\tvar unReadNum = 0; \n" +
                        "\t\tvar counterContainer; \n" +
                        "\t\tif(docType == 'ANY'){\n" +
                        "\t\t\tunReadNum = $('#tableAnniversaryStatement').find('span.numContainer').text().trim(); \n" +
                        "\t\t\tcounterContainer = $('#tableAnniversaryStatement').find('span.numContainer'); \n" +
                        "\t\t} else if(docType == 'BILL' || docType == 'RMDR' || docType == 'ODUE'){\n" +
                        "\t\t\tunReadNum = $('#tablePremiumNotice').find('span.numContainer').text().trim(); \n" +
                        "\t\t\tcounterContainer = $('#tablePremiumNotice').find('span.numContainer'); \n" +
                        "\t\t} else if(docType == 'FTD'){\n" +
                        "\t\t\tunReadNum = $('#tableFundTradingAdvice').find('span.numContainer').text().trim(); \n" +
                        "\t\t\tcounterContainer = $('#tableFundTradingAdvice').find('span.numContainer'); \n" +
                        "\t\t} else if(docType == 'PRPREP'){\n" +
                        "\t\t\tunReadNum = $('#tablePaymentReceipt').find('span.numContainer').text().trim(); \n" +
                        "\t\t\tcounterContainer = $('#tablePaymentReceipt').find('span.numContainer'); \n" +
                        "\t\t} else if(docType == 'LETTER'){\n" +
                        "\t\t\tunReadNum = $('#tableLetter').find('span.numContainer').text().trim(); \n" +
                        "\t\t\tcounterContainer = $('#tableLetter').find('span.numContainer'); \n" +
                        "\t\t} \n" +
                        "\t\tif (--unReadNum <= 0) {\n" +
                        "\t\t\tcounterContainer.html(''); \n" +
                        "\t\t} else {\n" +
                        "\t\t\tcounterContainer.find('span.numRed').text(unReadNum); \n" +
                        "\t\t} \n" +
                        "\t} \n" +
                        "}\n" +
                        "\n" +
                        "function createInput(name, value) {\n" +
                        "\treturn $('<input>').attr('type', 'hidden').attr('name', name).val(value); \n" +
                        "}  \n" +
                        "\n" +
                        "$( document ).ready(function() {\n" +
                        "\n" +
                        "\t$('table.paginated .tableClickRow').each(function() {\n" +
                        "\t\tvar docID = $(this).find('td.dataStorage').data('docid'); \n" +
                        "\t\tvar docType = $(this).find('td.dataStorage').data('doctype'); \n" +
                        "\t\tvar reportDate = $(this).find('td.dataStorage').data('reportdate'); \n" +
                        "\t\tvar docPolicyNo = $(this).find('td.dataStorage').data('docpolicyno'); \n" +
                        "\n" +
                        "\t\t$(this).unbind('click'); \n" +
                        "\t\t$(this).click(function() {\n" +
                        "\t\t\tif (docID == ''|| docID == null){\n" +
                        "\t\t\t\treturn false; \n" +
                        "\t\t\t} \n" +
                        "\t\t\t\n" +
                        "\t\t\tchangeIconMail(this, docType); \n" +
                        "\t\t\tvar form = $(document.createElement('form')); \n" +
                        "\t\t\tform.attr('name', 'newViewForm').attr('action', '/sesv/myPrudential/eStatement/openDoc/?viewPDF=1').attr('method', 'GET').attr('target', '_blank'); \n" +
                        "\t\t\tform.append(createInput('docID', docID)); \n" +
                        "\t\t\tform.append(createInput('docType', docType)); \n" +
                        "\t\t\tform.append(createInput('reportDate', reportDate)); \n" +
                        "\t\t\tform.append(createInput('docPolicyNo', docPolicyNo)); \n" +
                        "\t\t\tform.appendTo(document.body); \n" +
                        "\t\t\tform.submit(); \n" +
                        "\t\t\tform.remove(); \n" +
                        "\t\t}); \n" +
                        "\t});\n" +
                        "\t\n" +
                        "});})();";
                // Loading a javascript: URL runs the script inside the current page rather than
                // navigating away from it.
                view.loadUrl(jscript);
            }else if (url.contains("/sesv/myPrudential/policy/ePolicyContract/")){
                view.loadUrl("javascript:(function() {$('form[name=\"pdfForm\"]').attr('method','get');\n" +
                        "$('form[name=\"pdfForm\"]').attr('target','_blank');})();");
            }


            // Policy pages get the script text that openEBOverlay.goToEBEFolder's toString
            // produces, run the same way as a javascript: URL.
            if (url.contains("sesv/myPrudential/policy")) {
                String jscript = "javascript:" + openEBOverlay.goToEBEFolder.toString();
                view.loadUrl(jscript);
            }

            // Overview mode and wide viewport are set on every page finish, on for kernl URLs and
            // off for all others. WebSettings persist across pages, so without the reset one
            // page's setting would carry over to the next.
            if (url.contains("kernl")) {
                view.getSettings().setLoadWithOverviewMode(true);
                view.getSettings().setUseWideViewPort(true);
            } else {
                view.getSettings().setLoadWithOverviewMode(false);
                view.getSettings().setUseWideViewPort(false);
            }

            // The back/forward list is copied and logged entry by entry; this changes no state.
            WebBackForwardList wbList = webview.copyBackForwardList();
            Log.i(TAG, String.valueOf(wbList.getSize()));

            for (int i =0; i< wbList.getSize(); i++){
                Log.i(TAG,"================================");
                Log.i(TAG, String.valueOf(wbList.getItemAtIndex(i).getTitle()));
                Log.i(TAG, String.valueOf(wbList.getItemAtIndex(i).getUrl()));
            }
        }
    }

    /**
     * Resumes work that waited on a permission request. Code 1 resumes the download kept in URL,
     * 1005 broadcasts SEND_LOAD_PDF_TO_WEBVIEW, and the camera code starts OCR with the values
     * scanCard stored. Denied storage requests (1, 1003, 1005) show a warning whose OK opens this
     * app's system settings page. An empty grantResults, which Android delivers when a request is
     * interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // At this point URL holds the link saved by the download listener, not the
                    // page address.
                    Util.startDownloadPdfByWebView(BrowserFragment.this.getActivity(), URL, "", "", webview);

                } else {
                    Util.startPermissionWarningDialog(BrowserFragment.this.getActivity(), new Util.onDialogClickEvent() {
                        @Override
                        public void onPositive() {
                            // Opens this app's details screen in system settings; NEW_TASK,
                            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep that screen out of the back
                            // stack and the recents list.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + BrowserFragment.this.getActivity().getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            intent.putExtra("app_package", BrowserFragment.this.getActivity().getPackageName());
                            intent.putExtra("app_uid", BrowserFragment.this.getActivity().getApplicationInfo().uid);
                            startActivity(intent);
                        }
                    }, BrowserFragment.this.getActivity().getResources().getString(R.string.STORAGE_PERMISSION_NOT_DETECTED));
                }
                return;
            }

            case 1003:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Util.startPermissionWarningDialog(BrowserFragment.this.getActivity(), new Util.onDialogClickEvent() {
                        @Override
                        public void onPositive() {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + BrowserFragment.this.getActivity().getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            intent.putExtra("app_package", BrowserFragment.this.getActivity().getPackageName());
                            intent.putExtra("app_uid", BrowserFragment.this.getActivity().getApplicationInfo().uid);
                            startActivity(intent);
                        }
                    }, BrowserFragment.this.getActivity().getResources().getString(R.string.STORAGE_PERMISSION_NOT_DETECTED));
                }
                return;
            }

            case 1005: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // This is a global broadcast sent through the activity, not a
                    // LocalBroadcastManager one, so only receivers registered on a Context will
                    // get it.
                    Intent intent = new Intent("SEND_LOAD_PDF_TO_WEBVIEW");
                    BrowserFragment.this.getActivity().sendBroadcast(intent);
                } else {
                    Util.startPermissionWarningDialog(BrowserFragment.this.getActivity(), new Util.onDialogClickEvent() {
                        @Override
                        public void onPositive() {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + BrowserFragment.this.getActivity().getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            intent.putExtra("app_package", BrowserFragment.this.getActivity().getPackageName());
                            intent.putExtra("app_uid", BrowserFragment.this.getActivity().getApplicationInfo().uid);
                            startActivity(intent);
                        }
                    }, BrowserFragment.this.getActivity().getResources().getString(R.string.STORAGE_PERMISSION_NOT_DETECTED));
                }
                return;
            }

            // Only a grant is acted on. OCRclientCode and OCRcallbackURL were stored on
            // MainActivity by the scanCard command before the request was raised.
            case MainActivity.CAMERA_PERMISSION_REQ_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ((MainActivity) BrowserFragment.this.getActivity()).useOCRCamera(((MainActivity) BrowserFragment.this.getActivity()).OCRclientCode, ((MainActivity) BrowserFragment.this.getActivity())
                            .OCRcallbackURL);
                }
                return;
            }
        }
    }

    /**
     * Every callback returns false or does nothing, so no gesture is consumed and the touch stream
     * reaches the WebView unchanged; onFling only logs.
     */
    private class CustomeGestureDetector implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            Log.w(TAG, "onFling");
            return false;
        }
    }

    /**
     * Tests whether targetURL appears anywhere in the array's JSON text after all backslashes are
     * removed, which turns escaped slashes back into plain ones. Example: text holding a\/b
     * becomes a/b, so a target of a/b matches. It is a substring test, so part of an address also
     * matches. A null target gives false.
     */
    private boolean checkUrlExists(JSONArray jsonArray, String targetURL){
        if(targetURL == null)
            return false;

        Log.i(TAG, "jsonArray.toString() : " + jsonArray.toString().replaceAll("\\\\",""));

        if(jsonArray.toString().replaceAll("\\\\","").contains(targetURL)){
            return true;
        }
        return false;
    }

    /**
     * Returns the webtrend value of the first element whose text contains targetURL, parsing that
     * element as a JSON object. Returns an empty string when nothing matches or on any exception,
     * such as a missing webtrend key or a null array.
     */
    private String getWebtrendElement(JSONArray jsonArray, String targetURL){

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Object obj = jsonArray.get(i);

                if (obj.toString().contains(targetURL)) {
                    JSONObject c = new JSONObject(obj.toString());
                    Log.i(TAG, "[getWebtrendElement] url : " + c.get("url").toString());
                    Log.i(TAG, "[getWebtrendElement] webtrend : " + c.get("webtrend").toString());
                    return c.get("webtrend").toString();
                }
            }
        }catch (Exception e){
            Log.e(TAG, "[getWebtrendElement] cannot get object from Array");
        }
        return "";
    }

    /**
     * Maps a return code to its JSFRAME string resource and broadcasts the message with action
     * errorMessage. Unknown codes fall back to the 10000 message. Codes are matched as exact
     * strings, so 30007 and 30007_loginByPasswordResult produce different messages.
     */
    private void jsFrameErrorMessage(String errCode, String receivedJSFrameURL) {
        String errMsg;
        switch (errCode) {
            case "00001": errMsg = getString(R.string.JSFRAME_00001); break;
            case "00006": errMsg = getString(R.string.JSFRAME_00006); break;
            case "00009": errMsg = getString(R.string.JSFRAME_00009); break;
            case "00010": errMsg = getString(R.string.JSFRAME_00010); break;
            case "00011": errMsg = getString(R.string.JSFRAME_00011); break;
            case "00012": errMsg = getString(R.string.JSFRAME_00012); break;
            case "00013": errMsg = getString(R.string.JSFRAME_00013); break;
            case "00014": errMsg = getString(R.string.JSFRAME_00014); break;
            case "00015": errMsg = getString(R.string.JSFRAME_00015); break;
            case "00015_RS_REDIRECT": errMsg = getString(R.string.JSFRAME_00015_RS_REDIRECT); break;
            case "00016": errMsg = getString(R.string.JSFRAME_00016); break;
            case "00018": errMsg = getString(R.string.JSFRAME_00018); break;
            case "00019": errMsg = getString(R.string.JSFRAME_00019); break;
            case "00020": errMsg = getString(R.string.JSFRAME_00020); break;
            case "00021": errMsg = getString(R.string.JSFRAME_00021); break;
            case "00022": errMsg = getString(R.string.JSFRAME_00022); break;
            case "00023": errMsg = getString(R.string.JSFRAME_00023); break;
            case "00024": errMsg = getString(R.string.JSFRAME_00024); break;
            case "00025": errMsg = getString(R.string.JSFRAME_00025); break;
            case "20201": errMsg = getString(R.string.JSFRAME_20201); break;
            case "30000": errMsg = getString(R.string.JSFRAME_30000); break;
            case "30001": errMsg = getString(R.string.JSFRAME_30001); break;
            case "30002": errMsg = getString(R.string.JSFRAME_30002); break;
            case "30003": errMsg = getString(R.string.JSFRAME_30003); break;
            case "30004": errMsg = getString(R.string.JSFRAME_30004); break;
            case "30005": errMsg = getString(R.string.JSFRAME_30005); break;
            case "30006": errMsg = getString(R.string.JSFRAME_30006); break;
            case "30007": errMsg = getString(R.string.JSFRAME_30007); break;
            case "30007_loginByPasswordResult": errMsg = getString(R.string.JSFRAME_30007_loginByPasswordResult); break;
            case "30008": errMsg = getString(R.string.JSFRAME_30008); break;
            case "30009": errMsg = getString(R.string.JSFRAME_30009); break;
            case "30013": errMsg = getString(R.string.JSFRAME_30013); break;
            case "10000": errMsg = getString(R.string.JSFRAME_10000); break;
            case "10001": errMsg = getString(R.string.JSFRAME_10001); break;
            case "10005": errMsg = getString(R.string.JSFRAME_10005); break;
            case "77777": errMsg = getString(R.string.JSFRAME_77777); break;
            case "99999": errMsg = getString(R.string.JSFRAME_99999); break;
            default: errMsg = getString(R.string.JSFRAME_10000); break;
        }

        if (Boolean.parseBoolean("false")) {
            errMsg += "\n\n(Debug Info:\n\nFailed Reason: Return Code 00001;\n\nReceived JSFrame URL: " + receivedJSFrameURL + ")";
            android.util.Log.d(TAG, "JSFrame Failure:\n\nFailed Reason: Return Code 00001;\n\nReceived JSFrame URL: " + receivedJSFrameURL);
        }

        // getContext must be non-null, so the fragment has to be attached. The asynchronous
        // callers below post this method through the activity only after checking that getActivity
        // is not null.
        LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(getContext());
        Intent intent = new Intent("PruWebViewBrowserBroadcastEvent");
        intent.putExtra("broadcastAction", "errorMessage");
        intent.putExtra("errorMessage", errMsg);
        LBM.sendBroadcast(intent);
    }


    /**
     * Uses the same code-to-message mapping as jsFrameErrorMessage but broadcasts with action
     * loginFailEvent, so listeners receive login failures under a separate action from general
     * errors.
     */
    private void loginErrorMessage(String errCode, String receivedJSFrameURL) {
        String errMsg;
        switch (errCode) {
            case "00001": errMsg = getString(R.string.JSFRAME_00001); break;
            case "00006": errMsg = getString(R.string.JSFRAME_00006); break;
            case "00009": errMsg = getString(R.string.JSFRAME_00009); break;
            case "00010": errMsg = getString(R.string.JSFRAME_00010); break;
            case "00011": errMsg = getString(R.string.JSFRAME_00011); break;
            case "00012": errMsg = getString(R.string.JSFRAME_00012); break;
            case "00013": errMsg = getString(R.string.JSFRAME_00013); break;
            case "00014": errMsg = getString(R.string.JSFRAME_00014); break;
            case "00015": errMsg = getString(R.string.JSFRAME_00015); break;
            case "00015_RS_REDIRECT": errMsg = getString(R.string.JSFRAME_00015_RS_REDIRECT); break;
            case "00016": errMsg = getString(R.string.JSFRAME_00016); break;
            case "00018": errMsg = getString(R.string.JSFRAME_00018); break;
            case "00019": errMsg = getString(R.string.JSFRAME_00019); break;
            case "00020": errMsg = getString(R.string.JSFRAME_00020); break;
            case "00021": errMsg = getString(R.string.JSFRAME_00021); break;
            case "00022": errMsg = getString(R.string.JSFRAME_00022); break;
            case "00023": errMsg = getString(R.string.JSFRAME_00023); break;
            case "00024": errMsg = getString(R.string.JSFRAME_00024); break;
            case "00025": errMsg = getString(R.string.JSFRAME_00025); break;
            case "20201": errMsg = getString(R.string.JSFRAME_20201); break;
            case "30000": errMsg = getString(R.string.JSFRAME_30000); break;
            case "30001": errMsg = getString(R.string.JSFRAME_30001); break;
            case "30002": errMsg = getString(R.string.JSFRAME_30002); break;
            case "30003": errMsg = getString(R.string.JSFRAME_30003); break;
            case "30004": errMsg = getString(R.string.JSFRAME_30004); break;
            case "30005": errMsg = getString(R.string.JSFRAME_30005); break;
            case "30006": errMsg = getString(R.string.JSFRAME_30006); break;
            case "30007": errMsg = getString(R.string.JSFRAME_30007); break;
            case "30007_loginByPasswordResult": errMsg = getString(R.string.JSFRAME_30007_loginByPasswordResult); break;
            case "30008": errMsg = getString(R.string.JSFRAME_30008); break;
            case "30009": errMsg = getString(R.string.JSFRAME_30009); break;
            case "30013": errMsg = getString(R.string.JSFRAME_30013); break;
            case "10000": errMsg = getString(R.string.JSFRAME_10000); break;
            case "10001": errMsg = getString(R.string.JSFRAME_10001); break;
            case "10005": errMsg = getString(R.string.JSFRAME_10005); break;
            case "77777": errMsg = getString(R.string.JSFRAME_77777); break;
            case "99999": errMsg = getString(R.string.JSFRAME_99999); break;
            default: errMsg = getString(R.string.JSFRAME_10000); break;
        }

        if (Boolean.parseBoolean("false")) {
            errMsg += "\n\n(Debug Info:\n\nFailed Reason: Return Code 00001;\n\nReceived JSFrame URL: " + receivedJSFrameURL + ")";
            android.util.Log.d(TAG, "JSFrame Failure:\n\nFailed Reason: Return Code 00001;\n\nReceived JSFrame URL: " + receivedJSFrameURL);
        }

        LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(getContext());
        Intent intent = new Intent("PruWebViewBrowserBroadcastEvent");
        intent.putExtra("broadcastAction", "loginFailEvent");
        intent.putExtra("errorMessage", errMsg);
        LBM.sendBroadcast(intent);
    }

    /**
     * Integrate JSFrame for webview use
     */
    protected boolean myPrudentialJSFrameIntegration(String url) {
        if (isLoginMyPrudential && url.startsWith("js-frame://")) {

            String newURL = url.substring(11, url.length());

            // enableTouchIDResult carries loginID, returnCode, returnDesc and regStatus,
            // optionally followed by token, rsToken, a JSON eligibility block and clientCode. The
            // regex requires at least four colon-separated fields after the name. A URL that fails
            // it is dropped silently and still returns true.
            if (newURL.startsWith("enableTouchIDResult")) {

                if (!newURL.matches("enableTouchIDResult:.+:.+:.*:.*")) { // if url is incorrect, then NO callback
                    if (Boolean.parseBoolean("false")) {
                        String msg = "Debug Info:\n\nFailed Reason: Incorrect Params for enableTouchIDResult;\n\nReceived JSFrame URL: " + url;
                        android.util.Log.d(TAG, "JSFrame Failure:\n\nIncorrect Params for enableTouchIDResult;\n\nReceived JSFrame URL: " + url);
                        Util.showMsgDialog(getActivity(), msg);
                    }
                    return true;
                }

                // The JSON block is replaced by the word JSON before splitting, so colons inside
                // it cannot shift the fields; the block itself is taken from the unmodified text.
                // Example: enableTouchIDResult:u1:00000:ok:Y:t1:r1:{"k":1}:C1 gives the eight
                // fields u1, 00000, ok, Y, t1, r1, JSON, C1, and an eligibility string of {"k":1}.
                String newURL1 = newURL.replace("enableTouchIDResult:", "").replaceAll("\\{[^\\{\\}]*\\}","JSON" );
                String jsonString = "";

                // The pattern matches a brace pair with no braces inside it. With nested JSON only
                // the innermost objects are matched and replaced, and the outer braces keep their
                // colons in the text that gets split.
                Pattern p = Pattern.compile("\\{[^\\{\\}]*\\}");
                Matcher m = p.matcher(newURL);
                if (m.find()) {
                    jsonString = m.group();
                }

                // A limit of -1 keeps trailing empty fields, so a:b: splits into three fields and
                // the count checks below see the empty last one.
                String[] params = newURL1.split(":", -1);
                int paramCount = params.length;

                // Mapping Return Value
                List<String> paramMapping               = Arrays.asList("loginID", "returnCode", "returnDesc", "regStatus", "token", "rsToken", "eligibilityInfo", "clientCode");
                List<String> failedParamMapping         = Arrays.asList("loginID", "returnCode", "returnDesc", "regStatus");

                String loginID  = params[paramMapping.indexOf("loginID")];
                String returnCode  = params[paramMapping.indexOf("returnCode")];
                String returnDesc  = params[paramMapping.indexOf("returnDesc")];
                String regStatus = params[paramMapping.indexOf("regStatus")];

                // Only 00000 and 00001 count as success. Any other code disables fingerprint login
                // through the API with type B, clears the stored rsToken, eligibilityInfo and
                // clientCode, and shows the mapped error.
                if (!returnCode.equals("00000") && !returnCode.equals("00001")) {
                    FingerprintUtil.callDisableFingerprintAPI("B");
                    DatabaseHelper dbHelper2 = DatabaseHelper.getHelper();
                    dbHelper2.setXmlToDatabase("rsToken", "");
                    dbHelper2.setXmlToDatabase("eligibilityInfo", "");
                    dbHelper2.setXmlToDatabase("clientCode", "");
                    jsFrameErrorMessage(returnCode, url);
                    return true;
                }

                //Touch ID Enabled Mode
                String fingerToken = "";
                String rsToken = "";
                String eligibilityInfo = "";
                String clientCode = "";

                // Optional fields are read only when present: more than four fields gives the
                // token, more than five rsToken, more than six the JSON string, and more than
                // seven clientCode. Example: u1:00000:ok:Y:t1 has five fields, so only the token
                // is set.
                if (paramCount > failedParamMapping.size()) {
                    fingerToken = params[paramMapping.indexOf("token")];
                }
                if (paramCount > (failedParamMapping.size()+1)) {
                    rsToken = params[paramMapping.indexOf("rsToken")];
                }

                if (paramCount > (failedParamMapping.size()+2)) {
                    eligibilityInfo = jsonString;
                }
                if (paramCount > (failedParamMapping.size()+3)) {
                    clientCode = params[paramMapping.indexOf("clientCode")];
                }

                // Without a token the result is reported with the 99999 message. With one,
                // fingerprint login is switched on, and the token, ID and other values are all
                // stored before updateFingerprintCache runs and loginSuccessEvent is sent.
                if (!fingerToken.isEmpty()) {
                    DatabaseHelper dbHelper = DatabaseHelper.getHelper();

                    dbHelper.setXmlToDatabase("fingerprintEnabled", "true");
                    dbHelper.setXmlToDatabase("fingerprint-token", fingerToken);
                    dbHelper.setXmlToDatabase("id", loginID);
                    dbHelper.setXmlToDatabase("rsToken", rsToken);
                    dbHelper.setXmlToDatabase("eligibilityInfo", eligibilityInfo);
                    dbHelper.setXmlToDatabase("clientCode", clientCode);
                    FingerprintUtil.updateFingerprintCache();

                    if (Boolean.parseBoolean("false")) {
                        String msg = "Success.\n\n(Debug Info:\n\nReceived JSFrame URL: " + url + ")";
                        android.util.Log.d(TAG, "JSFrame Success:\n\nReceived JSFrame URL: " + url);
                        Util.showMsgDialog(getActivity(), msg);
                    }

                    LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(getContext());
                    Intent intent = new Intent("PruWebViewBrowserBroadcastEvent");
                    intent.putExtra("broadcastAction", "loginSuccessEvent");
                    intent.putExtra("loginId", loginID);
                    intent.putExtra("returnCode", returnCode);
                    LBM.sendBroadcast(intent);

                } else {
                    jsFrameErrorMessage("99999", url);
                }

                return true;

            } else if (newURL.startsWith("loginByPasswordResult")) {

                 // loginByPasswordResult also needs at least four colon-separated fields after the
                 // name. Its success layout has rsToken in the fourth field, where the failure
                 // layout has regStatus.
                 if(!newURL.matches("loginByPasswordResult:.*:.+:.*:.*")) { // if url is incorrect, then NO callback
                     if (Boolean.parseBoolean("false")) {
                         String msg = "Debug Info:\n\nFailed Reason: Incorrect Params for loginByPasswordResult;\n\nReceived JSFrame URL: " + url;
                         android.util.Log.d(TAG, "JSFrame Failure:\n\nIncorrect Params for loginByPasswordResult;\n\nReceived JSFrame URL: " + url);
                         Util.showMsgDialog(getActivity(), msg, new Util.onDialogClickEvent() {
                             @Override
                             public void onPositive() {

                                 ((MainActivity) getActivity()).startMyPrudentialLogin("login_action", false);
                             }
                         });
                     }
                     return true;
                 }

                String jsonString = "";
                // As with enableTouchIDResult, the JSON block is masked before splitting and kept
                // separately from the unmodified text.
                String newURL1    = newURL.replace("loginByPasswordResult:", "").replaceAll("\\{[^\\{\\}]*\\}","JSON" );

                Pattern p = Pattern.compile("\\{[^\\{\\}]*\\}");
                Matcher m = p.matcher(newURL);
                if (m.find()) {
                    jsonString = m.group();
                }
                String[] params = newURL1.split(":", -1);
                int paramCount = params.length;

                // Mapping Return Value
                List<String> paramMapping               = Arrays .asList("loginID", "returnCode", "returnDesc", "rsToken", "eligibilityInfo", "clientCode" );
                List<String> failedParamMapping         = Arrays .asList("loginID", "returnCode", "returnDesc", "regStatus");

                String loginID  = params[paramMapping.indexOf("loginID")];
                final String returnCode  = params[paramMapping.indexOf("returnCode")];
                String returnDesc  = params[paramMapping.indexOf("returnDesc")];

                // Failure handling depends on the code and on whether loginID equals the stored
                // fingerprint-id. For that account, 30007 and 99999 first disable fingerprint
                // login through the API; for other accounts or other codes only the stored tokens
                // are cleared. 30007 uses its password-specific message with the errorMessage
                // action, and all other codes go out through loginFailEvent.
                if (!returnCode.equals("00000") && !returnCode.equals("00001")) {

                    String regStatus = params[failedParamMapping.indexOf("regStatus")];

                    String relTouchID = DatabaseHelper.getHelper().getXmlFromDatabase("fingerprint-id");

                     if (returnCode.equals("30007") && loginID.equals(DatabaseHelper.getHelper().getXmlFromDatabase("fingerprint-id"))) {
                         // The API answers asynchronously. Both outcomes clean up the local
                         // fingerprint settings and, if the fragment still has an activity, show
                         // the message on the UI thread, since getString and getContext need an
                         // attached fragment.
                         FingerprintUtil.callDisableFingerprintAPI(new BaseAPIService.onURLDone() {
                             @Override
                             public void onURLSuccess(String identifier, String result) {
                                 android.util.Log.d(TAG, "disableFingerprint - onURLSuccess");
                                 FingerprintUtil.cleanUpFingerprintLoginConfig();

                                 final Activity activity = getActivity();
                                 if (activity != null) {
                                     activity.runOnUiThread(new Runnable() {
                                         public void run() {
                                             jsFrameErrorMessage("30007_loginByPasswordResult", url);
                                         }
                                     });
                                 }
                             }

                             @Override
                             public void onURLError(String identifier, Call call, Exception exception) {
                                 android.util.Log.d(TAG, "disableFingerprint - onURLError");
                                 android.util.Log.d(TAG, exception.toString());
                                 FingerprintUtil.cleanUpFingerprintLoginConfig();

                                 final Activity activity = getActivity();
                                 if (activity != null) {
                                     activity.runOnUiThread(new Runnable() {
                                         public void run() {
                                             jsFrameErrorMessage("30007_loginByPasswordResult", url);
                                         }
                                     });
                                 }

                             }
                         }, "B");
                     } else if(returnCode.equals("30007")){
                         // 30007 for an account other than the fingerprint one makes no API call
                         // and only clears the stored tokens.
                         DatabaseHelper dbHelper2 = DatabaseHelper.getHelper();
                         dbHelper2.setXmlToDatabase("rsToken", "");
                         dbHelper2.setXmlToDatabase("eligibilityInfo", "");
                         dbHelper2.setXmlToDatabase("clientCode", "");
                         jsFrameErrorMessage("30007_loginByPasswordResult", url);
                     }
                     else if (returnCode.equals("99999") && loginID.equals(DatabaseHelper.getHelper().getXmlFromDatabase("fingerprint-id"))) { // disable touch id

                         // 99999 for the fingerprint account is reported through loginFailEvent
                         // once the disable call returns, whether it succeeds or fails.
                         FingerprintUtil.callDisableFingerprintAPI(new BaseAPIService.onURLDone() {
                             @Override
                             public void onURLSuccess(String identifier, String result) {
                                 android.util.Log.d(TAG, "disableFingerprint - onURLSuccess");
                                 FingerprintUtil.cleanUpFingerprintLoginConfig();

                                 final Activity activity = getActivity();
                                 if (activity != null) {
                                     activity.runOnUiThread(new Runnable() {
                                         public void run() {
                                             loginErrorMessage(returnCode, url);
                                         }
                                     });
                                 }
                             }

                             @Override
                             public void onURLError(String identifier, Call call, Exception exception) {
                                 android.util.Log.d(TAG, "disableFingerprint - onURLError");
                                 android.util.Log.d(TAG, exception.toString());
                                 FingerprintUtil.cleanUpFingerprintLoginConfig();

                                 final Activity activity = getActivity();
                                 if (activity != null) {
                                     activity.runOnUiThread(new Runnable() {
                                         public void run() {
                                             loginErrorMessage(returnCode, url);
                                         }
                                     });
                                 }
                             }
                         }, "B");

                     } else {
                         // Every other failure code clears the stored tokens and is reported
                         // through loginFailEvent.
                         DatabaseHelper dbHelper2 = DatabaseHelper.getHelper();
                         dbHelper2.setXmlToDatabase("rsToken", "");
                         dbHelper2.setXmlToDatabase("eligibilityInfo", "");
                         dbHelper2.setXmlToDatabase("clientCode", "");
                         loginErrorMessage(returnCode,url);
                     }

                    return true;
                }

                String rsToken = "";
                String eligibilityInfo = "";
                String clientCode = "";

                // Success fields are counted against failedParamMapping's size of four: more than
                // three fields gives rsToken, more than four the JSON string, and more than five
                // clientCode. Example: u1:00000:ok:r1:JSON:C1 has six fields and sets all three.
                if (paramCount > (failedParamMapping.size()-1)) {
                    rsToken = params[paramMapping.indexOf("rsToken")];
                }

                if (paramCount > failedParamMapping.size()) {
                    eligibilityInfo = jsonString;
                }

                if (paramCount > (failedParamMapping.size()+1)) {
                    clientCode = params[paramMapping.indexOf("clientCode")];
                }

                DatabaseHelper dbHelper = DatabaseHelper.getHelper();

                Map<String, String> headers = new HashMap<>();
                headers.put("PruApp", PRU_APP_VALUE);

                // The login ID and tokens are stored before loginSuccessEvent is broadcast, so
                // listeners reading the database see the new values.
                dbHelper.setXmlToDatabase("id", loginID);
                dbHelper.setXmlToDatabase("rsToken", rsToken);
                dbHelper.setXmlToDatabase("eligibilityInfo", eligibilityInfo);
                dbHelper.setXmlToDatabase("clientCode", clientCode);

                if (Boolean.parseBoolean("false")) {
                    String msg = "Success.\n\n(Debug Info:\n\nReceived JSFrame URL: " + url + ")";
                    android.util.Log.d(TAG, "JSFrame Success:\n\nReceived JSFrame URL: " + url);
                    Util.showMsgDialog(getActivity(), msg);
                }

                LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(getContext());
                Intent intent = new Intent("PruWebViewBrowserBroadcastEvent");
                intent.putExtra("broadcastAction", "loginSuccessEvent");
                intent.putExtra("loginId", loginID);
                intent.putExtra("returnCode", returnCode);
                LBM.sendBroadcast(intent);

                return true;

            } else if (newURL.startsWith("loginByTouchIDResult")) {
                // loginByTouchIDResult accepts the usual layout of at least four fields, or the
                // special form with an empty loginID and code 30004. Any other shape is dropped
                // silently and still returns true.
                if(!newURL.matches("loginByTouchIDResult:.+:.+:.*:.*") && !newURL.matches("loginByTouchIDResult::30004:.*:.*")) { // if url is incorrect, then NO callback
                    if (Boolean.parseBoolean("false")) {
                        String msg = "Debug Info:\n\nFailed Reason: Incorrect Params for loginByTouchIDResult;\n\nReceived JSFrame URL: " + url;
                        android.util.Log.d(TAG, "JSFrame Failure:\n\nIncorrect Params for loginByTouchIDResult;\n\nReceived JSFrame URL: " + url);
                        Util.showMsgDialog(getActivity(), msg, new Util.onDialogClickEvent() {
                            @Override
                            public void onPositive() {

                                ((MainActivity) getActivity()).startMyPrudentialLogin("login_action", false);
                            }
                        });
                    }
                    return true;
                }

                String newURL1    = newURL.replace("loginByTouchIDResult:", "").replaceAll("\\{[^\\{\\}]*\\}","JSON" );
                String jsonString = "";

                Pattern p = Pattern.compile("\\{[^\\{\\}]*\\}");
                Matcher m = p.matcher(newURL);
                if (m.find()) {
                    jsonString = m.group();
                }

                String[] params = newURL1.split(":", -1);
                int paramCount = params.length;

                // Mapping Return Value
                List<String> paramMapping               = Arrays .asList("loginID", "returnCode", "returnDesc", "rsToken", "eligibilityInfo", "clientCode" );
                List<String> failedParamMapping         = Arrays .asList("loginID", "returnCode", "returnDesc", "regStatus");

                String loginID  = params[paramMapping.indexOf("loginID")];
                final String returnCode  = params[paramMapping.indexOf("returnCode")];
                String returnDesc  = params[paramMapping.indexOf("returnDesc")];

                // For the stored fingerprint account, 99999 disables fingerprint login through the
                // API and then reports through loginFailEvent. Every other failure clears the
                // tokens and reports through the errorMessage action.
                if (!returnCode.equals("00000") && !returnCode.equals("00001")) {

                    String regStatus = params[failedParamMapping.indexOf("regStatus")];

                    if (returnCode.equals("99999") && loginID.equals(DatabaseHelper.getHelper().getXmlFromDatabase("fingerprint-id"))) {
                        FingerprintUtil.callDisableFingerprintAPI(new BaseAPIService.onURLDone() {
                            @Override
                            public void onURLSuccess(String identifier, String result) {
                                android.util.Log.d(TAG, "disableFingerprint - onURLSuccess");
                                FingerprintUtil.cleanUpFingerprintLoginConfig();

                                final Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            FingerprintUtil.cleanUpFingerprintLoginConfig();
                                            loginErrorMessage(returnCode,url);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onURLError(String identifier, Call call, Exception exception) {
                                android.util.Log.d(TAG, "disableFingerprint - onURLError");
                                android.util.Log.d(TAG, exception.toString());
                                FingerprintUtil.cleanUpFingerprintLoginConfig();

                                final Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            FingerprintUtil.cleanUpFingerprintLoginConfig();
                                            loginErrorMessage(returnCode,url);
                                        }
                                    });
                                }
                            }
                        }, "B");
                    } else {
                        // After login failed, reset eligibility; a 30004 without login ID keeps the fingerprint config
                        if (!returnCode.equalsIgnoreCase("30004") || !newURL.matches("loginByTouchIDResult::30004:.*:.*")) {
                            // Example: loginByTouchIDResult::30004:x:y passes both tests, so the
                            // clean-up is skipped. loginByTouchIDResult:u1:30004:x:y fails the
                            // second test and is cleaned up, as is any code other than 30004.
                            FingerprintUtil.cleanUpFingerprintLoginConfig();
                        }

                        DatabaseHelper dbHelper2 = DatabaseHelper.getHelper();
                        dbHelper2.setXmlToDatabase("rsToken", "");
                        dbHelper2.setXmlToDatabase("eligibilityInfo", "");
                        dbHelper2.setXmlToDatabase("clientCode", "");
                        jsFrameErrorMessage(returnCode,url);
                    }

                    return true;
                }

                String rsToken="";
                String eligibilityInfo="";
                String clientCode="";

                // Optional success fields use the same counts as in loginByPasswordResult.
                if (paramCount > (failedParamMapping.size()-1)) {
                    rsToken = params[paramMapping.indexOf("rsToken")];
                }
                if (paramCount > failedParamMapping.size()) {
                    eligibilityInfo = jsonString;
                }

                if (paramCount > (failedParamMapping.size()+1)) {
                    clientCode = params[paramMapping.indexOf("clientCode")];
                }

                DatabaseHelper dbHelper = DatabaseHelper.getHelper();

                Map<String, String> headers = new HashMap<>();

                // The ID and tokens are stored before loginSuccessEvent is broadcast, in the same
                // order as the password path.
                dbHelper.setXmlToDatabase("id", loginID);
                dbHelper.setXmlToDatabase("rsToken", rsToken);
                dbHelper.setXmlToDatabase("eligibilityInfo", eligibilityInfo);
                dbHelper.setXmlToDatabase("clientCode", clientCode);
                headers.put("PruApp", PRU_APP_VALUE);

                if (Boolean.parseBoolean("false")) {
                    String msg = "Success.\n\n(Debug Info:\n\nReceived JSFrame URL: " + url + ")";
                    android.util.Log.d(TAG, "JSFrame Success:\n\nReceived JSFrame URL: " + url);
                    Util.showMsgDialog(getActivity(), msg);
                }

                LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(getContext());
                Intent intent = new Intent("PruWebViewBrowserBroadcastEvent");
                intent.putExtra("broadcastAction", "loginSuccessEvent");
                intent.putExtra("loginId", loginID);
                intent.putExtra("returnCode", returnCode);
                LBM.sendBroadcast(intent);

                return true;

            } else if (newURL.startsWith("scanCard")) {
                // scanCard:clientcode:callback
                if (!newURL.matches("scanCard:.+:.+")) {
                    if (Boolean.parseBoolean("false")) {
                        String msg = "Debug Info:\n\nFailed Reason: Incorrect Params for scanCard;\n\nReceived JSFrame URL: " + url;
                        android.util.Log.d(TAG, "JSFrame Failure:\n\nIncorrect Params for scanCard;\n\nReceived JSFrame URL: " + url);
                        Util.showMsgDialog(getActivity(), msg);
                    }
                    return true;

                }

                // clientCode lies between the first and second colon, and the callback is
                // everything after the second, so the callback may itself contain colons. Example:
                // scanCard:C1:cb:x gives C1 and cb:x.
                String clientCode       = newURL.substring(newURL.indexOf(":")+1, newURL.indexOf(":", newURL.indexOf(":")+1));
                String callbackURL      = newURL.substring(newURL.indexOf(":", newURL.indexOf(":")+1)+1, newURL.length());

                FragmentActivity fa = getActivity();
                // Without camera permission the values are parked on MainActivity, and the request
                // uses MainActivity's code, so this fragment's onRequestPermissionsResult can
                // start the camera after a grant.
                if (ContextCompat.checkSelfPermission(getContext(),Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ((MainActivity) fa).OCRclientCode = clientCode;
                    ((MainActivity) fa).OCRcallbackURL = callbackURL;
                    requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            MainActivity.CAMERA_PERMISSION_REQ_CODE);

                } else {
                    ((MainActivity) fa).useOCRCamera(clientCode, callbackURL);
                }

                // Calls jQuery BlockUI's unblockUI on the page in either case, so the page is not
                // left blocked while the camera or the permission dialog is showing.
                webview.loadUrl("javascript:(function() { $.unblockUI();})()");
                return true;
            } else if (newURL.startsWith("RsLoginByTokenResult")) {
                // The return code sits between the first and second colon. Example:
                // RsLoginByTokenResult:00015:x gets the dedicated redirect message. 00000 and
                // 00001 report nothing, and every other code goes out through loginFailEvent.
                String returnCode = newURL.substring(newURL.indexOf(":")+1, newURL.indexOf(":", newURL.indexOf(":")+1));

                if (returnCode.equals("00015")) {
                    loginErrorMessage("00015_RS_REDIRECT", url);
                } else if (!returnCode.equals("00000") && !returnCode.equals("00001")) {
                    loginErrorMessage(returnCode, url);
                }
                return true;
            } else if (newURL.startsWith("closeInboxPopup")) {
                // closeInboxPopup only relays a closeInboxPopupEvent broadcast.
                LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(getContext());
                Intent intent = new Intent("PruWebViewBrowserBroadcastEvent");
                intent.putExtra("broadcastAction", "closeInboxPopupEvent");
                LBM.sendBroadcast(intent);
                return true;
            } else if (newURL.startsWith("myPruLogout")) {
                // Everything after the first colon is the login ID. With no colon, indexOf gives
                // -1, so the whole command text is taken.
                String returnLoginId = newURL.substring(newURL.indexOf(":")+1);
                LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(getContext());
                Intent intent = new Intent("PruWebViewBrowserBroadcastEvent");
                intent.putExtra("broadcastAction", "myPruLogoutEvent");
                intent.putExtra("returnLoginId", returnLoginId);
                LBM.sendBroadcast(intent);
                return true;
            } else if (newURL.startsWith("myPruRelogin")) {
                // Same parsing as myPruLogout, broadcast as myPruReLoginEvent.
                String returnLoginId = newURL.substring(newURL.indexOf(":")+1);
                LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(getContext());
                Intent intent = new Intent("PruWebViewBrowserBroadcastEvent");
                intent.putExtra("broadcastAction", "myPruReLoginEvent");
                intent.putExtra("returnLoginId", returnLoginId);
                LBM.sendBroadcast(intent);
                return true;
            } else {
                if (Boolean.parseBoolean("false")) {
                    String msg = "Debug Info:\n\nFailed Reason: Invalid JSFrame Command;\n\nReceived JSFrame URL: " + url;
                    android.util.Log.d(TAG, "JSFrame Failure:\n\nFailed Reason: Invalid JSFrame Command;\n\nReceived JSFrame URL: " + url);
                    Util.showMsgDialog(getActivity(), msg, new Util.onDialogClickEvent() {
                        @Override
                        public void onPositive() {

                            ((MainActivity) getActivity()).startMyPrudentialLogin("login_action", false);
                        }
                    });
                }
                // Unknown commands return false. MyWebViewClient still consumes the URL, while the
                // child view in onCreateWindow carries on with its own link handling.
                return false;
            }

        }

        // This part runs whether or not a login flow is active, and accepts the command with or
        // without the js-frame prefix.
        String newURL = url.startsWith("js-frame://") ? url.substring(11, url.length()) : url;
        // The command is handed to the activity's back handling, which decides what gets closed.
        if (newURL.startsWith("cancelPopupWebview")) {
            // this is done for cancel webview popup page
            BrowserFragment.this.getActivity().onBackPressed();

            if (Boolean.parseBoolean("false")) {
                String msg = "Success.\n\n(Debug Info:\n\nReceived JSFrame URL: " + url + ")";
                android.util.Log.d(TAG, "JSFrame Success:\n\nReceived JSFrame URL: " + url);
                Util.showMsgDialog(getActivity(), msg);
            }
            return true;
        }

        // Same pending-destination check as in MyWebViewClient, so URLs that reach this method
        // from a popup also trigger pulseSDKCallLogin.
        if (newURL.contains("/sso/jsp/login.jsp?cwsLogonType=member")) {
            FragmentActivity fa = getActivity();
            DatabaseHelper dbHelper = DatabaseHelper.getHelper();
            if (!dbHelper.getXmlFromDatabase("loginDestination").equals("")) {
                String destinationPageValue = dbHelper.getXmlFromDatabase("loginDestination");
                dbHelper.setXmlToDatabase("loginDestination", "");

                LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(getContext());
                Intent intent = new Intent("PruWebViewBrowserBroadcastEvent");
                intent.putExtra("broadcastAction", "pulseSDKCallLogin");
                LBM.sendBroadcast(intent);

                return true;
            }
        }

        // false tells callers that the URL was not handled here as a command.
        return false;
    }
    /**
     * Broadcasts canGoBack and canGoForward under action checkBackForward after every finished
     * page, so listeners can keep back and forward controls current.
     */
    private void callBackReactBackForward() {
        LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(getContext());
        Intent intent = new Intent ("PruWebViewBrowserBroadcastEvent");
        intent.putExtra("broadcastAction","checkBackForward");
        intent.putExtra("goBack", webview.canGoBack());
        intent.putExtra("goForward", webview.canGoForward());
        LBM.sendBroadcast(intent);
    }


    /**
     * Receives Base64 page content from JavaScript, saves it as a PDF and opens it
     */
    private class PDFJavaScriptInterface {
        /**
         * WebView calls this on its own JavaScript thread, not the UI thread. The markup handed
         * over is treated as Base64 text: tags are stripped, HTML entities are decoded by
         * Html.fromHtml, and the decoded bytes overwrite one cache file, which is then offered to
         * a viewer app.
         */
        @JavascriptInterface
        public void processHTML(String html) {
            // Only the app's own member-site pages may save and open files
            if (!Config.isSitePage(pageUrl)) {
                return;
            }
            html = html.replace("<head>","");
            html = html.replace("</head>","");
            html = html.replace("<body>","");
            html = html.replace("</body>","");
            // Fixed file name in the cache directory, so each capture replaces the previous one.
            File f = new File(BrowserFragment.this.getActivity().getCacheDir().getPath() + File.separator + "myPrudentialPdf.pdf");

            // The authority is the package name plus .provider. It must match a FileProvider
            // declared with a path covering the cache directory, or getUriForFile throws
            // IllegalArgumentException.
            Uri pdfPath = FileProvider.getUriForFile(BrowserFragment.this.getActivity(), BrowserFragment.this.getActivity().getApplicationContext().getPackageName() + ".provider", f);
            FileOutputStream fos = null;

            if( html != null) {
                try {
                    fos = new FileOutputStream(f);
                    // Html.fromHtml drops leftover tags and turns entities back into characters
                    // before decoding. Text that is not valid Base64 throws, which is logged, and
                    // the file is left empty.
                    byte[] data = Base64.decode(Html.fromHtml(html).toString(), Base64.DEFAULT);

                    fos.write(data);
                    fos.flush();
                }  catch (Exception e) {
                    Log.d(TAG, "8 -fail");
                    Log.d(TAG, e.getLocalizedMessage());
                } finally {
                    if( fos != null) {
                        try {
                            fos.close();
                            // The viewer starts only after the stream is closed and only for a
                            // non-empty file; FLAG_GRANT_READ_URI_PERMISSION lets the chosen app
                            // read the content URI.
                            if (f.length() > 0) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setDataAndType(pdfPath,"application/pdf");
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                                Intent chooser = Intent.createChooser(intent, "Open With");
                                BrowserFragment.this.getActivity().startActivity(chooser);
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "IOException : " + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Chrome client used when initWebView does not choose the popup one. It opens new windows as
     * child WebViews and sends file upload requests to MainActivity, whose mUM, mUMA and mCM
     * fields hold the pending callbacks and the photo path.
     */
    private class MyWebChromeClient extends WebChromeClient {
        private final WebView myParentView;
        /**
         * Only logged in onCreateWindow.
         */
        private final String url;

        private MyWebChromeClient(final WebView myParentView, String url) {
            this.myParentView = myParentView;
            this.url = url;

        }

        /**
         * Serves window.open and _blank targets. It creates a child WebView inside the parent,
         * hands it to the engine through WebViewTransport, and sends resultMsg so the engine loads
         * the new window's URL into the child.
         */
        @Override
        public boolean onCreateWindow(WebView webView, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {


            WebView childView = new WebView(BrowserFragment.this.getContext());
            childView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Every page start in the child goes to the command handler, so js-frame
                    // commands opened in a new window are seen even when no override follows.
                    myPrudentialJSFrameIntegration(url);

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // On the child's first intercepted navigation the child is removed from the
                    // parent. js-frame commands stop there, tel and mailto go to the dialer or
                    // mail app, and any other URL is loaded in the parent WebView, without the
                    // PruApp header.
                    webView.removeView(view);
                    if (myPrudentialJSFrameIntegration(url)) {
                        return true;
                    }

                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }

                    myParentView.loadUrl(url);
                    return true;
                }
            });

            // Add the new WebView to the view hierarchy.
            webView.addView(childView);

            // Setup the communication bridge between the new WebView
            // and the URL we want to load in the new popup.
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            transport.setWebView(childView);
            // sendToTarget completes the hand-off, and returning true tells WebView that a window
            // was created.
            resultMsg.sendToTarget();

            Log.i(TAG, "url" + url);
            return true;
        }

        /**
         * Creates an empty jpg in the public Pictures directory. createTempFile appends random
         * digits to the timestamped prefix, so two files from the same second still get different
         * names. Throws IOException if the file cannot be created there.
         */
        private File createImageFile() throws IOException {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "img_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            File imageFile = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            return imageFile;
        }

        /**
         * These openFileChooser overloads are not overrides; older WebView versions called them by
         * name. Each one stores the callback in MainActivity.mUM and opens a picker for any file
         * type with request code MainActivity.FCR, so the result arrives at the activity.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            ((MainActivity) BrowserFragment.this.getActivity()).mUM = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            BrowserFragment.this.getActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"), MainActivity.FCR);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            ((MainActivity) BrowserFragment.this.getActivity()).mUM = uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            BrowserFragment.this.getActivity().startActivityForResult(Intent.createChooser(i, "File Browser"), MainActivity.FCR);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            ((MainActivity) BrowserFragment.this.getActivity()).mUM = uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            BrowserFragment.this.getActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"), MainActivity.FCR);
        }

        /**
         * Android 5.0 and later file chooser. Any callback still pending is answered with null
         * first, because WebView opens no new chooser while one is unanswered; the new callback is
         * then kept in MainActivity.mUMA. Returning true commits to answering it later.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            if (((MainActivity) BrowserFragment.this.getActivity()).mUMA != null) {
                ((MainActivity) BrowserFragment.this.getActivity()).mUMA.onReceiveValue(null);
            }

            ((MainActivity) BrowserFragment.this.getActivity()).mUMA = filePathCallback;

            // Set up the take picture intent
            Intent takePictureIntent = null;

            // Request permission to start capture if we don't have it already
            if (ContextCompat.checkSelfPermission(
                    BrowserFragment.this.getContext(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
                // Without camera permission only the request is raised, through the activity, so
                // the answer goes to the activity rather than to this fragment; this chooser then
                // offers file selection alone.
                ActivityCompat.requestPermissions(BrowserFragment.this.getActivity(), new String[]{Manifest.permission.CAMERA}, 9999);

            } else {   // check Camera permission and intent ready, then show
                // The camera is offered only when an app can handle the capture intent and the
                // target file was created; mCM then holds the file: path of that photo file.
                takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                if (takePictureIntent.resolveActivity(BrowserFragment.this.getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", ((MainActivity) BrowserFragment.this.getActivity()).mCM);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e(TAG, "Image file creation failed : " + ex);
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        ((MainActivity) BrowserFragment.this.getActivity()).mCM = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }
            }

            // Set up the intent to get an existing image
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");

            // Set up the intents for the Intent chooser
            Intent[] intentArray;
            // The camera intent, when there is one, appears as an extra choice beside the file
            // picker.
            if(takePictureIntent != null) {
                intentArray = new Intent[1];
                intentArray[0] = takePictureIntent;
            } else {
                intentArray = new Intent[0];
            }

            // Set up the actual Intent to pop the chooser for the user
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // The activity starts the chooser, so the result comes back to the activity under
            // MainActivity.FCR.
            BrowserFragment.this.getActivity().startActivityForResult(chooserIntent, MainActivity.FCR);

            return true;
        }
    }

    /**
     * Returns the static WebView, which belongs to whichever instance created its view last, or
     * null if none has yet.
     */
    public static PRUWebView getPRUWebView(){
        return webview;
    }
    /**
     * Returns the popup chrome client made by the latest initWebView, or null before any has run.
     */
    public static PRUPopupWebChromeClient getPRUPopupWebChromeClient(){ return  popupWebChromeClient;  }
 }
