/*
 * Sends a form-encoded POST that asks the server to disable fingerprint login for the login and
 * device ids stored in the local database. It reports the result through the base class's
 * onURLDone callback. The request is queued asynchronously. A reply whose returnCode is not the
 * success code, or any error reading it, re-runs the whole method, counting attempts in the
 * inherited retryCounter up to MAX_RETRY.
 */
package com.galnotia.prumobile.service.APIService;

import com.galnotia.prumobile.Config;
import com.galnotia.prumobile.service.BaseHttpService;
import com.galnotia.prumobile.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class DisableFingerprintAPIService extends BaseAPIService {
    private static final String TAG = "GeneralDataAPIService";

    /**
     * Apart from the early error below, which fires on the caller's thread, both callbacks run on
     * an OkHttp worker thread.
     */
    public void disableFingerprint(final onURLDone callbacks, final String source){

        final String url = Config.DISABLE_FINGERPRINT;
        final String finger_id = dbHelper.getXmlFromDatabase("fingerprint-id");
        final String finger_device = dbHelper.getXmlFromDatabase("fingerprint-device");
        // getXmlFromDatabase returns "" for a key never stored, so only a stored null value fails
        // here at once with ERROR and null call and exception; then no request is sent.
        if(finger_id == null | finger_device == null){
            callbacks.onURLError(ERROR, null, null);
            return;
        }

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("loginId", finger_id);
        formBody.add("deviceId", finger_device);
        formBody.add("targetLang", "en");
        formBody.add("source", source);
        FormBody postBody = formBody.build();

        OkHttpClient client = BaseHttpService.getBaseOKHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .post(postBody)
                .build();

        Log.d("OkHttp3", "----> POST " + url);
        Log.d("OkHttp3", "----> POST Request Header" + request.headers().toString());

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures such as no connection or a timeout report ERROR at once and
                // are not retried, unlike bad return codes.
                Log.e("OkHttp3", "----> POST Failed " + url);
                callbacks.onURLError(ERROR, call, e);
            }

            @Override
            public void onResponse(Call call, Response response)  {
                try {
                    // string() reads the whole body and closes it, so it can be read only once;
                    // the raw text is kept for the success callback.
                    final String responseString = response.body().string();
                    Log.d("OkHttp3", "----> POST " + url);
                    Log.d("okHttp3", "----> Head Response: \n" + response.headers());
                    Log.d("OkHttp3", "----> Response: \n" + responseString);

                    JSONObject jObject = new JSONObject(responseString);
                    String returnCode = jObject.getString("returnCode");
                    // Only this exact returnCode counts as success, and the caller gets the
                    // unparsed JSON text.
                    if(returnCode.equals("00000")){
                        callbacks.onURLSuccess(SUCCESS, responseString);
                        return;
                    }
                    else {
                        // retryCounter lives on the instance and nothing here resets it. With a
                        // fresh instance, counts 0, 1 and 2 each trigger a re-send, and the fourth
                        // bad reply reports ERROR_INVALID_RESULT_CODE, making four requests in
                        // all.
                        if(retryCounter < MAX_RETRY){
                            retryCounter ++;
                            disableFingerprint(callbacks, source);
                        }else{
                            Exception e = new Exception("Invalid Result Code");
                            callbacks.onURLError(ERROR_INVALID_RESULT_CODE, call, e);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    // Malformed JSON, a missing returnCode key or an unreadable body land here and
                    // share the same retry budget. Once the budget is used up, the caught
                    // exception is passed on with ERROR.
                    if(retryCounter < MAX_RETRY){
                        retryCounter ++;
                        disableFingerprint(callbacks, source);
                    }else{
                        callbacks.onURLError(ERROR, call, e);
                    }
                }
            }
        });
    }
}
