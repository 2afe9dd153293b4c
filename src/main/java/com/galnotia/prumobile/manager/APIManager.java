package com.galnotia.prumobile.manager;

import com.galnotia.prumobile.service.CMSHttpService;
import com.galnotia.prumobile.service.CWSHttpService;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Static entry points for the Retrofit calls the app makes outside React Native. Each method
 * creates its service through the service's Factory, so every call is built on a client from the
 * shared BaseHttpService builder as it stands at that moment.
 */
public class APIManager {

    /**
     * GET PRD.json on the CMS host: the published version and update URL for each install source.
     */
    public static Call<ResponseBody> appUpdateContentPRD() {
        return CMSHttpService.Factory.create().appUpdateContentPRD();
    }

    /**
     * The following calls are only used for their URL (request().url()), which the member-site
     * login pages are loaded from.
     */
    public static Call<ResponseBody> LoginByPassword() {
        return CWSHttpService.Factory.create().LoginByPassword();
    }

    public static Call<ResponseBody> LoginByToken() {
        return CWSHttpService.Factory.create().LoginByToken();
    }

    public static Call<ResponseBody> LoginByHomePage() {
        return CWSHttpService.Factory.create().LoginByHomePage();
    }
}
