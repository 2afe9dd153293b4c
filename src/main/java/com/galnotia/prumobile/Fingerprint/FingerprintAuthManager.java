/*
 * Receives fingerprint authentication callbacks from the platform FingerprintManager and shows
 * each outcome (error, non-match, help hint, success) as a long Toast, reporting nothing
 * elsewhere. startAuth begins a scan tied to a fresh CancellationSignal, and stopListening cancels
 * it. FingerprintDialog calls stopListening when its window detaches. Requires API 23.
 */
package com.galnotia.prumobile.Fingerprint;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthManager extends FingerprintManager.AuthenticationCallback {
    /**
     * Signal for the current scan; null before the first startAuth and after stopListening.
     */
    private CancellationSignal cancellationSignal;
    private Context context;

    public FingerprintAuthManager(Context context){
        this.context = context;
    }

    public void startAuth(FingerprintManager fingerprintManager , FingerprintManager.CryptoObject cryptoObject) {
        // Created before the permission check. Without USE_FINGERPRINT the method returns
        // silently, no scan starts and no callback fires.
        cancellationSignal = new CancellationSignal();

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fingerprintManager.authenticate(cryptoObject,cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        Toast.makeText(context,
                errString,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationFailed() {
        // Fires for a valid but unrecognised finger. The scan keeps running, so this can repeat.
        Toast.makeText(context,
                "Authentication failed",
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Toast.makeText(context,
                helpString,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        Toast.makeText(context,
                "Success!",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Nulling the signal makes repeat calls do nothing.
     */
    public void stopListening(){
        if(cancellationSignal!=null){
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }


}
