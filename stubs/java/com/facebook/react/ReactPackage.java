/*
 * Stand-in for React Native's com.facebook.react.ReactPackage (RN 0.57, before AndroidX).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

/**
 * A set of native modules and view managers that the app hands to React Native. The instance
 * manager asks each package for both when it builds the React context.
 */
public interface ReactPackage {

    /**
     * @return the native modules this package adds to the bridge
     */
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    /**
     * @return the view managers this package adds, each known to JS by its getName()
     */
    List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
