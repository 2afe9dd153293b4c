/*
 * Stand-in for React Native's com.facebook.react.bridge.BaseJavaModule (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes.
 */
package com.facebook.react.bridge;

/**
 * Base of Java native modules: JS calls their methods annotated with {@link ReactMethod}.
 */
public abstract class BaseJavaModule implements NativeModule {
}
