/*
 * Sets up and removes keys in the Android KeyStore. It handles an RSA key pair under a fixed
 * alias, whose public key is returned as text, and an AES key that needs user authentication for
 * fingerprint use. keystoreInit creates the RSA pair only when its alias is absent, then asks
 * fingerprintInit to create the AES key under another alias, so repeat calls reuse existing
 * entries. Each method loads its own KeyStore instance with a null parameter, and the AES key is
 * created only on API 23 and up. keystoreInit and removeFingerprintKey catch and log every error,
 * while both fingerprintInit overloads pass exceptions to the caller.
 */
package com.galnotia.prumobile.util;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.KeyGenerator;
import javax.security.auth.x500.X500Principal;

public class KeystoreManager {

    private String TAG = "KeyStoreManager";
    /**
     * Needed by KeyPairGeneratorSpec.Builder and for the package name used in the fingerprint
     * alias.
     */
    private Context context;

    public KeystoreManager(Context c) {
        context = c;
    }

    /**
     * Returns the toString() text of the RSA public key under alias "key3", creating the pair
     * first if absent, or null if any step throws. The AES fingerprint key is also ensured, but a
     * failure there is only logged and does not stop the public key from being returned.
     */
    public String keystoreInit() {
        String publicKey = null;

        String alias = "key3";

        try {

            KeyStore kStore = KeyStore.getInstance("AndroidKeyStore");
            // A KeyStore must be loaded before any query; on AndroidKeyStore the load parameter is
            // null, and without this call containsAlias throws KeyStoreException.
            kStore.load(null);

            // The entry counts before and after are used only in a verbose log line.
            int before = kStore.size();

            if (!kStore.containsAlias(alias)) {
                // Create new key if needed
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // Certificate validity runs from now to 50 years ahead, as this spec requires both
                // a start and an end date.
                end.add(Calendar.YEAR, 50);

                // first generate RSA keys
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(alias)
                        .setSubject(new X500Principal("CN=" + alias))
                        .setSerialNumber(BigInteger.valueOf(Math.abs(alias.hashCode())))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                // Naming the AndroidKeyStore provider stores the generated pair in the device
                // keystore under the alias; the returned KeyPair is dropped because the entry is
                // read back below.
                KeyPairGenerator kpGenerator = KeyPairGenerator
                        .getInstance("RSA", "AndroidKeyStore");

                kpGenerator.initialize(spec);
                kpGenerator.generateKeyPair();
            }

            try {
                // This alias is FINGERPRINT_ALIAS plus the suffix, while the no-argument
                // fingerprintInit and removeFingerprintKey build it from the package name; they
                // name the same entry only when the package name equals FINGERPRINT_ALIAS.
                fingerprintInit(kStore, Util.SecurityConstants.FINGERPRINT_ALIAS + Util.SecurityConstants.FINGERPRINT_ALIAS_SUFFIX);
            } catch (Exception e) {
                Log.e(TAG, "error : " + e);
            }

            int after = kStore.size();
            Log.v(TAG, "Before = " + before + " After = " + after);

            // AndroidKeyStore entries take null protection; the cast holds because a
            // KeyPairGenerator filled this alias, and its self-made certificate carries the public
            // key.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) kStore.getEntry(alias, null);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();
            PublicKey publicKeyMin = privateKeyEntry.getCertificate().getPublicKey();
            Log.v(TAG, "private key = " + privateKey.toString());
            Log.v(TAG, "public key = " + publicKeyMin.toString());

            // The result is the key object's toString() text, not an encoded key, so its format
            // depends on the provider.
            publicKey = publicKeyMin.toString();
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
            // Also catches runtime errors such as a ClassCastException or NullPointerException if
            // the entry is of another type or missing.
            Log.e(TAG, "error : " + e);
        }

        return publicKey;
    }

    /**
     * Deletes the AES key named by the package name plus the suffix, if present; failures go to
     * android.util.Log directly, so the package Log switch does not silence them.
     */
    public void removeFingerprintKey() {
        try {

            KeyStore kStore = KeyStore.getInstance(Util.SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            kStore.load(null);

            String alias = context.getPackageName() + Util.SecurityConstants.FINGERPRINT_ALIAS_SUFFIX;

            if (kStore.containsAlias(alias)) {
                kStore.deleteEntry(alias);
            }

        } catch (Exception e) {
            android.util.Log.e(TAG, "error : " + e);
        }
    }

    //========================================== keystore fingerprint =================================================================

    public void fingerprintInit() throws Exception {

        KeyStore fingerKeyStore = KeyStore.getInstance(Util.SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
        fingerKeyStore.load(null);
        // The alias is the package name with FINGERPRINT_ALIAS_SUFFIX appended.
        fingerprintInit(fingerKeyStore, context.getPackageName() + Util.SecurityConstants.FINGERPRINT_ALIAS_SUFFIX);

    }

    /**
     * Creates an AES key under the given alias only when it is missing and the device runs API 23
     * or later; otherwise it does nothing. The key is limited to encrypt and decrypt in CBC mode
     * with PKCS7 padding, and needs user authentication before use.
     */
    public void fingerprintInit(final KeyStore arKeyStore, final String arFingerKeyAlias) throws Exception {

        KeyGenerator l_KeyGen;
        if ((!arKeyStore.containsAlias(arFingerKeyAlias)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            l_KeyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, Util.SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // API 24 adds setInvalidatedByBiometricEnrollment; with true, enrolling a new
                // biometric makes this key unusable, so it must be deleted and created again.
                l_KeyGen.init(new KeyGenParameterSpec.Builder(arFingerKeyAlias,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true) //user authentification
                        .setInvalidatedByBiometricEnrollment(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            } else {
                // Below API 24 the same spec is built without that call.
                l_KeyGen.init(new KeyGenParameterSpec.Builder(arFingerKeyAlias,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true) //user authentification
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            }
            /*Generate the key*/
            l_KeyGen.generateKey();

        }
    }
}
