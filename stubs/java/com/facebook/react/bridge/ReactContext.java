/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactContext (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes. JS modules are not backed
 * by JS: the device event emitter keeps what is emitted, readable through getEmittedEvents(), which
 * the real RN does not have.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A Context that also reaches the native modules, the JS modules and the current activity.
 */
public class ReactContext extends ContextWrapper {

    private final List<EmittedEvent> mEmittedEvents = new ArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mDeviceEventEmitter =
            new DeviceEventManagerModule.RCTDeviceEventEmitter() {
                @Override
                public void emit(String eventName, Object data) {
                    synchronized (mEmittedEvents) {
                        mEmittedEvents.add(new EmittedEvent(eventName, data));
                    }
                }
            };

    private CatalystInstance mCatalystInstance;
    private WeakReference<Activity> mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Sets the bridge whose native modules this context hands out.
     */
    public void initializeWithInstance(CatalystInstance catalystInstance) {
        mCatalystInstance = catalystInstance;
    }

    public CatalystInstance getCatalystInstance() {
        return mCatalystInstance;
    }

    /**
     * @return the JS module for the interface. The stand-in has one, the
     * {@link DeviceEventManagerModule.RCTDeviceEventEmitter}, which keeps every event for
     * {@link #getEmittedEvents()}.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(mDeviceEventEmitter);
        }
        throw new IllegalArgumentException("No JS module " + jsInterface.getName() + " in this stand-in");
    }

    /**
     * @return the registered native module that is an instance of the class, or null
     */
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        return mCatalystInstance.getNativeModule(nativeModuleInterface);
    }

    /**
     * Makes the activity the current one.
     */
    public void onHostResume(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    /**
     * @return the activity the React app currently runs in, or null
     */
    public Activity getCurrentActivity() {
        if (mCurrentActivity == null) {
            return null;
        }
        return mCurrentActivity.get();
    }

    /**
     * Starts an activity for a result from the current activity.
     */
    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        getCurrentActivity().startActivityForResult(intent, code, bundle);
        return true;
    }

    /**
     * Stand-in only, not in the real RN: the events emitted through this context's
     * RCTDeviceEventEmitter, oldest first, i.e. what JS listeners would have received.
     */
    public List<EmittedEvent> getEmittedEvents() {
        synchronized (mEmittedEvents) {
            return new ArrayList<>(mEmittedEvents);
        }
    }

    /**
     * Stand-in only: one RCTDeviceEventEmitter.emit(eventName, data) call.
     */
    public static final class EmittedEvent {

        private final String mName;
        private final Object mData;

        EmittedEvent(String name, Object data) {
            mName = name;
            mData = data;
        }

        /**
         * @return the event name JS listens for
         */
        public String getName() {
            return mName;
        }

        /**
         * @return the data as emitted: a WritableMap, a String, or null
         */
        public Object getData() {
            return mData;
        }

        @Override
        public String toString() {
            return mName + " " + mData;
        }
    }
}
