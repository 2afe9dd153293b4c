/*
 * Base fragment that logs onResume and onStart, and calls the empty updateTopBar hook on each
 * start, since isInit is private and never cleared.
 */
package com.galnotia.prumobile.view;

import android.support.v4.app.Fragment;

import com.galnotia.prumobile.util.Log;

/**
 * Base view behaviors for life cycle support
 */
public class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";
    private boolean isInit = true;
    protected String title = "";

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();

        if(isInit) {
            updateTopBar();
        }
    }

    /**
     * Does nothing here; subclasses override it to refresh the top bar when the fragment starts.
     */
    public void updateTopBar() {

    }
}
