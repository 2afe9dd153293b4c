/*
 * Stand-in for react-native-navigation's com.reactnativenavigation.react.NavigationReactNativeHost
 * (2.x). React Native hosts a JavaScript engine that cannot run on this JVM; this plain stand-in
 * keeps only the members the app's code uses, with the real names and shapes. The library's own
 * navigation package (JS-driven screens) is not registered.
 */
package com.reactnativenavigation.react;

import android.app.Application;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.List;

/**
 * The ReactNativeHost of a react-native-navigation app: the app's packages.
 */
public class NavigationReactNativeHost extends ReactNativeHost {

    private final boolean isDebug;
    private final List<ReactPackage> additionalReactPackages;

    public NavigationReactNativeHost(Application application, boolean isDebug, List<ReactPackage> additionalReactPackages) {
        super(application);
        this.isDebug = isDebug;
        this.additionalReactPackages = additionalReactPackages;
    }

    @Override
    public boolean getUseDeveloperSupport() {
        return isDebug;
    }

    @Override
    protected List<ReactPackage> getPackages() {
        return additionalReactPackages;
    }
}
