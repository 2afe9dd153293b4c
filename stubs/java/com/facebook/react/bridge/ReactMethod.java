/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactMethod (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes.
 */
package com.facebook.react.bridge;

import java.lang.annotation.Retention;

import static java.lang.annotation.RetentionPolicy.RUNTIME;

/**
 * Marks a native module method that JS can call.
 */
@Retention(RUNTIME)
public @interface ReactMethod {
}
