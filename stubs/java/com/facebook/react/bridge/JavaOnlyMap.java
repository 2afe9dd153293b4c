/*
 * Stand-in for React Native's com.facebook.react.bridge.JavaOnlyMap (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * A {@link HashMap} backed {@link ReadableMap} and {@link WritableMap}. In the real RN it is meant
 * for tests and Java-only use; here {@link Arguments#createMap()} hands it out, since there is no
 * native (JS engine side) map.
 */
public class JavaOnlyMap implements ReadableMap, WritableMap {

    private final HashMap<String, Object> mBackingMap = new HashMap<>();

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(mBackingMap);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        mBackingMap.put(key, value);
    }

    @Override
    public String toString() {
        return mBackingMap.toString();
    }
}
