/*
 * Shows pages that the main WebView asks to open in a new window inside a sliding in-app layout,
 * and sends PDF, dial, live-chat and host-handled links elsewhere. onCreateWindow either handles
 * the hit-tested link itself or builds a popup WebView with its own client and registers two
 * activity-level broadcast receivers. Pages whose URL contains viewpdf are hidden, then read back
 * through a JavaScript bridge, base64-decoded into a cached PDF and opened in an external viewer;
 * statement and policy links instead go through a native OkHttp POST whose base64 body is decoded
 * into the same cache file. closePopup and closeChild unregister the receivers, slide the layout
 * away and tell the host by local broadcast to restore its bars. File-chooser callbacks are parked
 * on MainActivity fields, because the picked result returns to the activity.
 */
package com.galnotia.prumobile.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galnotia.prumobile.Config;
import com.galnotia.prumobile.MainActivity;
import com.galnotia.prumobile.R;
import com.galnotia.prumobile.service.APIService.BaseAPIService;
import com.galnotia.prumobile.service.BaseHttpService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One instance serves the page that asks for a window; the popup WebView it builds gets a fresh
 * instance of its own, so its state starts empty and nested window requests are judged the same
 * way.
 */
public class PRUPopupWebChromeClient extends WebChromeClient {
    private static final String TAG = "ContentValues";

    /**
     * The activity receives receiver registrations, permission requests and started viewers; the
     * casts below require it to be a MainActivity.
     */
    private final Activity myActivity;
    /**
     * Container that is made visible and animated in and out; closeChild only animates it while it
     * is VISIBLE.
     */
    private final RelativeLayout childLayout;
    /**
     * Holds the popup WebView; it is emptied before each new popup, so it never shows more than
     * one.
     */
    private final RelativeLayout browserLayout;
    private Fragment fragment;
    private onJSFrameHandler jsFrameHandler;
    /**
     * The popup WebView, or the opener itself in the image-link case; it stays null until
     * onCreateWindow assigns it, and the receivers, MyHandler and closePopup all act on whatever
     * it holds.
     */
    private WebView newView;
    /**
     * Assigned only in the popup branch of onCreateWindow, then shown and hidden by the popup's
     * page callbacks and the PDF request callbacks.
     */
    private ProgressBar progressbar;
    // The page shown in the popup, for the bridge, which runs on another thread
    private volatile String pageUrl;

    /**
     * Only stores references; the fragment supplies the context for local broadcasts and some
     * permission requests, and jsFrameHandler is asked first whether the host takes a URL over.
     */
    public PRUPopupWebChromeClient(Fragment fragment, Activity myActivity, RelativeLayout childLayout, RelativeLayout browserLayout, onJSFrameHandler jsFrameHandler) {
        this.myActivity = myActivity;
        this.childLayout = childLayout;
        this.browserLayout = browserLayout;
        this.fragment = fragment;
        this.jsFrameHandler = jsFrameHandler;
    }

