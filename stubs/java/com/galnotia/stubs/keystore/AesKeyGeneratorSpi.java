// Stand-in for the device's Android Keystore ("AndroidKeyStore" provider, in-memory keys).
package com.galnotia.stubs.keystore;

import android.app.ActivityThread;
import android.app.KeyguardManager;
import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the device's Android Keystore (see {@link AndroidKeyStoreProvider}): makes an AES
 * key and keeps it under the KeyGenParameterSpec's alias. A key that requires user authentication
 * is bound to the biometric enrolment, unless the spec says otherwise. As on the device, such a key
 * is refused without a secure lock screen, and one needing authentication for every use without an
 * enrolled finger; the spec's purposes, modes, paddings and other user-authentication settings are
 * not enforced.
 */
public class AesKeyGeneratorSpi extends KeyGeneratorSpi {

    /** The key size when the spec sets none, as on the device. */
    private static final int DEFAULT_KEY_SIZE = 128;

    private KeyGenParameterSpec spec;
    private SecureRandom random;

    @Override
    protected void engineInit(SecureRandom random) {
        throw new UnsupportedOperationException("Initialise with a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        throw new UnsupportedOperationException("Initialise with a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Initialise with a KeyGenParameterSpec");
        }
        KeyGenParameterSpec keySpec = (KeyGenParameterSpec) params;
        if (keySpec.isUserAuthenticationRequired()) {
            if (!ActivityThread.currentApplication().getSystemService(KeyguardManager.class).isKeyguardSecure()) {
                throw new InvalidAlgorithmParameterException(new IllegalStateException(
                        "Secure lock screen must be enabled to create keys requiring user authentication"));
            }
            if (keySpec.getUserAuthenticationValidityDurationSeconds() <= 0
                    && KeystoreSecretKey.enrolledFingerprints().isEmpty()) {
                throw new InvalidAlgorithmParameterException(new IllegalStateException(
                        "At least one biometric must be enrolled to create keys requiring user authentication for every use"));
            }
        }
        spec = keySpec;
        this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (spec == null) {
            throw new IllegalStateException("Not initialised");
        }
        int keySize = spec.getKeySize() > 0 ? spec.getKeySize() : DEFAULT_KEY_SIZE;
        byte[] bytes = new byte[keySize / 8];
        random.nextBytes(bytes);
        SecretKey key = new KeystoreSecretKey(bytes,
                spec.isUserAuthenticationRequired() && spec.isInvalidatedByBiometricEnrollment());
        AndroidKeyStoreSpi.put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
        return key;
    }
}
