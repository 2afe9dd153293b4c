/*
 * Stand-in for React Native's com.facebook.react.bridge.Promise (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes.
 */
package com.facebook.react.bridge;

/**
 * The JS promise a @ReactMethod settles: it is resolved or rejected once.
 */
public interface Promise {

    /**
     * Resolves the promise with a value (a WritableMap, String, Boolean, number or null).
     */
    void resolve(Object value);

    /**
     * Rejects the promise with an error code and a message.
     */
    void reject(String code, String message);
}
