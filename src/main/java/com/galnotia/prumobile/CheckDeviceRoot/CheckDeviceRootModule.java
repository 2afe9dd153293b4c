/*
 * Exposes to React Native, under the name CheckDeviceRootModule, a root check delegated to
 * RootPermissionManager and a call that ends the app's own process.
 */
package com.galnotia.prumobile.CheckDeviceRoot;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CheckDeviceRootModule extends ReactContextBaseJavaModule {


    public CheckDeviceRootModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void checkIsRooted(Callback callback){
        try{
            boolean result = RootPermissionManager.isRootPermissionGranted();
            // Success passes only the boolean.
            callback.invoke(result);
        }catch(Exception e){
            // Failure passes the exception text first and null second, so the two outcomes differ
            // in the type of the first argument.
            callback.invoke(e.toString(),null);
        }
    }

    @ReactMethod
    public void killApp(){
        // Kills this process by its own pid, so no callback is sent and nothing after it runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public String getName() {
        return "CheckDeviceRootModule";
    }
}
