/*
 * Stand-in for React Native's com.facebook.react.bridge.Arguments (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes.
 */
package com.facebook.react.bridge;

/**
 * Factory of the maps native modules pass to JS.
 */
public class Arguments {

    /**
     * @return a new empty map. The real one makes a native (JS engine side) map; the stand-in
     * makes a {@link JavaOnlyMap}.
     */
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
