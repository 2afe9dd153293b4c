/*
 * Stand-in for React Native's com.facebook.react.bridge.NativeModule (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes.
 */
package com.facebook.react.bridge;

/**
 * A Java module whose @ReactMethod methods JS can call, known to JS by getName().
 */
public interface NativeModule {

    /**
     * @return the name JS uses to reach this module
     */
    String getName();
}
