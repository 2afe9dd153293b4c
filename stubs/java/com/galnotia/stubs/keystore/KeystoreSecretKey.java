// Stand-in for the device's Android Keystore ("AndroidKeyStore" provider, in-memory keys).
package com.galnotia.stubs.keystore;

import android.app.ActivityThread;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;

import java.util.Set;
import java.util.TreeSet;

import javax.crypto.SecretKey;

/**
 * Stand-in for the device's Android Keystore (see {@link AndroidKeyStoreProvider}): an AES key that
 * stays in the keystore. As on the device its material is not exported (no encoding), so only the
 * keystore's own Cipher ({@link AesCbcCipherSpi}) takes it. A key that requires user
 * authentication and is invalidated by biometric enrolment keeps the fingers enrolled when it was
 * made: once a new finger is enrolled, or none is left, it is permanently invalidated.
 */
class KeystoreSecretKey implements SecretKey {

    final byte[] material;
    /** The ids of the fingers enrolled when the key was made; null when enrolment does not bind it. */
    private final Set<Integer> enrolment;

    KeystoreSecretKey(byte[] material, boolean boundToEnrolment) {
        this.material = material;
        this.enrolment = boundToEnrolment ? enrolledFingerprints() : null;
    }

    boolean isPermanentlyInvalidated() {
        if (enrolment == null) {
            return false;
        }
        Set<Integer> enrolled = enrolledFingerprints();
        return enrolled.isEmpty() || !enrolment.containsAll(enrolled);
    }

    /** The ids of the fingers enrolled on the device now. */
    static Set<Integer> enrolledFingerprints() {
        Set<Integer> ids = new TreeSet<>();
        FingerprintManager fingerprintManager = ActivityThread.currentApplication().getSystemService(FingerprintManager.class);
        for (Fingerprint fingerprint : fingerprintManager.getEnrolledFingerprints()) {
            ids.add(fingerprint.getBiometricId());
        }
        return ids;
    }

    @Override
    public String getAlgorithm() {
        return "AES";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
