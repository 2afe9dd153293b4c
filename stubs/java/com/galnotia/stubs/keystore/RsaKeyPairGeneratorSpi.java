// Stand-in for the device's Android Keystore ("AndroidKeyStore" provider, in-memory keys).
package com.galnotia.stubs.keystore;

import android.security.KeyPairGeneratorSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Stand-in for the device's Android Keystore (see {@link AndroidKeyStoreProvider}): makes an RSA
 * key pair with the platform's RSA generator and keeps it under the KeyPairGeneratorSpec's alias,
 * with a self-signed certificate for the spec's subject, serial number and validity.
 */
public class RsaKeyPairGeneratorSpi extends KeyPairGeneratorSpi {

    /** The key size when the spec sets none, as on the device. */
    private static final int DEFAULT_KEY_SIZE = 2048;

    private KeyPairGeneratorSpec spec;
    private SecureRandom random;

    @Override
    public void initialize(int keysize, SecureRandom random) {
        throw new IllegalArgumentException("Initialise with a KeyPairGeneratorSpec");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyPairGeneratorSpec)) {
            throw new InvalidAlgorithmParameterException("Initialise with a KeyPairGeneratorSpec");
        }
        spec = (KeyPairGeneratorSpec) params;
        this.random = random != null ? random : new SecureRandom();
    }

    @Override
    public KeyPair generateKeyPair() {
        if (spec == null) {
            throw new IllegalStateException("Not initialised");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : DEFAULT_KEY_SIZE, random);
            KeyPair keyPair = generator.generateKeyPair();
            Certificate certificate = SelfSignedCertificate.create(keyPair, spec.getSubjectDN(),
                    spec.getSerialNumber(), spec.getStartDate(), spec.getEndDate());
            AndroidKeyStoreSpi.put(spec.getKeystoreAlias(),
                    new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), new Certificate[] {certificate}));
            return keyPair;
        } catch (GeneralSecurityException e) {
            throw new ProviderException("Could not make the key pair", e);
        }
    }
}
