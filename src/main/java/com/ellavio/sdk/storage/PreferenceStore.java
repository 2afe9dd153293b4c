package com.ellavio.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the SDK stores. Each store keeps its values in its own SharedPreferences file of the
 * application context that the last init(Context) of any store gave. A store's instance exists
 * without a context, so a component built before init runs (BeaconService's field initializer)
 * can already hold it; the file is opened when a value is read or written.
 */
abstract class PreferenceStore {

    private static volatile Context appContext;

    private final String fileName;

    PreferenceStore(String fileName) {
        this.fileName = fileName;
    }

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    SharedPreferences prefs() {
        return appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    SharedPreferences.Editor edit() {
        return prefs().edit();
    }
}
