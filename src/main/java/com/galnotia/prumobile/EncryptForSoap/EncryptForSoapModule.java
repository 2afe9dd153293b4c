/*
 * Sends a SOAP 1.1 checkTSEligible request carrying one clientCd property to a fixed service
 * endpoint. The request has a WS-Security header that holds a timestamp and a UsernameToken with a
 * password digest, and the response's "return" property goes back to JavaScript through the
 * callback. initRequestObject and addProperty share the request field, so initRequestObject must
 * run first. buildNonce makes a Base64 nonce that buildPasswordDigest decodes again and hashes
 * with the created time and the password. Failures reach the callback as fault text or the string
 * "false".
 */
package com.galnotia.prumobile.EncryptForSoap;

import android.util.Base64;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galnotia.prumobile.service.SOAPHttpService.BaseSOAPHttpSerivce;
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

public class EncryptForSoapModule extends ReactContextBaseJavaModule {
    /**
     * Holds the request being built. addProperty throws NullPointerException if initRequestObject
     * has not run yet.
     */
    protected SoapObject request;


    /**
     * Replaces any earlier request with a fresh one in the service namespace, so properties from a
     * previous call are dropped.
     */
    public void initRequestObject(String methodName){
        request = new SoapObject(getNameSpace(), methodName);
    }