    /**
     * Branches are tried in order: host-claimed URL, image link, PDF, live chat, then a real
     * popup; only the last returns true after sending resultMsg, and returning false tells WebView
     * that no window was made.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        Log.i("myWeb", "view.getUrl() : " + view.getUrl());
        // The hit test describes the element last touched; its extra is the link URL, or the image
        // source for an image link, and is null when the window was opened by script without a
        // touch.
        WebView.HitTestResult result = view.getHitTestResult();
        String data = result.getExtra();
        if (data != null) {
            // When the host claims the URL, any open popup is closed and no window is created.
            if (jsFrameHandler.onJSFrameDetected(data)) {
                closePopup();
                return false;
            }
        }
        // For an image inside a link the extra is the image source, so the link target is fetched
        // asynchronously: requestFocusNodeHref fills a message bundle with url that MyHandler then
        // opens in the opener view stored in newView.
        if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            newView = view;
            Message href = new Message();
            href.setTarget(new MyHandler());
            view.requestFocusNodeHref(href);
            return false;
        }
        // Matches .pdf anywhere in the string, ignoring case, so a link such as report.PDF?id=3
        // counts; without storage permission it only requests it under code 1005 and the user has
        // to tap again.
        if (data != null && data.toLowerCase().contains(".pdf")) {
            int permissionCheck = ContextCompat.checkSelfPermission(myActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    myActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1005);
                }
            } else {
                Util.startDownloadPdfByWebView(myActivity, data, "", "", view);
            }
            return false;
        } else if (Util.isLiveChatPage) {
            if (data == null) {
                return false;
            }
            Util.startGenericDialog(myActivity, R.string.OPEN_BROWSER_CONFIRM_ALERT_VIEW, R.string.OK_BUTTON_ALERT_VIEW, R.string.CANCEL_BUTTON_ALERT_VIEW, new Util.onTwoBtnDialogClickEvent() {
                @Override
                public void onPositive() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                    myActivity.startActivity(intent);
                }

                @Override
                public void onNegative() {
                }

            });
            return false;
        } else {
            // Each popup registers both receivers on the activity; closeChild unregisters them and
            // ignores the exception thrown when a receiver is not registered.
            IntentFilter refreshFilter = new IntentFilter("SEND_CLOSE_EVENT_TO_WEBVIEW");
            myActivity.registerReceiver(_refreshReceiver, refreshFilter);

            IntentFilter pdfFilter = new IntentFilter("SEND_LOAD_PDF_TO_WEBVIEW");
            myActivity.registerReceiver(_PDFReceiver, pdfFilter);

            browserLayout.removeAllViews();

            progressbar = childLayout.findViewById(R.id.browser_progress_popup);
            childLayout.setVisibility(View.VISIBLE);
            newView = new WebView(myActivity);
            WebSettings settings = newView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            // With multiple windows off, links in the popup that target a new window load in the
            // popup itself and do not reach onCreateWindow.
            settings.setSupportMultipleWindows(false);

            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);


            // The new client instance handles file choosers, before-unload and window close for
            // the popup, with its own empty newView and progressbar.
            newView.setWebChromeClient(new PRUPopupWebChromeClient(fragment, myActivity, childLayout, browserLayout, jsFrameHandler));
            // The name HTML_OUT must match the script that _PDFReceiver injects, or processHTML is
            // never reached.
            newView.addJavascriptInterface(new PDFJavaScriptInterface(), "HTML_OUT");
            // Pass files go to whatever app handles their URL; any other download is started
            // through Util only once storage permission is held.
            newView.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    Log.d(TAG, "onDownloadStart");
                    Log.d(TAG, "url" + url);
                    Log.d(TAG, "userAgent" + userAgent);
                    Log.d(TAG, "contentDisposition" + contentDisposition);
                    Log.d(TAG, "mimetype" + mimetype);
                    Log.d(TAG, "contentLength" + contentLength);

                    if (mimetype.equalsIgnoreCase("application/vnd.apple.pkpass")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        myActivity.startActivity(intent);
                    } else {
                        int permissionCheck = ContextCompat.checkSelfPermission(myActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // This request goes through the fragment with code 1, so its
                                // result reaches the fragment, unlike the activity-level requests
                                // with code 1005.
                                fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                            }
                        } else {
                            Util.startDownloadPdfByWebView(myActivity, url, contentDisposition, mimetype, newView);
                        }
                    }
                }
            });

            newView.setWebViewClient(new WebViewClient() {
                // Every branch returns true, so WebView never navigates on its own; the last
                // branch reloads the URL itself to attach the extra header.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.i("POPUP", "shouldOverrideUrlLoading : " + url);
                    // Dial links close the popup and open the dialer instead of loading.
                    if (url.startsWith("tel:")) {
                        onCloseWindow(view);
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        fragment.startActivity(intent);
                        return true;
                    } else if (jsFrameHandler.onJSFrameDetected(url)) {
                        onCloseWindow(view);
                        return true;
                    } else if (url.contains("/sesv/myPrudential/eStatement/openDoc/")) {
                        progressbar.setVisibility(View.VISIBLE);

                        // The permission request does not wait for an answer; the POST below goes
                        // ahead either way, and the PDF is written to the app cache directory.
                        int permissionCheck = ContextCompat.checkSelfPermission(myActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                myActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1005);
                            }
                        }

                        BaseAPIService.onURLDone posCback = new BaseAPIService.onURLDone() {
                            @Override
                            public void onURLSuccess(String responseCode, String responseXmlStr) {

                            }

                            @Override
                            public void onURLError(String responseCode, Call call, Exception error) {
                                android.util.Log.d(TAG, "eStatement openPDF - onURLError");
                                android.util.Log.d(TAG, error.toString());
                                Util.showMsgDialog(myActivity, myActivity.getResources().getString(R.string.NETWORK_ERROR_MSG), new Util.onDialogClickEvent() {

                                    @Override
                                    public void onPositive() {
                                        progressbar.setVisibility(View.INVISIBLE);
                                        closePopup();
                                    }
                                });
                            }
                        };
                        onSubmitPOSTRequestAndLoadBase64StrToWebview(posCback, url);
                        return true;
                    } else if (url.toLowerCase().contains("epolicycontract/viewpdfpolicycontract")) {  // ePolicy
                        progressbar.setVisibility(View.VISIBLE);

                        int permissionCheck = ContextCompat.checkSelfPermission(myActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                myActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1005);
                            }
                        }

                        BaseAPIService.onURLDone posCback = new BaseAPIService.onURLDone() {
                            @Override
                            public void onURLSuccess(String responseCode, String responseXmlStr) {
                                myActivity.runOnUiThread(() -> ePolicyOnPDFDownloadComplete());
                            }

                            @Override
                            public void onURLError(String responseCode, Call call, Exception error) {
                                android.util.Log.d(TAG, "eStatement openPDF - onURLError");
                                android.util.Log.d(TAG, error.toString());
                                Util.showMsgDialog(myActivity, myActivity.getResources().getString(R.string.NETWORK_ERROR_MSG), new Util.onDialogClickEvent() {

                                    @Override
                                    public void onPositive() {
                                        progressbar.setVisibility(View.INVISIBLE);
                                        closePopup();
                                    }
                                });
                            }
                        };
                        onSubmitPOSTRequestAndLoadBase64StrToWebview(posCback, url);
                        return true;
                    } else {
                        // Every load made from this branch carries the PruApp header with value
                        // prumobile-aos.
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("PruApp", "prumobile-aos");

                        // The wrapped target follows a double pipe: a URL of the form
                        // prefix||a%2Fb%3Fc%3D1 splits into two parts and parts[1] decodes to
                        // a/b?c=1; with no double pipe parts has one element, the index fails, and
                        // the original URL is loaded.
                        if (url.contains("prumobile-native://loadURLWithPopup/")) {
                            try {
                                String[] parts = url.split("[|]{2}");
                                url = URLDecoder.decode(parts[1], "UTF-8");
                            } catch (Exception e) {
                                // decoding failed, continue with the original URL
                            }

                        }

                        view.loadUrl(url, headers);
                        // Reaching the chat path switches later onCreateWindow calls on every
                        // instance to the confirm-and-open-outside branch until the flag is
                        // cleared.
                        if (url.indexOf("sesv/myPrudential/support/chat/") > -1) {
                            Util.isLiveChatPage = true;
                        }
                        return true;
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The literal parses to false, so here the SSL error is only logged.
                    boolean disableSSLErrorPage = Boolean.parseBoolean("false");

                    if (disableSSLErrorPage) {
                        handler.proceed();
                    } else {
                        Log.w(TAG, "Ssl Error" + error.toString());
                    }
                }

                // Records the URL for the bridge's site check; viewpdf pages are hidden behind the
                // progress bar, because their text is the base64 data that processHTML turns into
                // a file, not something to show.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Log.i(TAG, "POP up onPageStarted url : " + url);
                    pageUrl = url;

                    if (url.toLowerCase().contains("viewpdf")) {
                        progressbar.setVisibility(View.VISIBLE);
                        view.setVisibility(View.INVISIBLE);
                    } else {
                        progressbar.setVisibility(View.INVISIBLE);
                    }
                }

                // When a viewpdf page finishes and storage permission is held, the broadcast
                // triggers _PDFReceiver to pull the page text through the bridge; without
                // permission only the request is made and the view stays hidden.
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.i(TAG, "POPUP onPageFinished URL : " + url);
                    if (url.toLowerCase().contains("viewpdf")) {

                        int permissionCheck = ContextCompat.checkSelfPermission(myActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1005);
                            }
                        } else {
                            Intent intent = new Intent("SEND_LOAD_PDF_TO_WEBVIEW");
                            myActivity.sendBroadcast(intent);
                        }
                    }

                    // Overview mode and wide viewport are set on or off after each page, because
                    // settings persist across navigations in the same WebView.
                    if (url.contains("kernl")) {

                        view.getSettings().setLoadWithOverviewMode(true);
                        view.getSettings().setUseWideViewPort(true);
                    } else {
                        view.getSettings().setLoadWithOverviewMode(false);
                        view.getSettings().setUseWideViewPort(false);
                    }
                }
            });
            newView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            browserLayout.addView(newView);
            // The transport in resultMsg hands the new view to the engine, and sending the message
            // completes the window request, so the opener's target loads in newView; this has to
            // follow setting up the view.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newView);
            resultMsg.sendToTarget();

            // Tells the host to show a close button and hide its utility bar; closeChild sends the
            // matching event that reverses this.
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(fragment.getContext());
            Intent intent = new Intent("PruWebViewBrowserBroadcastEvent");
            intent.putExtra("broadcastAction", "popupWebViewEvent");
            intent.putExtra("isShowClose", true);
            // Login and logout flags go as strings, not booleans, and the closing event sends null
            // strings for them, so a receiver must read them with getStringExtra.
            intent.putExtra("isShowLogin", "false");
            intent.putExtra("isShowLogout", "false");
            intent.putExtra("isUtilBarShow", false);
            broadcaster.sendBroadcast(intent);

            Animation slide_up = AnimationUtils.loadAnimation(myActivity, R.anim.slide_up);
            childLayout.startAnimation(slide_up);

            return true;
        }
    }


    /**
     * Called by WebView when the page closes itself and also directly by this class; the receivers
     * and the layout are torn down before the superclass runs.
     */
    @Override
    public void onCloseWindow(WebView window) {
        closeChild();
        super.onCloseWindow(window);
    }

