/*
 * Declares the Retrofit endpoints on the CMS host: device registration posting a caller-built
 * body, and two GETs of app-update content, one file per environment. The calls return the raw
 * ResponseBody because no converter is registered.
 */
package com.galnotia.prumobile.service;

import com.galnotia.prumobile.Config;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface CMSHttpService {
	@POST("registerDevice")
	Call<ResponseBody> registerDevice(@Body RequestBody json);

	@GET("UAT.json")
    Call<ResponseBody> appUpdateContentUAT();

    @GET("PRD.json")
    Call<ResponseBody> appUpdateContentPRD();

	class Factory {

        public static CMSHttpService create() {

        	OkHttpClient client = BaseHttpService.getBaseOKHttpClient();

            // Retrofit rejects a base URL without a trailing slash, and the relative paths above
            // resolve against it.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Config.CMS_URL())
                    .client(client)
                    .build();

            return retrofit.create(CMSHttpService.class);
        }
	}
	
}
