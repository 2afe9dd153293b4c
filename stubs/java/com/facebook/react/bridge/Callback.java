/*
 * Stand-in for React Native's com.facebook.react.bridge.Callback (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes.
 */
package com.facebook.react.bridge;

/**
 * A JS function handed to a @ReactMethod; JS may be called back once.
 */
public interface Callback {

    /**
     * Calls the JS function with the given arguments.
     */
    void invoke(Object... args);
}
