/*
 * Static helpers around the fingerprint key and the stored login entries. The key lives under a
 * fixed alias in the Android keystore; initFingerprintCryptoObject and checkFingerprintValidity
 * test it by initialising an AES/CBC/PKCS7 cipher for encryption, which throws once the key is
 * invalidated. On most failures the key is deleted and regenerated through KeystoreManager and a
 * toast is shown. Login state is kept in DatabaseHelper under fingerprint-id, fingerprint-token
 * and fingerprintEnabled; the check methods read them, cleanUpFingerprintLoginConfig removes them,
 * and callDisableFingerprintAPI tells the server.
 */
package com.galnotia.prumobile.Fingerprint;

import android.app.Application;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.widget.Toast;

import com.galnotia.prumobile.service.APIService.BaseAPIService;
import com.galnotia.prumobile.service.APIService.DisableFingerprintAPIService;
import com.galnotia.prumobile.util.DatabaseHelper;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import okhttp3.Call;

public class FingerprintUtil {
   private static String TAG = FingerprintUtil.class.getSimpleName();

   /**
    * Returns the key, or null when the alias is missing or the keystore throws; both cases are
    * logged.
    */
   private static SecretKey getFingerprintKeyEntry() {
      try {
         KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
         keyStore.load(null);
         SecretKey key = (SecretKey) keyStore.getKey("com.galnotia.prumobile.fingerprint", null);
         if (key == null) {
            Log.w(TAG, "No key found under alias: com.galnotia.prumobile.fingerprint");
            return null;
         }
         return key;
      } catch (Exception e) {
         Log.e(TAG, e.getMessage(), e);
         return null;
      }
   }

