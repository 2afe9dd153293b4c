/*
 * Supplies EncryptForSoapModule to React Native. Each createNativeModules call returns a list
 * holding one new module for the given context, and no view managers are registered.
 */
package com.galnotia.prumobile.EncryptForSoap;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the "EncryptForSoapModule" module.
 */
public class EncryptForSoapPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new EncryptForSoapModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The empty mutable list tells React Native that this package contributes no views.
        List<ViewManager> viewManagers = new ArrayList<>();
        return viewManagers;
    }
}
