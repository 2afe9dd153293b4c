/*
 * Central store of constants for the app: URL bases, JavaScript bridge command names, login and
 * fingerprint codes, and localized page links. Three methods return the literal base URLs, and
 * most link constants are built by appending a path to one of them. Those static final strings are
 * built once, when the class is first loaded, so they keep whatever the base methods returned at
 * that moment. isSitePage compares a URL against the same bases, and getValueFromProperties hands
 * lookups to a property manager kept on MainApplication.
 */
package com.galnotia.prumobile;

public class Config {

    // Reads a value from the bundled asset properties
    public static String getValueFromProperties(String key){
        // Goes through a static field on MainApplication; if that field is still null when this
        // runs, the call throws NullPointerException.
        return MainApplication.assetPropertyManager.getValueFromProperties(key);
    }

    public static String CMS_URL() {
        return "https://cms.insurer-cdn.example/mobilecms/";
    }

    public static String CWS_URL() {
        return "https://www.insurer.example/";
    }

    public static String ESV_URL(){
        return "https://www.epolicyservices.insurer.example/";
    }

    // Whether a page is one of the member site's own (CWS or ESV)
    public static boolean isSitePage(String url) {
        return url != null && (url.startsWith(CWS_URL()) || url.startsWith(ESV_URL()));
    }

    /**
     * Built once from ESV_URL() when the class loads, so it resolves to the ESV base followed by
     * "sesv/biometricAuthentication/disable".
     */
    public static final String DISABLE_FINGERPRINT = ESV_URL() + "sesv/biometricAuthentication/disable";

    // Javascript interface for android and webview
    public static final String JSFRAME_PREFIX = "js-frame://";

    public static final String JSFRAME_ACTIVATION_RESULT = "enableTouchIDResult";
    public static final String JSFRAME_SCAN_CARD = "scanCard";
    public static final String JSFRAME_TOUCH_RESULT = "loginByTouchIDResult";
    public static final String JSFRAME_LOGIN_RESULT = "loginByPasswordResult";
    public static final String JSFRAME_RS_LOGIN_RESULT = "RsLoginByTokenResult";
    public static final String JSFRAME_MYPRU_RELOGIN = "myPruRelogin";
    public static final String JSFRAME_MYPRU_LOGOUT = "myPruLogout";
    public static final String JSFRAME_CLOSE_INBOX_POPUP = "closeInboxPopup";
    public static final String JSFRAME_CANCEL_RESULT = "cancelPopupWebview";

    // URL command
    public static   final String OVERLAY_LOGIN_REDIRECT = "/sso/jsp/login.jsp?cwsLogonType=member";

    // Fingerprint use for disable login
    public static final String SETTING_SOURCE = "setting_action";
    public static final String NORMAL_SOURCE = "login_action";
    public static final String DISABLE_FROM_SETTING = "E";
    public static final String DISABLE_FROM_OTHER = "B";

    // Alert type
    public static final String SETTING_TYPE_ENABLE_FINGERPRINT = "00002";
    /**
     * These codes are strings, so comparisons must use the zero-padded form: "00002" equals
     * SETTING_TYPE_ENABLE_FINGERPRINT, but "2" does not.
     */
    public static final String SETTING_TYPE_MANUAL_LOGIN = "00001";
    public static final String SETTING_TYPE_MANUAL_LOGIN_FOR_DOCID = "00003";
    public static final String SETTING_TYPE_ENABLE_FINGERPRINT_FOR_DOCID = "00004";

    // Fingerprint
    public static final int FINGERPRINT_FAIL_LIMIT = 5;

    // Login helper URL
    public static final String FORGET_LOGIN_URL_EN = CWS_URL() + "scws/member/forgetLogin?locale=en";
    /**
     * Each EN/ZH pair shares a path and differs only in the locale query value.
     */
    public static final String FORGET_LOGIN_URL_ZH = CWS_URL() + "scws/member/forgetLogin?locale=zh";
    public static final String FORGET_PASSWORD_URL_EN = CWS_URL() + "scws/member/forgetPassword?locale=en";
    public static final String FORGET_PASSWORD_URL_ZH = CWS_URL() + "scws/member/forgetPassword?locale=zh";

    /**
     * For these static pages the Chinese version uses the "tc" path segment, while the
     * query-driven pages above pass "zh" instead.
     */
    public static final String DISCLAIMER_URL_EN = CWS_URL() + "scws/pages/en/disclaimer-intellectual-property-rights/index.html";
    public static final String DISCLAIMER_URL_ZH = CWS_URL() + "scws/pages/tc/disclaimer-intellectual-property-rights/index.html";

    public static final String SECURITY_URL_EN = CWS_URL() + "scws/pages/en/security-policy/index.html";
    public static final String SECURITY_URL_ZH = CWS_URL() + "scws/pages/tc/security-policy/index.html";

    public static final String PRIVACY_URL_EN = CWS_URL() + "scws/pages/en/privacy-policy/index.html";
    public static final String PRIVACY_URL_ZH = CWS_URL() + "scws/pages/tc/privacy-policy/index.html";

    public static final String REGISTER_URL_EN = CWS_URL() + "scws/member/registration/life?locale=en";
    public static final String REGISTER_URL_ZH = CWS_URL() + "scws/member/registration/life?locale=zh";

    /**
     * A full literal rather than CWS_URL() plus a path, so changing CWS_URL() does not change
     * these two links.
     */
    public static final String APPOINTMENT_HTML_EN = "https://www.insurer.example/scws/pages/en/contact-us/make-appointment/index.html?prom_cd=MOBILEAPP";
    public static final String APPOINTMENT_HTML_ZH = "https://www.insurer.example/scws/pages/tc/contact-us/make-appointment/index.html?prom_cd=MOBILEAPP";

