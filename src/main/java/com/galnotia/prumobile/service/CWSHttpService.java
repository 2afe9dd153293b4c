/*
 * Declares the Retrofit endpoints on the CWS host: member login and redirect calls plus XML
 * templates and disclaimers for email, sharing, fund views, calculators and market updates. Every
 * method is a POST returning the raw ResponseBody for the caller to parse, since no converter is
 * registered. Most paths are relative to Config.CWS_URL(), while the two fact-sheet calls give
 * absolute URLs.
 */
package com.galnotia.prumobile.service;

import com.galnotia.prumobile.Config;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface CWSHttpService {

	@POST("scws/member")
	Call<ResponseBody> MY_PRUDENTIAL_WEB_URL(@Query("locale") String locale);

	/**
	 * These login calls add no parameters or body of their own; the request carries only what the
	 * shared OkHttp client adds.
	 */
	@POST("scws/member/RsRedirect")
	Call<ResponseBody> LoginByHomePage();

	@POST("scws/member/LoginByPassword")
	Call<ResponseBody> LoginByPassword();

	@POST("scws/member/LoginByToken")
	Call<ResponseBody> LoginByToken();

	// API to get email TC and templates
	@POST("prumobile/prumobile_email_others_template.xml")
	Call<ResponseBody> TEMPLATE_EMAIL_OTHERS();

	/**
	 * Each XML resource is fetched by POSTing to its file path, and its content comes back in the
	 * response body.
	 */
	@POST("prumobile/prumobile_email_others_disclaimer.xml")
	Call<ResponseBody> TEMPLATE_DISCLAIMER_OTHERS();

	@POST("prumobile/prumobile_email_market_update_template.xml")
	Call<ResponseBody> MARKET_UPDATES_EMAIL_URL();

	@POST("prumobile/prumobile_email_market_update_disclaimer.xml")
	Call<ResponseBody> MARKET_UPDATES_EMAIL_DISCLAIMER();

	@POST("prumobile/prumobile_sharing_disclaimer.xml")
	Call<ResponseBody> SHARING_DISCLAIMER_URL();

	/* Daily Investment View */
	// Direct fund
	@POST("prumobile/prumobile_fund_header_df.xml")
	Call<ResponseBody> DAILY_INVESTMENT_DIRECT_FUND_V1();


	/**
	 * An absolute URL here replaces the base URL. Retrofit appends the Id query after the fixed
	 * parameters already in the string. The two fact-sheet methods differ only in LanguageId.
	 */
	@POST("https://asialt.morningstar.com/ODSHelperWS/default.aspx?DocType=FS&ClientId=phk&MarketId=CU$$$$$HKG&LanguageId=CH")
	Call<ResponseBody> DAILY_INVESTMENT_FACT_SHEET_CH(@Query("Id") String Id);


	@POST("https://asialt.morningstar.com/ODSHelperWS/default.aspx?DocType=FS&ClientId=phk&MarketId=CU$$$$$HKG&LanguageId=EN")
	Call<ResponseBody> DAILY_INVESTMENT_FACT_SHEET_EN(@Query("Id") String Id);

	@POST("prumobile/fund_disclaimer")
	Call<ResponseBody> DAILY_INVESTMENT_FUND_DISCLAIMER_BASE();


	@POST("prumobile/fund_disclaimer/prumobile_fund_time_disclaimer_df.xml")
	Call<ResponseBody> DAILY_INVESTMENT_FUND_TIME_DISCLAIMER_DF();

	// Indirect fund
	@POST("prumobile/prumobile_fund_header_nondf_v1.xml")
	Call<ResponseBody> DAILY_INVESTMENT_INDIRECT_FUND_V1();

	@POST("prumobile/fund_disclaimer/prumobile_fund_time_disclaimer_nondf.xml")
	Call<ResponseBody> DAILY_INVESTMENT_FUND_TIME_DISCLAIMER_NON_DF();

	@POST("prumobile/prumobile_fund_header_nondf_v2.xml")
	Call<ResponseBody> DAILY_INVESTMENT_INDIRECT_FUND_V2();

	@POST("prumobile/prumobile_dicu_pop_up_disclaimer_v3.xml")
	Call<ResponseBody> DAILY_INVESTMENT_POP_UP_DISCLAIMER();

	/* Calculator */
	// Calculator disclaimer
	@POST("prumobile/prumobile_email_calculators_disclaimer.xml")
	Call<ResponseBody> CALCULATOR_SAVE_DISCLAIMER();

	/**
	 * There is one disclaimer file per calculator, named like the matching save template below.
	 */
	@POST("prumobile/prumobile_tc_rp_disclaimer.xml")
	Call<ResponseBody> CALCULATOR_RETIREMENT_DISCLAIMER();

	@POST("prumobile/prumobile_tc_lp_disclaimer.xml")
	Call<ResponseBody> CALCULATOR_LIFE_DISCLAIMER();

	@POST("prumobile/prumobile_tc_ccp_disclaimer.xml")
	Call<ResponseBody> CALCULATOR_CRISIS_DISCLAIMER();

	@POST("prumobile/prumobile_tc_ef_disclaimer.xml")
	Call<ResponseBody> CALCULATOR_EDUCATION_DISCLAIMER();

	@POST("prumobile/prumobile_email_calculators_template.xml")
	Call<ResponseBody> CALCULATOR_EMAIL_TEMPLATE();

	@POST("prumobile/prumobile_save_calculators_retirement_template.xml")
	Call<ResponseBody> CALCULATOR_RETIREMENT_SAVE_TEMPLATE();

	@POST("prumobile/prumobile_save_calculators_life_template.xml")
	Call<ResponseBody> CALCULATOR_LIFE_SAVE_TEMPLATE();

	@POST("prumobile/prumobile_save_calculators_crisis_template.xml")
	Call<ResponseBody> CALCULATOR_CRISIS_SAVE_TEMPLATE();

	@POST("prumobile/prumobile_save_calculators_education_template.xml")
	Call<ResponseBody> CALCULATOR_EDUCATION_SAVE_TEMPLATE();

	/* Market Update */
	@POST("prumobile/prumobile_mu_disclaimer_v2.xml")
	Call<ResponseBody> MARKET_UPDATE_DISCLAIMER_XML();

	class Factory {
        /**
         * Each call builds a new Retrofit instance and a new client from the shared builder. The
         * returned proxy can be kept and reused for many requests.
         */
        public static CWSHttpService create() {

            OkHttpClient client = BaseHttpService.getBaseOKHttpClient();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Config.CWS_URL())
                    .client(client)
                    .build();
            return retrofit.create(CWSHttpService.class);
        }
	}
}
