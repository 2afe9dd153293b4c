package com.galnotia.prumobile.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.galnotia.prumobile.util.Log;

import java.security.MessageDigest;

/**
 * Integrity checks on the running app: its signing certificate, its package name and the store
 * it was installed from.
 */
public class AppSignatureManager {

    private static final String TAG = "AppSignatureManager";

    /**
     * SHA-256 fingerprint of the release signing certificate, written as keytool prints it
     * (upper-case hex pairs joined by ':').
     *
     * This project does not have the release certificate, so this is a placeholder. It holds
     * characters that are not hex digits and can never equal a computed fingerprint: the check
     * fails for every certificate, and nothing can switch it off.
     */
    private static final String RELEASE_SIGNATURE_SHA256 = "RELEASE-CERTIFICATE-SHA256-NOT-AVAILABLE";

    private static final String PACKAGE_NAME = "com.galnotia.prumobile";

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /**
     * True when one of the certificates the app is signed with has the release fingerprint.
     * Any lookup or hashing failure counts as a mismatch.
     */
    public boolean checkAppSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures == null) {
                return false;
            }
            for (Signature signature : packageInfo.signatures) {
                String fingerprint = sha256Fingerprint(signature.toByteArray());
                Log.d(TAG, "signing certificate SHA-256: " + fingerprint);
                if (RELEASE_SIGNATURE_SHA256.equals(fingerprint)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "signature check failed: " + e);
        }
        return false;
    }

    /**
     * True when the app runs under its own package name, i.e. it was not repackaged.
     */
    public boolean verifyPackageName(Context context) {
        return PACKAGE_NAME.equals(context.getPackageName());
    }

    /**
     * True when the app was installed by the Play store; false for any other installer or none.
     */
    public boolean verifyInstaller(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return PLAY_STORE_PACKAGE.equals(installer);
    }

    /**
     * SHA-256 of the encoded certificate, e.g. "0A:1B:...:FF" (32 pairs).
     */
    private static String sha256Fingerprint(byte[] certificate) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            if (i > 0) {
                out.append(':');
            }
            out.append(String.format("%02X", digest[i] & 0xFF));
        }
        return out.toString();
    }
}
