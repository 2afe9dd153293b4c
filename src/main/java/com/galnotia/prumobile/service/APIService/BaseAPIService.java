package com.galnotia.prumobile.service.APIService;

import com.galnotia.prumobile.util.DatabaseHelper;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * Base Class for all API Service Class
 * Store Common Variable and Methods
 */
public class BaseAPIService {
    public static final String SUCCESS = "SUCCESS";
    public static final String ERROR = "ERROR";
    public static final String ERROR_INVALID_RESULT_CODE = "ERROR_INVALID_RESULT_CODE";
    public static final String ERROR_NO_NETWORK = "ERROR_NO_NETWORK";

    /**
     * The helper is fetched once, when the instance is constructed.
     */
    protected DatabaseHelper dbHelper = DatabaseHelper.getHelper();
    private static final String TAG = "BaseAPIService";
    protected static final MediaType MEDIA_TYPE_JSON = MediaType
            .parse("application/json; charset=utf-8");
    /**
     * The counter starts at 0 and retries while it is below 3. That allows 3 retries after the
     * first attempt, so 4 requests at most.
     */
    public final static int MAX_RETRY = 3;
    /**
     * This is per instance and is never reset here. Reusing one instance spends the same retry
     * budget across calls.
     */
    protected int retryCounter = 0;

    /**
     * On success: status flag and response string; on error: status flag, call and exception
     */
    public interface onURLDone {
        void onURLSuccess(String successflag, String returnString);
        /**
         * call and exception may both be null when the error happens before any request is sent.
         */
        void onURLError(String error, Call call, Exception exception);
    }
}
