/*
 * Stand-in for React Native's com.facebook.react.ReactInstanceManager (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code and its host need, with the real names and shapes. No JS is run:
 * building the context means creating the ReactApplicationContext and asking every ReactPackage for
 * its native modules and view managers, which are then kept as JS would see them.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.CatalystInstanceImpl;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the React context once and keeps the native modules and view managers of the packages.
 */
public class ReactInstanceManager {

    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private final Map<String, ViewManager> mViewManagers = new LinkedHashMap<>();
    private ReactContext mCurrentReactContext;
    private Activity mCurrentActivity;
    private boolean mHasStartedCreatingInitialContext;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        mApplicationContext = applicationContext;
        mPackages = packages;
    }

    /**
     * Builds the React context. The real one does this on a background thread and loads the JS
     * bundle; the stand-in does it at once on the calling thread, and only once.
     */
    public void createReactContextInBackground() {
        if (mHasStartedCreatingInitialContext) {
            return;
        }
        mHasStartedCreatingInitialContext = true;

        ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext);
        if (mCurrentActivity != null) {
            reactContext.onHostResume(mCurrentActivity);
        }

        List<NativeModule> nativeModules = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            nativeModules.addAll(reactPackage.createNativeModules(reactContext));
        }
        reactContext.initializeWithInstance(new CatalystInstanceImpl(nativeModules));

        for (ReactPackage reactPackage : mPackages) {
            for (ViewManager viewManager : reactPackage.createViewManagers(reactContext)) {
                mViewManagers.put(viewManager.getName(), viewManager);
            }
        }
        mCurrentReactContext = reactContext;
    }

    /**
     * Makes the activity the current one of the React context (now, or when it is built).
     */
    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    /**
     * @return the React context, or null before createReactContextInBackground has run
     */
    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /**
     * @return the view manager known to JS by that name, or null. The real one creates managers of
     * on-demand packages here; the stand-in hands out the one its package created with the context.
     */
    public ViewManager createViewManager(String viewManagerName) {
        return mViewManagers.get(viewManagerName);
    }

    /**
     * @return the names JS knows the view managers by, in package order, or null before the
     * context is built
     */
    public List<String> getViewManagerNames() {
        if (mCurrentReactContext == null) {
            return null;
        }
        return new ArrayList<>(mViewManagers.keySet());
    }
}
