/*
 * Makes CheckDeviceRootModule available to React Native. When the React host collects native
 * modules, createNativeModules returns one new module bound to the context it is given, and the
 * package adds no views.
 */
package com.galnotia.prumobile.CheckDeviceRoot;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the "CheckDeviceRootModule" module.
 */
public class CheckDeviceRootPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Each call builds a fresh module instance tied to the context passed in.
        modules.add(new CheckDeviceRootModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> viewManagers = new ArrayList<>();
        return viewManagers;
    }
}
