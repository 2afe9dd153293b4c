/*
 * A title-less, full-width, centered dialog built from the dialog_fingerprint layout, with a
 * cancel button and an error text view, wrapping a FingerprintAuthManager. It does not start a
 * scan itself. Any click dismisses it, and when its window detaches it stops the manager's scan,
 * so every way of closing it ends listening.
 */
package com.galnotia.prumobile.Fingerprint;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotia.prumobile.R;

public class FingerprintDialog extends Dialog implements View.OnClickListener {

    public Activity mActivity;
    public Button cancelBtn;
    public TextView errorMsgTv;
    public Dialog d;
    private FingerprintAuthManager mFingerprintManager;

    public FingerprintDialog(Activity a, FingerprintAuthManager fp){
        super(a);
        this.mActivity = a;
        this.mFingerprintManager = fp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is added
        // throws.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutInflater().inflate(R.layout.dialog_fingerprint, null));

        Window window = getWindow();
        // Set after the content exists so the window spans the screen width and wraps its height.
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        cancelBtn = (Button) findViewById(R.id.fingerprint_cancelButton);
        errorMsgTv = (TextView) findViewById(R.id.fingerprint_errorTextView);

        cancelBtn.setOnClickListener(this);
    }

    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // Runs however the dialog closes, so the sensor is not left listening.
        mFingerprintManager.stopListening();
    }


    @Override
    public void onClick(View v) {
        // Both branches dismiss, so the result does not depend on which view was clicked.
        switch (v.getId()) {
            case R.id.fingerprint_cancelButton:
                dismiss();
                break;
            default:
                dismiss();
                break;
        }

    }


}
