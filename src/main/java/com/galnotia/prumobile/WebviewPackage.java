/*
 * Gives React Native two native modules, WebviewModule and WebViewNavModule, each built on the
 * supplied context, together with one view manager, PruWebViewManager. All three are created anew
 * on every call.
 */
package com.galnotia.prumobile;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the web view modules ("PruWebViewManager", "RNTWebViewNavManager") and the
 * "RNTWebView" view manager that hosts the member-site screens.
 */
public class WebviewPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new WebviewModule(reactContext));
        modules.add(new WebViewNavModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> viewManagers = new ArrayList<>();
        // The view manager takes no context here; React Native supplies one each time it creates a
        // view.
        viewManagers.add(new PruWebViewManager());
        return viewManagers;
    }
}
