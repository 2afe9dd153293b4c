/*
 * Stand-in for React Native's com.facebook.react.ReactNativeHost (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes. No JS is loaded.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Holds the app's ReactInstanceManager, created on first use from getPackages().
 */
public abstract class ReactNativeHost {

    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    /**
     * Get the current ReactInstanceManager, creating it on the first call.
     */
    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = createReactInstanceManager();
        }
        return mReactInstanceManager;
    }

    protected ReactInstanceManager createReactInstanceManager() {
        return new ReactInstanceManager(mApplication, getPackages());
    }

    /**
     * The name of the JS bundle's entry module. The stand-in runs no JS, so it only keeps the
     * override point the app uses.
     */
    protected String getJSMainModuleName() {
        return "index.android";
    }

    /**
     * Whether the developer support (dev server, red box) would be on.
     */
    public abstract boolean getUseDeveloperSupport();

    /**
     * The packages whose native modules and view managers the instance manager registers.
     */
    protected abstract List<ReactPackage> getPackages();
}
