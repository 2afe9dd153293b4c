/*
 * Stand-in for react-native-navigation's com.reactnativenavigation.react.ReactGateway (2.x).
 * React Native hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes. SoLoader is the real
 * library.
 */
package com.reactnativenavigation.react;

import android.app.Application;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.reactnativenavigation.NavigationActivity;

/**
 * Connects the NavigationActivity to the app's ReactNativeHost.
 */
public class ReactGateway {

    private final ReactNativeHost host;

    public ReactGateway(Application application, boolean isDebug, ReactNativeHost host) {
        SoLoader.init(application, false);
        this.host = host;
    }

    public ReactNativeHost getReactNativeHost() {
        return host;
    }

    /**
     * Makes the activity the React context's current one and builds the context (once): every
     * package is asked for its native modules and view managers.
     */
    public void onActivityCreated(NavigationActivity activity) {
        ReactInstanceManager reactInstanceManager = host.getReactInstanceManager();
        reactInstanceManager.onHostResume(activity);
        reactInstanceManager.createReactContextInBackground();
    }
}
