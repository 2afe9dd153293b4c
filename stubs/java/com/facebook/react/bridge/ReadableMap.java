/*
 * Stand-in for React Native's com.facebook.react.bridge.ReadableMap (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * A map passed between Java and JS, read by key.
 */
public interface ReadableMap {

    HashMap<String, Object> toHashMap();
}
