package com.galnotia.prumobile.service.SOAPHttpService;

import android.annotation.SuppressLint;

import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.ksoap2.serialization.SoapObject;

/**
 * Common part of the SOAP services: the request object of the current call, the service address
 * and namespace, and the callbacks a service reports to. A subclass builds its envelope around
 * request and sends it with HttpTransportSE to getAddressLocation(), using getNameSpace() as the
 * SOAPAction.
 */
public class BaseSOAPHttpSerivce {

	/**
	 * The body of the call being built. initRequestObject replaces it on every call, and
	 * addProperty needs initRequestObject to have run first.
	 */
	protected SoapObject request;

	public void initRequestObject(String methodName) {
		request = new SoapObject(getNameSpace(), methodName);
	}

	/**
	 * Adds one child element, in call order, to the request body.
	 */
	public void addProperty(String paramName, String paramValue) {
		request.addProperty(paramName, paramValue);
	}

	/**
	 * Makes every HttpsURLConnection opened afterwards in this process trust any certificate and
	 * any host name. The services only call it behind a flag that is always false.
	 */
	public static void allowAllSSL() {
		try {
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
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
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Below we specify the Web Service URL and Namespace
	 */
	public static String getAddressLocation() {
		return "https://aes.insurer.example/aessvc/service/soap/CEPPolicySoapService";
	}

	public static String getNameSpace() {
		return "http://www.insurer.example/service/soap/CEPPolicySoapService";
	}

	/**
	 * Outcome of a SOAP call. type is a short status word chosen by the service; result is the
	 * text of the reply's "return" element.
	 */
	public interface SOAPCallbacks {
		void onSuccess(String type, String result);

		void onError(String type, String msg, Exception e);
	}
}