   /**
    * Returns a cipher-backed CryptoObject for FingerprintManager authentication, or null below
    * Android M. If the cipher cannot be set up, the key is deleted and regenerated, a toast is
    * shown, and the method calls itself once a new key exists.
    */
   public static FingerprintManager.CryptoObject initFingerprintCryptoObject( Context context) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         try {
            SecretKey key = getFingerprintKeyEntry();

            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // On Android N and later the key is made with setInvalidatedByBiometricEnrollment, so
            // this init throws KeyPermanentlyInvalidatedException after fingers are added; a null
            // key from a missing alias lands in the general catch.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            return new FingerprintManager.CryptoObject(cipher);
         } catch (KeyPermanentlyInvalidatedException e) {
            Log.e(TAG, e.getMessage() + " " + e.getStackTrace());
            KeystoreManager keystoreManager = new KeystoreManager(context);
            keystoreManager.removeFingerprintKey();
            try {
               keystoreManager.fingerprintInit();
            } catch (Exception ex) {
               Log.e(TAG, "error : " + ex);
            }
            Toast.makeText(context, "Device fingerprint setting changes detected. Please use manual login for security reasons.", Toast.LENGTH_LONG).show();

            // A failed regeneration leaves no key, so null is returned rather than calling again.
            return getFingerprintKeyEntry() != null ? initFingerprintCryptoObject(context) : null;
         } catch (Exception e) {
            KeystoreManager keystoreManager = new KeystoreManager(context);
            keystoreManager.removeFingerprintKey();
            try {
               keystoreManager.fingerprintInit();
            } catch (Exception ex) {
               Log.e(TAG, "error : " + ex);
            }
            Toast.makeText(context, "Device fingerprint setting changes detected. Please use manual login for security reasons.", Toast.LENGTH_LONG).show();

            return getFingerprintKeyEntry() != null ? initFingerprintCryptoObject(context) : null;
         }
      } else {
         return null;
      }
   }

   /**
    * Runs the same cipher test without keeping the cipher: true only when the key initialises.
    */
   public static boolean checkFingerprintValidity(Context context) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         try {
            SecretKey key = getFingerprintKeyEntry();

            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, key);

            return true;
         } catch (KeyPermanentlyInvalidatedException e) {
            Log.e(TAG, e.getMessage() + " " + e.getStackTrace());

            // The invalidated key is left in place so the caller can report FINGERPRINT_CHANGED;
            // detectFingerPrintChanged then resets it.
            return false;
         } catch (Exception e) {
            // Any other failure, including a missing key, rebuilds the key, and the caller still
            // sees false this time.
            Log.e(TAG, e.getMessage() + " " + e.getStackTrace());
            KeystoreManager keystoreManager = new KeystoreManager(context);
            keystoreManager.removeFingerprintKey();
            try {
               keystoreManager.fingerprintInit();
            } catch (Exception ex) {
               Log.e(TAG, "error : " + ex);
            }
            Toast.makeText(context, "Device fingerprint setting changes detected. Please use manual login for security reasons.", Toast.LENGTH_LONG).show();
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * True only when both fingerprint-id and fingerprint-token hold non-empty values.
    */
   public static boolean checkFingerprintCached() {
      DatabaseHelper sp = DatabaseHelper.getHelper();
      String cachedId = sp.getXmlFromDatabase("fingerprint-id");
      String fingerprintToken = sp.getXmlFromDatabase("fingerprint-token");

      return !cachedId.isEmpty() && !fingerprintToken.isEmpty();
   }

   /**
    * Only the exact text "true" counts as enabled; a missing value is stored as "false" so later
    * reads find an explicit flag, and any other text gives false.
    */
   public static boolean checkFingerprintEnabled() {
      DatabaseHelper sp = DatabaseHelper.getHelper();
      String fingerprintEnabled = sp.getXmlFromDatabase("fingerprintEnabled");

      if(!fingerprintEnabled.isEmpty()) {
         return fingerprintEnabled.equals("true");
      } else {
         sp.setXmlToDatabase("fingerprintEnabled", "false");

         return false;
      }
   }

   /**
    * Copies the saved login id into fingerprint-id, the value checkFingerprintCached and getBioId
    * read.
    */
   public static void updateFingerprintCache() {
      DatabaseHelper sp = DatabaseHelper.getHelper();
      String loginId = sp.getXmlFromDatabase("id");
      sp.setXmlToDatabase("fingerprint-id", loginId);
   }

   /**
    * Overload whose success handler clears the stored login entries; a failed request is only
    * logged and leaves them in place.
    */
   public static void callDisableFingerprintAPI(String effectiveDateType) {
      callDisableFingerprintAPI(new BaseAPIService.onURLDone() {

         @Override
         public void onURLSuccess(String url, String result) {
            Log.d(TAG, "disableFingerprint - onURLSuccess");
            cleanUpFingerprintLoginConfig();
         }

         @Override
         public void onURLError(String url, Call call, Exception ex) {
            Log.d(TAG, "disableFingerprint - onURLError");
            Log.d(TAG, ex.toString());
         }

      }, effectiveDateType);
   }

   /**
    * The server is contacted only while the enabled flag is "true"; otherwise onURLError is called
    * at once with null url and call, so handlers must accept nulls.
    */
   public static void callDisableFingerprintAPI(BaseAPIService.onURLDone onURLDone, String effectiveDateType) {
      if (FingerprintUtil.checkFingerprintEnabled()) {
         DisableFingerprintAPIService disableFingerprintAPIService = new DisableFingerprintAPIService();
         disableFingerprintAPIService.disableFingerprint(onURLDone, effectiveDateType);
      } else {
         onURLDone.onURLError(null,null,new Exception("Fingerprint Not Enabled"));
      }

   }

   /**
    * After this, checkFingerprintCached returns false and checkFingerprintEnabled returns false
    * and stores "false".
    */
   public static void cleanUpFingerprintLoginConfig() {
      DatabaseHelper sp = DatabaseHelper.getHelper();
      sp.removeXMLToDatabase("fingerprintEnabled");
      sp.removeXMLToDatabase("fingerprint-id");
      sp.removeXMLToDatabase("fingerprint-p@ssw0rd");
      sp.removeXMLToDatabase("fingerprint-token");
   }

   /**
    * Uses the KeystoreManager from the util package, not the one beside this class; an exception
    * from fingerprintInit is printed and not rethrown.
    */
   public static void resetFingerprintKey(Application application) {
      com.galnotia.prumobile.util.KeystoreManager keystoreManager = new com.galnotia.prumobile.util.KeystoreManager(application);
      keystoreManager.removeFingerprintKey();

      try {
         keystoreManager.fingerprintInit();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
