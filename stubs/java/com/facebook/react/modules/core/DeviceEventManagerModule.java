/*
 * Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only what the app's code uses: the RCTDeviceEventEmitter interface. Its implementation is the
 * ReactContext's, which keeps the events (see ReactContext.getEmittedEvents()).
 */
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {

    /**
     * The JS side's device event emitter: emit delivers an event to the JS listeners of that name.
     */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {

        void emit(String eventName, Object data);
    }
}
