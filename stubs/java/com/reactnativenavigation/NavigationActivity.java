/*
 * Stand-in for react-native-navigation's com.reactnativenavigation.NavigationActivity (2.x).
 * React Native hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes. It shows no navigation
 * root (no JS screens run); it only has the React context built for this activity.
 */
package com.reactnativenavigation;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.reactnativenavigation.react.ReactGateway;

/**
 * The single activity of a react-native-navigation app.
 */
public class NavigationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactGateway().onActivityCreated(this);
    }

    /**
     * Back that JS did not handle: the default Activity behaviour.
     */
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * The real one first offers back to JS; with no JS, it goes straight to the default.
     */
    @Override
    public void onBackPressed() {
        invokeDefaultOnBackPressed();
    }

    protected ReactGateway getReactGateway() {
        return app().getReactGateway();
    }

    protected NavigationApplication app() {
        return (NavigationApplication) getApplication();
    }
}
