/*
 * Stand-in for React Native's com.facebook.react.bridge.WritableMap (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes.
 */
package com.facebook.react.bridge;

/**
 * A map Java fills to hand to JS.
 */
public interface WritableMap extends ReadableMap {

    void putBoolean(String key, boolean value);

    void putString(String key, String value);
}
