/*
 * Fetches server responses through Retrofit calls or raw OkHttp POSTs and caches the bodies in a
 * greenDAO ResponseData table keyed by the full request URL. getXMLString and getXMLFromURL look
 * in the cache first and go to the network only when no non-empty entry exists; they store
 * successful bodies with setXmlToDatabase. Each failure sends a local RECEIVE_TIMEOUT broadcast
 * before the caller's error callback runs. getXMLString can also launch VersionChecker, which
 * fetches update info through getXMLStringForAppUpdate. All work goes through one shared instance
 * holding MainApplication's DaoSession.
 */
package com.galnotia.prumobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.galnotia.prumobile.Config;
import com.galnotia.prumobile.MainApplication;
import com.galnotia.prumobile.manager.APIManager;
import com.galnotia.prumobile.manager.AppSignatureManager;
import com.galnotia.prumobile.model.object.DaoSession;
import com.galnotia.prumobile.model.object.ResponseData;
import com.galnotia.prumobile.model.object.ResponseDataDao;
import com.galnotia.prumobile.service.BaseHttpService;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Semaphore;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DatabaseHelper {

    /**
     * This is created when the class loads, so MainApplication.getDaoSession must already return
     * the session the first time any DatabaseHelper member is used.
     */
    private static final DatabaseHelper helper = new DatabaseHelper();

    private final String TAG = "DatabaseHelper";

    private final DaoSession session;

    /**
     * Action of the local broadcast sent on any request or body-read failure, not only on
     * timeouts; the needPopup and needBackPress extras echo the caller's flags.
     */
    public static final String RECEIVE_TIMEOUT = "RECEIVE_TIMEOUT";

    /** True from the start of getXMLString's version check until its onPostExecute. */
    private volatile boolean versionCheckRunning = false;

    private DatabaseHelper() {
        this.session = MainApplication.getDaoSession();
    }

    public static DatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Returns the cached body when a non-empty one exists for the URL; otherwise it enqueues the
     * call. It also starts a version check whenever Util.appUpdateCalled is still false and no
     * such check is running.
     */
    public void getXMLString(final Call<ResponseBody> call, final Context context, final boolean needPopup, final boolean needBackPress, final onXMLDone events) {
        // The flag is only set once a version response has arrived, so calls before that start no
        // other checker while one is running.
        if (!Util.appUpdateCalled && !versionCheckRunning) {
            versionCheckRunning = true;
            new VersionChecker(context).execute();
        }
        // The full URL, query string included, is the cache key, so calls that differ only in
        // their parameters get separate entries.
        final String url = call.request().url().toString();
        final String[] xml = {getXmlFromDatabase(url)};
        // getXmlFromDatabase returns "" for a missing key, and an empty cached body is handled the
        // same way, so both are fetched again.
        if (xml[0] == null || xml[0].isEmpty()) {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // A null body, which Retrofit gives for error statuses, throws here and
                        // takes the error path; otherwise the body is cached.
                        xml[0] = response.body().string();
                        // The caller is told before the body is stored. If onXMLSuccess throws,
                        // nothing is cached and onXMLError follows, so both callbacks fire for
                        // that call.
                        events.onXMLSuccess(xml[0]);
                        setXmlToDatabase(url, xml[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        broadcastEvent(context, needPopup, needBackPress);
                        events.onXMLError(call, null);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "on Failure: " + call.request().url().toString());
                    Log.e(TAG, t.toString());
                    xml[0] = "";
                    broadcastEvent(context, needPopup, needBackPress);
                    events.onXMLError(call, t);
                }
            });
        } else {
            // A cache hit calls back synchronously on the caller's thread, before this method
            // returns.
            events.onXMLSuccess(xml[0]);
        }
    }

    /**
     * An inner, non-static class, so it can clear the enclosing helper's versionCheckRunning flag
     * once its result has been handled on the UI thread.
     */
    public class VersionChecker extends AsyncTask<String, String, String> {

        String newVersion;
        String currentVersion;
        private String version = null;
        private final Context context;
        private SharedPreferences sharedPreferences;
        /**
         * The APP_UPDATE property followed by the LANGUAGE preference from the pushNotification
         * store, or "en" when that preference is unset.
         */
        final String APP_STORE_LINK;

        public VersionChecker(Context context) {
            this.context = context;
            sharedPreferences = context.getSharedPreferences("pushNotification", Context.MODE_PRIVATE);
            APP_STORE_LINK = Config.getValueFromProperties("APP_UPDATE")
                    + sharedPreferences.getString("LANGUAGE", "en");
        }

        @Override
        protected String doInBackground(String... params) {
            // It starts with zero permits, so acquire below waits until a callback releases one.
            // The request's callback runs on another thread, so this background thread can block
            // without holding up the UI.
            final Semaphore sem = new Semaphore(0);
            boolean enableAppUpdate = Boolean.parseBoolean("true");
            if (enableAppUpdate) {
                DatabaseHelper.getHelper().getXMLStringForAppUpdate(APIManager.appUpdateContentPRD(), context, false, false, new DatabaseHelper.onXMLDone() {
                    @Override
                    public void onXMLSuccess(String xmlString) {
                        try {
                            Log.i(TAG, "[VersionChecker] version response : " + xmlString);
                            // The raw response body, expected to be JSON, becomes the task's
                            // result.
                            version = xmlString;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sem.release();
                    }
                    @Override
                    public void onXMLError(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "[VersionChecker] version get failed");
                        // On error, version stays null, so onPostExecute only clears the running
                        // flag and Util.appUpdateCalled stays false; the next getXMLString call
                        // then retries the check.
                        newVersion = null;
                        sem.release();
                    }
                });
            } else {
                sem.release();
            }
            // block until the asynchronous version request has finished
            try {
                // If the wait is interrupted, the method returns whatever version holds at that
                // point, possibly null.
                sem.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return version;
        }

        /**
         * Opens updateUrl in a viewer, then calls Util.startAppUpdateDialog again with a positive
         * handler that repeats this step. The context must be an Activity.
         */
        private void positiveEvent(String updateUrl) {
            Log.i(TAG, "App store update");
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
            Util.startAppUpdateDialog((Activity) context, new Util.onDialogClickEvent() {
                @Override
                public void onPositive() {
                    positiveEvent(updateUrl);
                }
            });
        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);
            // Cleared on every outcome; whether a later getXMLString starts another check then
            // depends only on Util.appUpdateCalled.
            versionCheckRunning = false;
            // hardcoded current version
            currentVersion = "3.13";
            Log.i("onlineVersion", "onlineVersion: " + onlineVersion);
            Log.i("currentVersion", "currentVersion: " + currentVersion);
            if (onlineVersion != null) {
                // Set before parsing, so any non-null response, even one that fails to parse,
                // stops further checks while the flag stays true.
                Util.appUpdateCalled = true;
                try {
                    // Expects {"data": {...}} holding googleVersion/googleUrl and
                    // pruSiteVersion/pruSiteUrl; a missing key throws JSONException, which is
                    // logged, and nothing further happens.
                    JSONObject mainObject = new JSONObject(onlineVersion).getJSONObject("data");
                    String latestVersion;
                    String updateUrl;
                    // verifyInstaller picks the pair that is read: true uses the google fields,
                    // false the pruSite fields.
                    if (new AppSignatureManager().verifyInstaller(context)) {
                        latestVersion = mainObject.getString("googleVersion");
                        updateUrl = mainObject.getString("googleUrl");
                    } else {
                        latestVersion = mainObject.getString("pruSiteVersion");
                        updateUrl = mainObject.getString("pruSiteUrl");
                    }
                    // Util.startAppUpdateDialog is called only when Util.newCheckAppVersion
                    // returns false for these two version strings. The cast requires the Context
                    // given to getXMLString to be an Activity.
                    if (!Util.newCheckAppVersion(currentVersion, latestVersion)) {
                        Util.startAppUpdateDialog((Activity) context, new Util.onDialogClickEvent() {
                            @Override
                            public void onPositive() {
                                positiveEvent(updateUrl);
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("mainObject", "cannot cast to JSONObject exception: " + e);
                } catch (Exception e) {
                    Log.e("mainObject", "cannot cast to JSONObject exception: " + e);
                }

            }
        }
    }

    /**
     * Same request flow as getXMLString, but it neither reads nor writes the cache, so update info
     * is always fetched from the network.
     */
    public void getXMLStringForAppUpdate(final Call<ResponseBody> call, final Context context, final boolean needPopup, final boolean needBackPress, final onXMLDone events) {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // A null body, which is Retrofit's result for an error status, throws here
                        // and is reported through onXMLError with a null Throwable.
                        String xml = response.body().string();
                        events.onXMLSuccess(xml);
                    } catch (Exception e) {
                        e.printStackTrace();
                        broadcastEvent(context, needPopup, needBackPress);
                        events.onXMLError(call, null);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "on Failure: " + call.request().url().toString());
                    Log.e(TAG, t.toString());
                    broadcastEvent(context, needPopup, needBackPress);
                    events.onXMLError(call, t);
                }
            });

    }

    /**
     * Sends the call for its effect only: any HTTP response, whatever its status, reports success
     * with an empty string, and the body is not read.
     */
    public void getXMLStringForPush(final Call<ResponseBody> call, final Context context, final boolean needPopup, final boolean needBackPress, final onXMLDone events) {
        Log.i(TAG, "URL :" + call.request().url().toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                events.onXMLSuccess("");
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "on Failure: " + call.request().url().toString());
                Log.e(TAG, t.toString());
                broadcastEvent(context, needPopup, needBackPress);
                events.onXMLError(call, t);
            }
        });
    }

    /**
     * Cache-first like getXMLString, but it POSTs an empty form to url through OkHttp. A cache hit
     * calls onURLSuccess synchronously; network results arrive on an OkHttp background thread, so
     * callers must switch threads before touching views.
     */
    public void getXMLFromURL(final String url, final Context context, final boolean needPopup, final boolean needBackPress, final onURLDone callbacks) {
        final String[] xml = {getXmlFromDatabase(url)};
        if (xml[0] == null || xml[0].isEmpty()) {
            OkHttpClient client = BaseHttpService.getBaseOKHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .post(new FormBody.Builder().build())
                    .build();
            Log.d("OkHttp3", "----> POST " + url);
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    Log.e("OkHttp3", "----> POST Failed " + url);
                    broadcastEvent(context, needPopup, needBackPress);

                    callbacks.onURLError(call, e);
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                    try {
                        // The body is read before the status check. Any exception here, including
                        // one from setXmlToDatabase or onURLSuccess, leads to the broadcast and to
                        // onURLError.
                        xml[0] = response.body().string();
                        // An error status's page is neither cached nor reported as success.
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }

                        setXmlToDatabase(url, xml[0]);

                        callbacks.onURLSuccess(xml[0]);
                    } catch (Exception e) {
                        broadcastEvent(context, needPopup, needBackPress);
                        callbacks.onURLError(call, e);
                    }
                }
            });
        } else {
            callbacks.onURLSuccess(xml[0]);
        }
    }

    /**
     * POSTs an empty form to a fixed host and treats any HTTP response, error statuses included,
     * as success; only a transport failure reaches onURLError.
     */
    public void testNetwork(final Context context, final boolean needPopup, final boolean needBackPress, final onURLDone callbacks) {
        OkHttpClient client = BaseHttpService.getBaseOKHttpClient();
        String url = "https://www.app-host.example";
        Request request = new Request.Builder()
                .url(url)
                .post(new FormBody.Builder().build())
                .build();
        Log.d("OkHttp3", "----> POST " + url);
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.e("OkHttp3", "----> POST Failed " + url);
                broadcastEvent(context, needPopup, needBackPress);

                callbacks.onURLError(call, e);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                response.close();
                callbacks.onURLSuccess("success");
            }
        });
    }

    public String getXmlFromDatabase(String key) {
        // limit(1) makes unique() return the first row even if several rows share the key.
        ResponseData data = session.getResponseDataDao().queryBuilder()
                .where(ResponseDataDao.Properties.Key.eq(key))
                .limit(1)
                .build()
                .unique();

        if (data != null) {
            return data.getValue();
        }

        Log.d(TAG, "Response Data " + key + " Not Found.");
        // A missing key yields "", which callers treat the same as an empty cached body.
        return "";
    }

    /**
     * Replaces any row for key by deleting it and inserting a new one stamped with the current
     * time, so a key written through here keeps one row.
     */
    public void setXmlToDatabase(String key, String value) {
        ResponseData data = session.getResponseDataDao().queryBuilder()
                .where(ResponseDataDao.Properties.Key.eq(key))
                .limit(1)
                .build()
                .unique();

        if (data != null) {
            session.getResponseDataDao().delete(data);
        }

        data = new ResponseData(key, value, new Date());

        session.getResponseDataDao().insert(data);
    }

    /**
     * Deletes the row for key if there is one; a missing key changes nothing.
     */
    public void removeXMLToDatabase(String key) {
        ResponseData data = session.getResponseDataDao().queryBuilder()
                .where(ResponseDataDao.Properties.Key.eq(key))
                .limit(1)
                .build()
                .unique();

        if (data != null) {
            session.getResponseDataDao().delete(data);
        }
    }

    /**
     * Empties the whole response cache, so the next cache-first fetch for any URL goes to the
     * network.
     */
    public void removeAllCache() {
        session.getResponseDataDao().deleteAll();
    }

    /**
     * LocalBroadcastManager delivers this only to receivers registered inside this app's process.
     */
    private void broadcastEvent(Context context, boolean needPopup, boolean needBackPress) {
        Intent intent = new Intent(RECEIVE_TIMEOUT);
        intent.putExtra("needPopup", needPopup);
        intent.putExtra("needBackPress", needBackPress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Callbacks for Retrofit-based fetches. onXMLError can get a null Throwable when the failure
     * came from reading the body rather than from the network.
     */
    public interface onXMLDone {
        void onXMLSuccess(String xmlString);

        void onXMLError(Call<ResponseBody> call, Throwable t);
    }

    /**
     * Callbacks for OkHttp-based fetches. onURLError receives the IOException, or whatever
     * exception arose while handling the response.
     */
    public interface onURLDone {
        void onURLSuccess(String xmlString);

        void onURLError(okhttp3.Call call, Exception e);
    }
}
