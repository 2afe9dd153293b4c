/*
 * An activity that only runs the parent onCreate and, if a flag string parses to true, sets
 * FLAG_SECURE on its window to block screenshots and screen recording.
 */
package com.galnotia.prumobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // parseBoolean returns true only for "true", ignoring case; any other text gives false.
        boolean isProductionEnv = Boolean.parseBoolean("false");
        if (isProductionEnv) {
            // true => FLAG_SECURE
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

}
