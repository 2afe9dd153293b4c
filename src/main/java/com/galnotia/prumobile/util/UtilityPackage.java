/*
 * Builds the two native modules on the context it is handed, UtilityModule first, and returns no
 * view managers, so this package adds no native views.
 */
package com.galnotia.prumobile.util;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the "UtilityManager" and "WAStickerManager" modules.
 */
public class UtilityPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list and the modules in it are new on every call, so each React context gets its own
        // module instances.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new UtilityModule(reactContext));
        modules.add(new WAStickerModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> viewManagers = new ArrayList<>();
        return viewManagers;
    }
}
