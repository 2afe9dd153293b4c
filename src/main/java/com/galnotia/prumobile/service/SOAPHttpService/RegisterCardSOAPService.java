/*
 * Sends a card-registration request to a SOAP service and reports the outcome through callbacks.
 * registerCard fills the request inherited from BaseSOAPHttpSerivce and wraps it in a SOAP 1.1
 * envelope. It adds a WS-Security header with a five-minute timestamp and a username token whose
 * password digest comes from buildNonce and buildPasswordDigest. It then makes a blocking HTTP
 * call and maps a fault, an empty result or an exception to onError, and a non-empty "return"
 * value to onSuccess.
 */
package com.galnotia.prumobile.service.SOAPHttpService;

import android.util.Base64;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galnotia.prumobile.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class RegisterCardSOAPService extends BaseSOAPHttpSerivce {
	
	private final String METHOD_NAME = "registerCard";
	/**
	 * Names the two request fields that registerCard leaves out when their values are empty.
	 */
	protected String[] optionalParam = {"expMonth", "expYear"};
	/**
	 * Blocks the calling thread until the HTTP call returns, then invokes exactly one of
	 * callbacks.onSuccess or callbacks.onError.
	 */
	public void registerCard(String clientCode, String creditCardNumber, String holderName,
							 String expMonth, String expYear, String cardType, String cardImage,
							 BaseSOAPHttpSerivce.SOAPCallbacks callbacks) {
		initRequestObject(METHOD_NAME);
		addProperty("clientCode",clientCode);
		addProperty("creditCardNumber",creditCardNumber);
		addProperty("holderName",holderName);
		// An empty month or year omits the field entirely; a null value throws
		// NullPointerException here, before any network work.
		if(!expMonth.isEmpty()){
			addProperty("expMonth",expMonth);
		}
		if(!expYear.isEmpty()){
			addProperty("expYear",expYear);
		}
		addProperty("cardType",cardType);
		addProperty("cardImage",cardImage);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// WS-Security header carrying a timestamp and a digest-based username token
		Element[] header = new Element[1];
		String namespace = null;

		// With a null namespace the prefixes become part of the element names, so the xmlns
		// attributes added below must declare them on this element.
		header[0] = new Element().createElement(namespace,"wsse:Security");
		header[0].setAttribute("http://schemas.xmlsoap.org/soap/envelope/","mustUnderstand", "1");
		header[0].setAttribute(namespace, "xmlns:wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		header[0].setAttribute(namespace, "xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
		Element secElement = header[0];

		String passwordDigest = "";
		String nounce = "";
		String username = "sample-username";
		String password = "sample-password";
		String tokenID = "UsernameToken-191";
		String timestampID = "TS-1";

		// Sixteen random bytes Base64-encode to 24 characters ending in "==", and the token
		// carries this same encoded string.
		nounce = buildNonce();
		// Locale.US keeps the digits ASCII, and the UTC zone makes the literal 'Z' suffix true.
		SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date created = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(created);
		// Expiry is creation plus five minutes, e.g. a created time of 10:00:00.000Z gives an
		// expiry of 10:05:00.000Z.
		cal.add(Calendar.MINUTE, 5);
		Date expired = cal.getTime();
		String formattedCreatedDate = iso8601Format.format(created);
		String formattedExpiredDate = iso8601Format.format(expired);
		// The digest must use the exact created string placed in the token's wsu:Created element,
		// because the server recomputes it from that text.
		passwordDigest = buildPasswordDigest(nounce, formattedCreatedDate, password);
		byte[] raw = Base64.decode(nounce, Base64.DEFAULT);
		String.format("%X", new BigInteger(1, raw));

		Element timestamp = null;

		timestamp = new Element().createElement(namespace,"wsu:Timestamp");
		timestamp.setAttribute(namespace, "wsu:Id", timestampID);

		Element createdTimeStamp = (new Element()).createElement(namespace, "wsu:Created");
		createdTimeStamp.addChild(Node.TEXT, formattedCreatedDate);
		timestamp.addChild(Node.ELEMENT, createdTimeStamp);
		Element expiredTimeStamp = (new Element()).createElement(namespace, "wsu:Expires");
		expiredTimeStamp.addChild(Node.TEXT, formattedExpiredDate);
		timestamp.addChild(Node.ELEMENT, expiredTimeStamp);

		header[0].addChild(Node.ELEMENT, timestamp);

		Element utElement = null;
		utElement = new Element().createElement(namespace,"wsse:UsernameToken");
		utElement.setAttribute(namespace, "wsu:Id",tokenID);

		Element userName = new Element().createElement(namespace, "wsse:Username");
		userName.addChild(Node.TEXT, username);
		utElement.addChild(Node.ELEMENT, userName);

		Element userPassword = new Element().createElement(namespace, "wsse:Password");
		// Marks the password as Base64(SHA-1(nonce bytes + created + password)), the UsernameToken
		// digest form, rather than plain text.
		userPassword.setAttribute(namespace, "Type", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest");
		userPassword.addChild(Node.TEXT, passwordDigest);
		utElement.addChild(Node.ELEMENT, userPassword);

		Element userNounce = new Element().createElement(namespace, "wsse:Nonce");
		userNounce.setAttribute(namespace, "EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
		userNounce.addChild(Node.TEXT, nounce);
		utElement.addChild(Node.ELEMENT, userNounce);

		Element userCreated = new Element().createElement(namespace, "wsu:Created");
		userCreated.addChild(Node.TEXT, formattedCreatedDate);
		utElement.addChild(Node.ELEMENT, userCreated);

		header[0].addChild(Node.ELEMENT, utElement);
		envelope.headerOut = header;
		envelope.setOutputSoapObject(request);
		// System properties are process-wide, so this also turns off connection reuse for other
		// HTTP connections in the app.
		System.setProperty("http.keepAlive", "false");
		if(Boolean.parseBoolean("false")) {
			allowAllSSL();
		}
		HttpTransportSE androidHttpTransport = new HttpTransportSE(getAddressLocation());
		try {
			androidHttpTransport.call(this.getNameSpace(), envelope);
			Object response = null;
			String value = "";
			// On a fault, value stays empty, so the check below routes the fault to onError with
			// an empty value.
			if(envelope.bodyIn instanceof SoapFault){
				SoapFault error = (SoapFault)envelope.bodyIn;

				Log.d(ImageLoader.TAG,"registerCard: "+error.toString());
			}else {
				SoapObject _obj = (SoapObject) envelope.bodyIn;
				response = _obj.getProperty("return");
				value = response.toString();
			}
			// An empty "return" value counts as failure even when the response is not a fault.
			if(!value.isEmpty()) {
				callbacks.onSuccess("SUCCESS", value);
			}else{
				callbacks.onError("ERORR",value,null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			callbacks.onError("ERORR",null,e);
		}

	}



	/**
	 * Returns null instead of throwing when the SHA1PRNG provider is unavailable.
	 */
	private static String buildNonce() {
		String nounce;
		SecureRandom random = null;
		try {
			random = SecureRandom.getInstance("SHA1PRNG");
			byte[] basedNonce = new byte[16];
			random.nextBytes(basedNonce);
			// Base64.DEFAULT appends a trailing newline, which is stripped so the nonce is a
			// single token in the header.
			nounce = Base64.encodeToString(basedNonce, Base64.DEFAULT).replace("\n", "");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}

		return nounce;

	}

	/**
	 * Returns null if SHA-1 or UTF-8 is unavailable; any other exception propagates to the caller.
	 */
	private static String buildPasswordDigest(String nonce, String formattedCreatedDate, String password) {
		String passwordDigest;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");

			// The nonce (16 bytes), created time (24 bytes) and password must fit in 1000 bytes
			// together, or put throws BufferOverflowException.
			ByteBuffer buff = ByteBuffer.allocate(1000);
			buff.put(Base64.decode(nonce, Base64.DEFAULT));
			buff.put(formattedCreatedDate.getBytes("UTF-8"));
			buff.put(password.getBytes("UTF-8"));

			// position() is the count of bytes written; rewind resets to zero so exactly those
			// bytes are copied out.
			byte[] digestInput = new byte[buff.position()];
			buff.rewind();
			buff.get(digestInput);

			byte[] digest = md.digest(digestInput);
			// The 20-byte SHA-1 digest encodes to 28 Base64 characters, with the trailing newline
			// removed.
			passwordDigest = Base64.encodeToString(digest, Base64.DEFAULT).replace("\n", "");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		return passwordDigest;
	}

}
