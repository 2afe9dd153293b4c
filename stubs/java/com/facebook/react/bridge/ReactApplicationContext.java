/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes.
 */
package com.facebook.react.bridge;

import android.content.Context;

/**
 * The React context over the application context, handed to packages and native modules.
 */
public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
