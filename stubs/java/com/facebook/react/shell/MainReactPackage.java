/*
 * Stand-in for React Native's com.facebook.react.shell.MainReactPackage (RN 0.57).
 * The real package registers the core native modules and view managers that JS code in RN uses
 * (networking, storage, Image, Text, ...); those are JS-engine side pieces that do not run on this
 * JVM, so the stand-in registers none.
 */
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class MainReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