    public EncryptForSoapModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "EncryptForSoapModule";
    }


    public void addProperty(String paramName, String paramValue){
        request.addProperty(paramName, paramValue);

    }

    /**
     * The callback always receives one string: the returned value, the fault text, or "false".
     */
    @ReactMethod
    public void getEncryptedPassword(String paramValue,Callback callback){
        String methodName = "checkTSEligible";
        this.initRequestObject(methodName);
        this.addProperty("clientCd",paramValue);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);    // SOAP 1.1
        String passwordType = "PasswordDigest";            // Password Type
        Element securityHeader = new Element().createElement(null, "wsse:Security");
        // mustUnderstand="1", set in the SOAP envelope namespace, obliges the receiver to process
        // this Security header or return a fault.
        securityHeader.setAttribute("http://schemas.xmlsoap.org/soap/envelope/", "mustUnderstand", "1");
        securityHeader.setAttribute(null, "xmlns:wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        securityHeader.setAttribute(null, "xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

        //Build Header
        String nonceString = buildNonce();
        // The pattern writes a literal Z, so the UTC zone set below is required for the time to be
        // labeled correctly. Locale.US keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        // Expiry is five minutes after creation: 10:00:00.000Z gives 10:05:00.000Z.
        cal.add(Calendar.MINUTE, 5);
        // The same created string goes into the Timestamp, the UsernameToken Created element and
        // the digest. The server recomputes the digest from the Nonce and Created it receives, so
        // all three must match byte for byte.
        String created = formatter.format(today);
        String pswExp = formatter.format(cal.getTime());
        // The digest is Base64(SHA-1(nonce bytes + created + password)).
        String passwordDigest = buildPasswordDigest(nonceString, created, "sample-password");

        byte[] bytes = Base64.decode(nonceString, Base64.DEFAULT);
        BigInteger bigInt = new BigInteger(1, bytes);
        String hex = String.format("%X", bigInt);

        // Build Timestamp
        Element timeStamp = new Element().createElement(null, "wsu:Timestamp");
        timeStamp.setAttribute(null, "wsu:Id", "TS-1");

        Element createTime = new Element().createElement(null, "wsu:Created");
        createTime.addChild(Element.TEXT, created);
        timeStamp.addChild(Element.ELEMENT, createTime);

        Element expireTime = new Element().createElement(null, "wsu:Expires");
        expireTime.addChild(Element.TEXT, pswExp);

        timeStamp.addChild(Element.ELEMENT, expireTime);
        securityHeader.addChild(Element.ELEMENT, timeStamp);
        //Build UsernameToken
        Element userNameToken = new Element().createElement(null, "wsse:UsernameToken");
        userNameToken.setAttribute(null, "wsu:Id", "UsernameToken-191");

        Element userName = new Element().createElement(null, "wsse:Username");
        userName.addChild(Element.TEXT, "sample-username");
        userNameToken.addChild(Element.ELEMENT, userName);


        Element password = new Element().createElement(null, "wsse:Password");
        // The Type suffix PasswordDigest tells the server the Password text is a digest, not the
        // plain password.
        password.setAttribute(null, "Type", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#" + passwordType);
        password.addChild(Element.TEXT, passwordDigest);
        userNameToken.addChild(Element.ELEMENT, password);


        Element nonce = new Element().createElement(null, "wsse:Nonce");
        // Marks the nonce as Base64Binary, which matches how buildNonce encodes it.
        nonce.setAttribute(null, "EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
        nonce.addChild(Element.TEXT, nonceString);
        userNameToken.addChild(Element.ELEMENT, nonce);

        Element userCreated = new Element().createElement(null, "wsu:Created");
        userCreated.addChild(Element.TEXT, created);
        userNameToken.addChild(Element.ELEMENT, userCreated);

        securityHeader.addChild(Element.ELEMENT, userNameToken);

        // The envelope carries exactly one header element, the Security block.
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = securityHeader;

        envelope.setOutputSoapObject(request);
        HttpTransportSE httpTransport;
        // This is a process-wide system property, so it affects every connection that reads it,
        // not only this call.
        System.setProperty("http.keepAlive", "false");
        if (Boolean.parseBoolean("false")) {
            BaseSOAPHttpSerivce.allowAllSSL();
        }
        httpTransport = new HttpTransportSE(getAddressLocation());
        try {
            // The namespace doubles as the SOAPAction value.
            httpTransport.call(getNameSpace(), envelope);

            // Report the fault to the caller if the body has an error
            if (envelope.bodyIn instanceof SoapFault) {
                // The fault text goes back as a plain string, the same shape as a successful
                // result.
                SoapFault soapFault = (SoapFault) envelope.bodyIn;
                Log.d(ImageLoader.TAG, "faultBody: " + soapFault.toString());
                callback.invoke(soapFault.toString());
            }
            else{
                // If the body is not a SoapObject or has no "return" property, the exception is
                // caught below and the callback gets "false".
                SoapObject soapObject = (SoapObject) envelope.bodyIn;
              Object rep = soapObject.getProperty("return");
              String hashedPassword =rep.toString();
              callback.invoke(hashedPassword);
            }


        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke("false");
        }

    }


    /** build nonce*/
    private static String buildNonce() {
        // Stays null if SHA1PRNG is unavailable, and that null is what the method then returns.
        String nonceString = null;
        try {
            SecureRandom nonceGenerator = SecureRandom.getInstance("SHA1PRNG");
            nonceGenerator.setSeed(System.currentTimeMillis());
            /* Allocate an array of 16 bytes to hold the nonce values */
            byte[] nonce = new byte[16];
            nonceGenerator.nextBytes(nonce);
            // Base64.DEFAULT ends with a newline, which the next line removes. For example, 16
            // bytes encode to 24 characters ending in "==".
            nonceString = Base64.encodeToString(nonce, Base64.DEFAULT);
            nonceString = nonceString.replace("\n", "");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return nonceString;
    }



    /** build PasswordDigest Structure*/
    private static String buildPasswordDigest(String nonce, String createTime, String pswPassword){
        // Stays null if SHA-1 or UTF-8 is unavailable.
        String passwordDigest = null;
        ByteBuffer buf;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");

            // The 1000-byte buffer must hold 16 nonce bytes, 24 created bytes and the password.
            // Longer input throws BufferOverflowException, which is not caught here.
            buf = ByteBuffer.allocate(1000);

            // decode Nonce's string value from BASE64 and append to buffer
            buf.put(Base64.decode(nonce, Base64.DEFAULT));
            buf.put(createTime.getBytes("UTF-8"));
            buf.put(pswPassword.getBytes("UTF-8"));

            /* copy all bytes to a new array */
            byte[] digestInput = new byte[buf.position()];
            buf.rewind();
            buf.get(digestInput);
            /*
             * Compute hash of Nonce, timestamp, and password bytes. Use BASE64
             * encoding to convert digest into a string password
             */
            passwordDigest = Base64.encodeToString(sha.digest(digestInput), Base64.DEFAULT);
            // A 20-byte SHA-1 digest encodes to 28 characters; the trailing newline is stripped.
            passwordDigest = passwordDigest.replace("\n", "");
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return passwordDigest;
    }




    /**
     * Below we specify the Web Service URL and Namespace
     */
    public static String getAddressLocation() {
        // Endpoint URL that HttpTransportSE posts to.
        return "https://aes.insurer.example/aessvc/service/soap/CEPPolicySoapService";
    }

    /**
     * Used both as the request namespace and as the SOAPAction.
     */
    public static String getNameSpace() {
        return "http://www.insurer.example/service/soap/CEPPolicySoapService";
    }

}
