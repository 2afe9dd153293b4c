/*
 * Stand-in for react-native-navigation's com.reactnativenavigation.NavigationApplication (2.x).
 * React Native hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes.
 */
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.reactnativenavigation.react.NavigationReactNativeHost;
import com.reactnativenavigation.react.ReactGateway;

import java.util.List;

/**
 * The Application of a react-native-navigation app. It owns the ReactGateway.
 */
public abstract class NavigationApplication extends Application {

    private ReactGateway reactGateway;

    /**
     * @return the gateway, made by createReactGateway() on the first call
     */
    public ReactGateway getReactGateway() {
        if (reactGateway == null) {
            reactGateway = createReactGateway();
        }
        return reactGateway;
    }

    protected ReactGateway createReactGateway() {
        return new ReactGateway(this, isDebug(),
                new NavigationReactNativeHost(this, isDebug(), createAdditionalReactPackages()));
    }

    public abstract boolean isDebug();

    /**
     * @return the app's packages
     */
    public abstract List<ReactPackage> createAdditionalReactPackages();
}
