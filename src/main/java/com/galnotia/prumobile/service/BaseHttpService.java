/*
 * Keeps one static OkHttpClient.Builder with a logging interceptor and 60-second read and connect
 * timeouts, and every service takes its client from it. initBaseOKHttpClient creates or replaces
 * that builder. getBaseOKHttpClient builds a new OkHttpClient from the builder on each call, first
 * creating the builder if init has not run. CMSHttpService, CWSHttpService and
 * DisableFingerprintAPIService all get their client here, so a change to the builder reaches each
 * of them.
 */
package com.galnotia.prumobile.service;

import android.annotation.SuppressLint;
import android.content.Context;

import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Shared OkHttp client configuration for the Retrofit services.
 *
 * Allow use different base url to send a request
 * e.g. CWSHttpService cwsHttpService = CWSHttpService.Factory.create();
 *      CMSHttpService cmsHttpService = CMSHttpService.Factory.create();
 */

public class BaseHttpService {
	
	/**
	 * This is only handed back to initBaseOKHttpClient during the lazy setup, and it is null until
	 * init has run once.
	 */
	private static Context mContext;
	
	/**
	 * Replacing this through a later init affects only clients built afterwards; clients already
	 * built keep their own settings.
	 */
	private static OkHttpClient.Builder builder;

	/**
	 * Adds the shared HTTP logging interceptor to the builder.
	 */
    private static OkHttpClient.Builder getShareInterceptor(OkHttpClient.Builder builder) {
		// Boolean.parseBoolean("false") is false, so the else branch runs and the interceptor is
		// added at level NONE, which logs nothing.
		HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
		if ( Boolean.parseBoolean("false")) {
			httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
			builder.addInterceptor(httpLoggingInterceptor);
		} else {
			httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
			builder.addInterceptor(httpLoggingInterceptor);
		}
            return builder;
        }
	
	/**
	 * Each call starts from a new builder, so settings made through an earlier call are not kept.
	 */
	public static void initBaseOKHttpClient(Context context) {
		mContext = context;
		builder = new OkHttpClient().newBuilder();
		builder = getShareInterceptor(builder);

		// The strings parse to 60000, so both timeouts are 60 seconds.
		builder.readTimeout(Integer.parseInt("60000"), TimeUnit.MILLISECONDS);
		builder.connectTimeout(Integer.parseInt("60000"), TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Use it to make the same OkHttp client configuration.
	 */
    public static OkHttpClient getBaseOKHttpClient() {

		// If init never ran, mContext is still null and is passed along as null; the builder still
		// gets the same interceptor and timeouts.
		if (builder == null)
			initBaseOKHttpClient(mContext);

		// This condition parses to false, so the result is builder.build(): a new client for each
		// call, carrying the shared settings.
		if ( Boolean.parseBoolean("false")) {
			return getUnsafeOkHttpClient(builder);
		} else {
			return builder.build();
		}
	}

	private static OkHttpClient getUnsafeOkHttpClient(OkHttpClient.Builder builder) {
		try {
			// Create a trust manager that does not validate certificate chains
			final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				@SuppressLint("TrustAllX509TrustManager")
				@Override
				public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {}
				@SuppressLint("TrustAllX509TrustManager")
				@Override
				public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {}
				@Override
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return new java.security.cert.X509Certificate[]{};
				}
			}};
			// Install the all-trusting trust manager
			final SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
			// Create an ssl socket factory with our all-trusting manager
			final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0]);
			builder.hostnameVerifier(getHostnameVerifier());
			if ( Boolean.parseBoolean("false")) {
			    return getShareInterceptor(builder).build();
			} else {
			    return builder.build();
            }
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static HostnameVerifier getHostnameVerifier() {
		return new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
	}

}
