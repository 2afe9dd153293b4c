/*
 * Stand-in for React Native's com.facebook.react.bridge.CatalystInstance (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes.
 */
package com.facebook.react.bridge;

import java.util.Collection;

/**
 * The bridge between Java and the JS engine: here only its registry of native modules.
 */
public interface CatalystInstance {

    /**
     * @return the registered module that is an instance of the given class, or null
     */
    <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface);

    /**
     * @return every registered native module, in registration order
     */
    Collection<NativeModule> getNativeModules();
}
