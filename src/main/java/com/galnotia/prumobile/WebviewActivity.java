package com.galnotia.prumobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.galnotia.prumobile.util.DatabaseHelper;

/**
 * Stand-alone web screen started by WebviewModule. With WEBVIEW_DESTINATION "LOGIN" it hosts a
 * {@link MyPrudentialFragment} that logs in with the API from MY_PRUDENTIAL_API and the id and
 * password WebviewModule stored just before; otherwise it hosts a {@link WebviewFragment} with
 * the member site.
 */
public class WebviewActivity extends AppCompatActivity {

    public static final String EXTRA_WEBVIEW_DESTINATION = "WEBVIEW_DESTINATION";
    public static final String EXTRA_MY_PRUDENTIAL_TITLE = "MY_PRUDENTIAL_TITLE";
    public static final String EXTRA_MY_PRUDENTIAL_API = "MY_PRUDENTIAL_API";

    public static final String DESTINATION_LOGIN = "LOGIN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // After a re-creation the fragment manager restores the hosted fragment itself.
        if (savedInstanceState != null) {
            return;
        }

        Intent intent = getIntent();
        Fragment fragment;
        String tag;
        if (DESTINATION_LOGIN.equals(intent.getStringExtra(EXTRA_WEBVIEW_DESTINATION))) {
            // MyPrudentialFragment writes the id and password it is given back to the database,
            // so it gets the values WebviewModule stored rather than empty ones.
            DatabaseHelper databaseHelper = DatabaseHelper.getHelper();
            fragment = MyPrudentialFragment.newInstance(intent.getStringExtra(EXTRA_MY_PRUDENTIAL_TITLE),
                    intent.getIntExtra(EXTRA_MY_PRUDENTIAL_API, 0),
                    databaseHelper.getXmlFromDatabase("id"),
                    databaseHelper.getXmlFromDatabase("p"),
                    null);
            tag = MyPrudentialFragment.MY_PRUDENTIAL_FRAGMENT_TAG;
        } else {
            fragment = new WebviewFragment();
            tag = "WEBVIEW";
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.webview_container, fragment, tag).commit();
    }
}
