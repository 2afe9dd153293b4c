/*
 * React Native native module, registered under the name DeepLinkHandler, that resolves a deep link
 * URL by returning it to JavaScript in a map whose body is always "login".
 */
package com.galnotia.prumobile;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class DeepLinkHandlerModule extends ReactContextBaseJavaModule {

    public DeepLinkHandlerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void handleDeepLinkURL(String url, Promise promise) {
        // The promise resolves at once and never rejects, whatever the url holds.
        WritableMap deepLinkResult = Arguments.createMap();
        deepLinkResult.putString("url",url);
        deepLinkResult.putString("body", "login");

        promise.resolve(deepLinkResult);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string, so renaming it breaks those
        // lookups.
        return "DeepLinkHandler";
    }
}
