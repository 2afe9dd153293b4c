// Stand-in for the device's Android Keystore ("AndroidKeyStore" provider, in-memory keys).
package com.galnotia.stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device's Android Keystore (see {@link AndroidKeyStoreProvider}): the KeyStore
 * over the in-memory entries the generators make. As on the device, entries need no password, and
 * keys are added only by generating them.
 */
public class AndroidKeyStoreSpi extends KeyStoreSpi {

    /** Every entry, by alias, shared by all KeyStore instances like the device's keystore. */
    private static final Map<String, KeyStore.Entry> ENTRIES = new LinkedHashMap<>();
    private static final Map<String, Date> CREATED = new LinkedHashMap<>();

    static void put(String alias, KeyStore.Entry entry) {
        synchronized (ENTRIES) {
            ENTRIES.put(alias, entry);
            CREATED.put(alias, new Date());
        }
    }

    private static KeyStore.Entry get(String alias) {
        synchronized (ENTRIES) {
            return ENTRIES.get(alias);
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        if (stream != null) {
            throw new IllegalArgumentException("The Android Keystore is not loaded from a stream");
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("The Android Keystore is not written to a stream");
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
        return get(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        KeyStore.Entry entry = get(alias);
        if (entry instanceof KeyStore.PrivateKeyEntry) {
            return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
        } else if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        KeyStore.Entry entry = get(alias);
        return entry instanceof KeyStore.PrivateKeyEntry
                ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        KeyStore.Entry entry = get(alias);
        return entry instanceof KeyStore.PrivateKeyEntry
                ? ((KeyStore.PrivateKeyEntry) entry).getCertificate() : null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        synchronized (ENTRIES) {
            return CREATED.get(alias);
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        // On the device, keys made elsewhere can be imported into the Android Keystore. This stub
        // refuses them, so entries come only from AesKeyGeneratorSpi and RsaKeyPairGeneratorSpi.
        throw new KeyStoreException("Keys are only generated in this keystore");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Keys are only generated in this keystore");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        // On the device, a trusted certificate can be kept under an alias. This stub refuses it,
        // so no certificate entry ever exists and engineIsCertificateEntry always returns false.
        throw new KeyStoreException("Keys are only generated in this keystore");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        synchronized (ENTRIES) {
            ENTRIES.remove(alias);
            CREATED.remove(alias);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        synchronized (ENTRIES) {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return get(alias) != null;
    }

    @Override
    public int engineSize() {
        synchronized (ENTRIES) {
            return ENTRIES.size();
        }
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return get(alias) != null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        synchronized (ENTRIES) {
            for (Map.Entry<String, KeyStore.Entry> entry : ENTRIES.entrySet()) {
                if (entry.getValue() instanceof KeyStore.PrivateKeyEntry
                        && ((KeyStore.PrivateKeyEntry) entry.getValue()).getCertificate().equals(cert)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}