    public static final String ONLINE_GUIDE_URL_EN = CWS_URL() + "myAccount/manual/en/index.html";
    public static final String ONLINE_GUIDE_URL_ZH = CWS_URL() + "myAccount/manual/tc/index.html";
    public static final String FAQ_URL_EN = CWS_URL() + "scws/pages/en/faq/index.html";
    public static final String FAQ_URL_ZH = CWS_URL() + "scws/pages/tc/faq/index.html";

    public static final String SYSTEM_MAINTENANCE_URL_EN = CWS_URL() + "scws/member/maintenance?targetLang=en";
    public static final String SYSTEM_MAINTENANCE_URL_ZH = CWS_URL() + "scws/member/maintenance?targetLang=zh";

    //URL link
    public static final String TOUCH_ID_DUMMY_URL = CWS_URL() + "scws/member/touchID";

    // Constant DB name
    public static final String DB_NAME = "prumobile-encrypted.db";

    /**
     * The expression evaluates to 1440 at compile time.
     */
    public static final int CHECK_CACHE_TIME = 24 * 60;
    public static final int NETWORK_RTT_TOLERANCE = 10;

    //Apply url
    public static final String TRAVEL_URL_EN = CWS_URL() + "scws/cover/apply/travel?geo=Y&locale=en";
    /**
     * Unlike the EN links, the ZH apply links carry no locale parameter, only geo=Y, and leave the
     * language to the server's default.
     */
    public static final String TRAVEL_URL_ZH = CWS_URL() + "scws/cover/apply/travel?geo=Y";

    public static final String CRUISE_URL_EN = CWS_URL() + "scws/cover/apply/cruise?geo=Y&locale=en";
    public static final String CRUISE_URL_ZH = CWS_URL() + "scws/cover/apply/cruise?geo=Y";

    public static final String GOLFER_URL_EN = CWS_URL() + "scws/cover/apply/golfer?geo=Y&locale=en";
    public static final String GOLFER_URL_ZH = CWS_URL() + "scws/cover/apply/golfer?geo=Y";

    public static final String HOME_URL_EN = CWS_URL() + "scws/cover/apply/home?geo=Y&locale=en";
    public static final String HOME_URL_ZH = CWS_URL() + "scws/cover/apply/home?geo=Y";

    //news and promotion url
    public static final String MORE_NEWS_AND_PROMOTIONS_EN = "https://www.insurer.example/scws/pages/en/promotion/whats-new/index.html?pageId=3";
    public static final String MORE_NEWS_AND_PROMOTIONS_ZH = "https://www.insurer.example/scws/pages/tc/promotion/whats-new/index.html?pageId=3";

    //calculator url
    public static final String CRISIS_PRODUCT_URL_EN = "https://www.insurer.example/scws/pages/en/products/individual-life-insurance/critical-illness-protection/";
    /**
     * The Chinese product pages use the TC suffix, while the matching calculator destinations
     * below use ZH.
     */
    public static final String CRISIS_PRODUCT_URL_TC = "https://www.insurer.example/scws/pages/tc/products/individual-life-insurance/critical-illness-protection/";
    public static final String RETIREMENT_PRODUCT_URL_EN = "https://www.insurer.example/scws/pages/en/products/individual-life-insurance/retirement-planning/";
    public static final String RETIREMENT_PRODUCT_URL_TC = "https://www.insurer.example/scws/pages/tc/products/individual-life-insurance/retirement-planning/";
    public static final String EDUCATION_PRODUCT_URL_EN = "https://www.insurer.example/scws/pages/en/products/individual-life-insurance/education-fund/";
    public static final String EDUCATION_PRODUCT_URL_TC = "https://www.insurer.example/scws/pages/tc/products/individual-life-insurance/education-fund/";
    public static final String LIFE_PRODUCT_URL_EN = "https://www.insurer.example/scws/pages/en/products/individual-life-insurance/saving-protection/";
    public static final String LIFE_PRODUCT_URL_TC = "https://www.insurer.example/scws/pages/tc/products/individual-life-insurance/saving-protection/";

    /**
     * The destination calculators live on separate paths of the same host, with the language given
     * by an _en or _zh file suffix.
     */
    public static final String CRISIS_DESTINATION_URL_EN = "https://www.insurer.example/medicalprotection/calculator_en.htm";
    public static final String CRISIS_DESTINATION_URL_ZH = "https://www.insurer.example/medicalprotection/calculator_zh.htm";
    public static final String RETIREMENT_DESTINATION_URL_EN = "https://www.insurer.example/myretirement/calculator/advance/index-en.html";
    public static final String RETIREMENT_DESTINATION_URL_ZH = "https://www.insurer.example/myretirement/calculator/advance/index-zh.html";
    public static final String EDUCATION_DESTINATION_URL_EN = "https://www.insurer.example/edu_cal/calculator_en.html";
    public static final String EDUCATION_DESTINATION_URL_ZH = "https://www.insurer.example/edu_cal/calculator_zh.html";
    public static final String LIFE_DESTINATION_URL_EN = "https://www.insurer.example/lifeinsurance/calculator_en.htm";
    public static final String LIFE_DESTINATION_URL_ZH = "https://www.insurer.example/lifeinsurance/calculator_zh.htm";

    private static final String CALCULATOR_DESTINATION_URL = "https://www.insurer.example";
    /**
     * The public product links start with this prefix: CALCULATOR_URL_EN +
     * "/critical-illness-protection/" equals CRISIS_PRODUCT_URL_EN.
     */
    private static final String CALCULATOR_URL_EN = "https://www.insurer.example/scws/pages/en/products/individual-life-insurance";
    private static final String CALCULATOR_URL_TC = "https://www.insurer.example/scws/pages/tc/products/individual-life-insurance";
}
