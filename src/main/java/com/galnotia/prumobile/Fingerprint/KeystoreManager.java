/*
 * Creates and deletes the AES fingerprint key under a fixed alias in the Android keystore. A key
 * is generated only when the alias is absent and the device runs Android M or later, for
 * encryption and decryption with CBC and PKCS7 padding, and every use requires user
 * authentication. On Android N and later the key is also invalidated when new biometrics are
 * enrolled, which is the change FingerprintUtil detects.
 */
package com.galnotia.prumobile.Fingerprint;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.galnotia.prumobile.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;

public class KeystoreManager {

   private Context context;
   private String TAG = "KeyStoreManager";

   public KeystoreManager(Context ctx) {
      context = ctx;
   }

   /**
    * Returns signature, which is never assigned, so the result is always null; every failure is
    * logged and swallowed, so callers cannot tell whether a key exists afterwards.
    */
   public String keystoreInit() {
      String signature = null;
      try {
         KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
         keystore.load(null);

         fingerprintInit(keystore, "com.galnotia.prumobile.fingerprint");
      } catch (NoSuchAlgorithmException e) {
         Log.e(TAG, "error : " + e);
      } catch (NoSuchProviderException e) {
         Log.e(TAG, "error : " + e);
      } catch (InvalidAlgorithmParameterException e) {
         Log.e(TAG, "error : " + e);
      } catch (KeyStoreException e) {
         Log.e(TAG, "error : " + e);
      } catch (IOException e) {
         Log.e(TAG, "error : " + e);
      } catch (UnrecoverableEntryException e) {
         Log.e(TAG, "error : " + e);
      } catch (UnsupportedOperationException e) {
         Log.e(TAG, "error : " + e);
      } catch (CertificateException e) {
         Log.e(TAG, "error : " + e);
      } catch (Exception e) {
         Log.e(TAG, "error : " + e);
      }

      return signature;
   }


   /**
    * Deletes only when the alias exists, so calling it with no key does nothing; errors are
    * logged, not thrown.
    */
   public void removeFingerprintKey() {
      try {
         KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
         keystore.load(null);

         String mPackageName = context.getPackageName();
         if (keystore.containsAlias("com.galnotia.prumobile.fingerprint")) {
            keystore.deleteEntry("com.galnotia.prumobile.fingerprint");
         }
      } catch (Exception e) {
         Log.e(TAG, "error : " + e);
      }
   }

   /**
    * Loads the keystore and delegates; unlike keystoreInit it lets exceptions reach the caller,
    * which must catch them.
    */
   public void fingerprintInit()
      throws Exception {
      KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
      keystore.load(null);

      String mPackageName = context.getPackageName();

      fingerprintInit(keystore, "com.galnotia.prumobile.fingerprint");

   }

   /**
    * Does nothing when the alias already exists, so an existing key, valid or invalidated, is
    * kept; callers must remove it first to get a fresh one.
    */
   public void fingerprintInit(KeyStore keystore, String keyAlias)
      throws Exception {
      if (!keystore.containsAlias(keyAlias) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
         // setInvalidatedByBiometricEnrollment exists from Android N, so on M the spec is built
         // without it and the key survives new enrolments.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
               .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
               .setUserAuthenticationRequired(true)
               .setInvalidatedByBiometricEnrollment(true)
               .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
               .build());
         } else {
            keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
               .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
               .setUserAuthenticationRequired(true)
               .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
               .build());
         }

         keyGenerator.generateKey();
      }

   }
}
