/*
 * Stand-in for React Native's com.facebook.react.bridge.JavaScriptModule (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes.
 */
package com.facebook.react.bridge;

/**
 * Marker of interfaces whose methods stand for JS functions that Java code calls.
 */
public interface JavaScriptModule {
}
