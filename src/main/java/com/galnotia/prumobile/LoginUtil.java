/*
 * Login helpers used across the app: two process-wide mutable flags, a builder for JSON request
 * bodies, a set of fingerprint storage key names, and an enum of utility bar link types.
 */
package com.galnotia.prumobile;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class LoginUtil {

    /**
     * Plain static fields shared by the whole process with no synchronization, so readers see
     * whatever was last written from any thread.
     */
    static public boolean inWebView = false;
    static public boolean isLiveChatPage = false;

    public static RequestBody getRequestBody(JSONObject data) {
        // Serialises the whole JSONObject with toString(); a null data throws
        // NullPointerException, and the body is encoded using the UTF-8 charset named in the media
        // type.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString());
    }

    /**
     * Interface fields are implicitly public static final, so these act as fixed key names, e.g.
     * FINGERPRINT_DB_KEYS.TOKEN.
     */
    public interface FINGERPRINT_DB_KEYS {
        String DEVICE_ID = "fingerprint-device";
        String TOKEN = "fingerprint-token";
        String ENABLE_STATUS = "fingerprintEnabled";
        String CACHE_ID = "fingerprint-id";
        String CACHE_PW = "fingerprint-p@ssw0rd";
        String USER_INPUT_ID = "id";
        String USER_INPUT_PW = "p";
        String SOURCE = "source";
    }

    public enum UtilityBarType {
        EPURCHASE,
        MARKET_UPDATE,
        THEMATIC,
        THEMATIC_WEB,
        NEWS_AND_PROMOTION,
        NEWS_AND_PROMOTION_MORE_NEWS,
        CONTACT_US,
        MAKE_APPOINTMENT,
        CALCULATOR,
        CALCULATOR_PRODUCT,
        USEFUL_DOCUMENT,
        DAILY_INVESTMENT,
        MY_PRUDENTIAL,
        LOGIN_LINKS_BROWSER,
        NORMAL_LINK
    }
}