    /**
     * Any SEND_CLOSE_EVENT_TO_WEBVIEW broadcast to the activity closes the popup and leaves
     * live-chat mode.
     */
    private final BroadcastReceiver _refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Util.isLiveChatPage = false;
            closePopup();
        }
    };

    /**
     * Injects a script that wraps the page's html content in head tags and passes it to
     * HTML_OUT.processHTML, then hides the progress bar and closes the window and the popup.
     */
    private final BroadcastReceiver _PDFReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            newView.loadUrl("javascript:window.HTML_OUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");

            progressbar.setVisibility(View.INVISIBLE);
            onCloseWindow(newView);
            closePopup();

        }
    };

    public class PDFJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            // Only the app's own member-site pages may save and open files
            if (!Config.isSitePage(pageUrl)) {
                return;
            }

            // Strips the injected head wrapper, body tags and the first opening pre tag with any
            // attributes plus every closing pre, so head and body tags around pre ABCD end pre
            // reduce to ABCD; Html.fromHtml then turns remaining markup and entities into plain
            // text before decoding.
            String cleanedHtml = html.replace("<head>", "").replace("</head>", "");
            cleanedHtml = cleanedHtml.replace("<body>", "");
            cleanedHtml = cleanedHtml.replace("</body>", "");
            cleanedHtml = cleanedHtml.replaceFirst("<\\s*(pre)[^>]*>", "");
            cleanedHtml = cleanedHtml.replace("</pre>", "");

            // Both PDF paths write this one cache file, so each PDF replaces the previous one; the
            // content URI needs a FileProvider declared with the package name plus .provider as
            // its authority.
            File PDFFile = new File(myActivity.getCacheDir().getPath() + File.separator + "myPrudentialPdf.pdf");
            Uri uri = FileProvider.getUriForFile(myActivity, myActivity.getApplicationContext().getPackageName() + ".provider", PDFFile);


            FileOutputStream fileOutputStream = null;
            if (cleanedHtml != null) {
                try {
                    fileOutputStream = new FileOutputStream(PDFFile);
                    // If the text is not valid base64, decode throws before writing, the stream
                    // has already truncated the file to zero bytes, and the length check below
                    // then skips opening a viewer.
                    fileOutputStream.write(Base64.decode(Html.fromHtml(cleanedHtml).toString(), Base64.DEFAULT));
                    fileOutputStream.flush();
                } catch (Exception e) {
                    Log.d(TAG, "8 -fail");
                    Log.d(TAG, e.getLocalizedMessage());
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                            Log.d(TAG, "POPUP case");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // A viewer is offered only when bytes were written; the read-grant
                            // flag lets the chosen app open the content URI, and NEW_TASK allows
                            // starting it from this non-UI bridge call.
                            if (PDFFile.length() > 0) {
                                intent.setDataAndType(uri, "application/pdf");
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                                Intent chooser = Intent.createChooser(intent, "Open With");
                                myActivity.startActivity(chooser);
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
     * Returning true marks the before-unload dialog as handled, so WebView shows none.
     */
    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) {
        result.cancel(); // this will prevent the "are you sure you want to refresh" box
        return true;
    }


    /**
     * Posts to the UI thread because it is called from broadcasts, OkHttp callbacks and dialogs;
     * after tearing down it asks the page to close itself, which WebView may report to the popup's
     * own client through onCloseWindow, and any exception from posting is swallowed.
     */
    public void closePopup() {
        try {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeChild();
                    Util.isLiveChatPage = false;
                    newView.loadUrl("javascript:window.close()");
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * only logged, so repeated closes cause no crash; the slide-down runs only while the layout is
     * still visible.
     */
    private void closeChild() {
        try {
            myActivity.unregisterReceiver(_refreshReceiver);
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "IllegalArgumentException : " + e);
        } catch (Exception e) {
            Log.i(TAG, "Exception : " + e);
        }
        try {
            myActivity.unregisterReceiver(_PDFReceiver);
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "IllegalArgumentException : " + e);
        } catch (Exception e) {
            Log.i(TAG, "Exception : " + e);
        }

        if (childLayout.getVisibility() == View.VISIBLE) {
            Animation slide_down = AnimationUtils.loadAnimation(myActivity, R.anim.slide_down);
            childLayout.startAnimation(slide_down);

            slide_down.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    childLayout.setVisibility(View.INVISIBLE);
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(fragment.getContext());
                    Intent intent = new Intent("PruWebViewBrowserBroadcastEvent");
                    intent.putExtra("broadcastAction", "popupWebViewEvent");
                    intent.putExtra("isShowClose", false);
                    intent.putExtra("isShowLogin", (String) null);
                    intent.putExtra("isShowLogout", (String) null);
                    intent.putExtra("isUtilBarShow", true);
                    broadcaster.sendBroadcast(intent);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    // Temp file in the public pictures folder for the camera capture
    private File createImageFile() throws IOException {
        // createTempFile inserts a unique number between prefix and suffix, so two captures in the
        // same second still get different files.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        ((MainActivity) myActivity).mUM = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        myActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), MainActivity.FCR);
    }

    /**
     * Same as above with a raw callback; acceptType is ignored and every file type is offered.
     */
    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        ((MainActivity) myActivity).mUM = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        myActivity.startActivityForResult(Intent.createChooser(i, "File Browser"), MainActivity.FCR);
    }

    /**
     * Also ignores acceptType and capture, always offering every file type without a camera
     * option.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        ((MainActivity) myActivity).mUM = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        myActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), MainActivity.FCR);
    }

    /**
     * A still-pending earlier callback is answered with null first so that request does not stay
     * open; returning true in every case tells WebView this client owns the new callback.
     */
    @Override
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (((MainActivity) myActivity).mUMA != null) {
            ((MainActivity) myActivity).mUMA.onReceiveValue(null);
        }
        ((MainActivity) myActivity).mUMA = filePathCallback;


        boolean moveToGalleryStep = false;
        Intent cameraIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // If either camera or storage permission is denied, both are requested under code 9999
            // and the callback is answered with null at once, so no chooser appears and the user
            // must try again after granting.
            if ((ContextCompat.checkSelfPermission(fragment.getContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(fragment.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
                List<String> permissions = new ArrayList<>();
                permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissions.add(android.Manifest.permission.CAMERA);

                final int requestCode = 9999;
                ActivityCompat.requestPermissions(fragment.getActivity(), permissions.toArray(new String[permissions.size()]), requestCode);
                filePathCallback.onReceiveValue(null);
                ((MainActivity) myActivity).mUMA = null;

                moveToGalleryStep = false;
            } else {
                // A camera option is built only when an app can take the picture; its output goes
                // to a new public image file whose file: path is stored in mCM on the activity.
                cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (cameraIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        cameraIntent.putExtra("PhotoPath", ((MainActivity) fragment.getActivity()).mCM);
                    } catch (IOException ex) {
                        Log.e(TAG, "Image file creation failed : " + ex);
                    }
                    if (photoFile != null) {
                        ((MainActivity) fragment.getActivity()).mCM = "file:" + photoFile.getAbsolutePath();
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        // Without a file to write to, the camera option is dropped and only the
                        // document picker is offered.
                        cameraIntent = null;
                    }
                }

                moveToGalleryStep = true;
            }
        } else {
            moveToGalleryStep = true;
        }

        // The chooser's main choice is a picker for any openable file, and the camera intent, when
        // present, is added as an extra first option.
        if (moveToGalleryStep) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");

            Intent[] intentArray;
            if (cameraIntent != null) {
                intentArray = new Intent[]{cameraIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            myActivity.startActivityForResult(chooserIntent, MainActivity.FCR);
        }

        return true;
    }

    /**
     * Built on the UI thread in onCreateWindow, so it uses that thread's looper; it receives the
     * link that requestFocusNodeHref placed in the bundle under url.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {


            super.handleMessage(msg);

            Bundle data = msg.getData();
            String url = (String) data.get("url");
            // PDF links are downloaded through the opener view when storage permission is held;
            // other links load in newView, which for this path is the opener itself.
            if (url != null && url.toLowerCase().contains(".pdf")) {
                int permissionCheck = ContextCompat.checkSelfPermission(myActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        myActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1005);
                    }
                } else {
                    Util.startDownloadPdfByWebView(myActivity, url, "", "", newView);
                }
            } else {
                newView.loadUrl(url);
            }


        }
    }

    // Posts the query parameters as a form body to the URL without query, with viewPDF=1 added
    private Request constructNativePOSTRequest(String inputURL) {
        // If the URL cannot be parsed, the base stays empty and finalURL becomes just ?viewPDF=1.
        String urlWithoutParam = "";
        try {
            urlWithoutParam = getUrlWithoutParameters(inputURL);
        } catch (Exception e) {
            android.util.Log.d(TAG, e.toString());
        }
        // For example, input .../openDoc/?id=7&t=x posts to .../openDoc/?viewPDF=1 with form
        // fields id=7 and t=x.
        String finalURL = urlWithoutParam + "?viewPDF=1";

        Uri rawUri = Uri.parse(inputURL);
        // Query names come back as a set, so a repeated name is sent once with its first value:
        // a=1&a=2 posts only a=1.
        Set<String> queryNames = rawUri.getQueryParameterNames();

        FormBody.Builder formBuilder = new FormBody.Builder();
        for (String queryName : queryNames) {

            formBuilder.add(queryName, rawUri.getQueryParameter(queryName));

        }

        FormBody formBody = formBuilder.build();

        // The WebView's cookies for the target URL go on the request, so the native POST carries
        // the same session the page has.
        String getCookie = CookieManager.getInstance().getCookie(finalURL);

        Request urlRequest = new Request.Builder()
                .url(finalURL)
                .post(formBody)
                .addHeader("Set-Cookie", getCookie)
                .addHeader("Cookie", getCookie)
                .build();

        android.util.Log.d("OkHttp3", "----> POST " + finalURL);
        android.util.Log.d("OkHttp3", "----> POST Request Header" + urlRequest.headers().names().toString());

        return urlRequest;

    }

    /**
     * The call is enqueued, so both callbacks run on an OkHttp worker thread and callers must move
     * to the UI thread before touching views.
     */
    public void onSubmitPOSTRequestAndLoadBase64StrToWebview(BaseAPIService.onURLDone callbacks, String inputURL) {

        OkHttpClient client = BaseHttpService.getBaseOKHttpClient();

        Request request = constructNativePOSTRequest(inputURL);

        String tmpURL = request.url().toString();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                android.util.Log.e("OkHttp3", "----> POST Failed " + tmpURL);
                callbacks.onURLError("ERROR", call, error);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {

                    // The body can be read only once, so it is kept in a string for the log, the
                    // decoder and the success callback.
                    String responseData = response.body().string();

                    android.util.Log.d("OkHttp3", "----> POST " + tmpURL);
                    android.util.Log.d("okHttp3", "----> Head Response: \n" + response.headers().names());
                    android.util.Log.d("OkHttp3", "----> Response: \n" + responseData);
                    // An error status's page is no PDF, so it is reported as an error
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }

                    // Decoding errors are caught inside decodeBase64StringIntoPDF and do not reach
                    // the catch below, so a body that is not base64 still reports success while
                    // the file ends up empty and no viewer opens.
                    decodeBase64StringIntoPDF(responseData);
                    callbacks.onURLSuccess("SUCCESS", responseData);

                } catch (Exception e) {
                    android.util.Log.d(TAG, e.toString());
                    callbacks.onURLError("ERROR", call, e);
                }
            }
        });
    }


    /**
     * Same write-and-open steps as processHTML, but it takes the base64 text as it is, without
     * stripping markup; a null string writes nothing.
     */
    private void decodeBase64StringIntoPDF(String encoded) {

        File PDFFile = new File(myActivity.getCacheDir().getPath() + File.separator + "myPrudentialPdf.pdf");

        Uri uri = FileProvider.getUriForFile(myActivity, myActivity.getApplicationContext().getPackageName() + ".provider", PDFFile);

        FileOutputStream fileOutputStream = null;

        if (encoded != null) {
            try {
                fileOutputStream = new FileOutputStream(PDFFile);
                fileOutputStream.write(Base64.decode(encoded, Base64.DEFAULT));
                fileOutputStream.flush();
            } catch (Exception e) {
                Log.d(TAG, "8 -fail");
                Log.d(TAG, e.getLocalizedMessage());
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                        Log.d(TAG, "POPUP case");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (PDFFile.length() > 0) {
                            intent.setDataAndType(uri, "application/pdf");
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                            Intent chooser = Intent.createChooser(intent, "Open With");
                            myActivity.startActivity(chooser);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "IOException : " + e);
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread after a policy PDF was written; it closes the window and then the
     * popup, so closeChild runs twice and the second unregistering is only logged.
     */
    private void ePolicyOnPDFDownloadComplete() {
        progressbar.setVisibility(View.INVISIBLE);
        onCloseWindow(newView);
        closePopup();
    }

    /**
     * Rebuilds the URI from scheme, authority, path and fragment with the query dropped; malformed
     * input such as an unescaped space throws URISyntaxException to the caller.
     */
    private String getUrlWithoutParameters(String url) throws URISyntaxException {
        URI uri = new URI(url);
        return new URI(uri.getScheme(),
                uri.getAuthority(),
                uri.getPath(),
                null, // Ignore the query part of the input url
                uri.getFragment()).toString();
    }

    /**
     * Returning true means the host takes this URL over; callers then close the popup or stop
     * loading instead of navigating.
     */
    public interface onJSFrameHandler {
        boolean onJSFrameDetected(String url);
    }

}
