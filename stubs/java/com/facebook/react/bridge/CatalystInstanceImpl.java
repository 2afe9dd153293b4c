/*
 * Stand-in for React Native's com.facebook.react.bridge.CatalystInstanceImpl (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the native modules the packages created. The real one also loads the JS bundle into the
 * JS engine, which the stand-in does not have.
 */
public class CatalystInstanceImpl implements CatalystInstance {

    private final List<NativeModule> mNativeModules;

    public CatalystInstanceImpl(List<NativeModule> nativeModules) {
        mNativeModules = new ArrayList<>(nativeModules);
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule nativeModule : mNativeModules) {
            if (nativeModuleInterface.isInstance(nativeModule)) {
                return nativeModuleInterface.cast(nativeModule);
            }
        }
        return null;
    }

    @Override
    public Collection<NativeModule> getNativeModules() {
        return Collections.unmodifiableList(mNativeModules);
    }
}
