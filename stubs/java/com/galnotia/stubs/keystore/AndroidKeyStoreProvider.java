// Stand-in for the device's Android Keystore ("AndroidKeyStore" provider, in-memory keys).
package com.galnotia.stubs.keystore;

import java.security.Provider;
import java.security.Security;

/**
 * Stand-in for the device's Android Keystore (key hardware that Robolectric does not have): a small
 * JCA provider named "AndroidKeyStore" that keeps its keys in memory for the life of the process.
 * It offers the KeyStore, the AES KeyGenerator (initialised with a KeyGenParameterSpec), the RSA
 * KeyPairGenerator (initialised with a KeyPairGeneratorSpec) and the AES/CBC Cipher for its AES
 * keys, which the platform's ciphers do not take. Its RSA keys are ordinary JCA keys.
 * <p>
 * The host's part (the start program, examples, tests) calls {@link #install()} as the device
 * would provide the provider.
 */
public class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    public AndroidKeyStoreProvider() {
        super(NAME, 1.0, "In-memory stand-in for the Android Keystore");
        put("KeyStore." + NAME, AndroidKeyStoreSpi.class.getName());
        put("KeyGenerator.AES", AesKeyGeneratorSpi.class.getName());
        put("KeyPairGenerator.RSA", RsaKeyPairGeneratorSpi.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", AesCbcCipherSpi.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding SupportedKeyClasses", KeystoreSecretKey.class.getName());
    }

    /**
     * Adds the provider, unless one named "AndroidKeyStore" is installed already.
     */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }
}
