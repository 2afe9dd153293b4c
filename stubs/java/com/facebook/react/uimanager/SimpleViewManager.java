/*
 * Stand-in for React Native's com.facebook.react.uimanager.SimpleViewManager (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses. The real one sits on BaseViewManager, whose common props
 * (background colour, opacity, ...) the app does not set; the stand-in has none of them.
 */
package com.facebook.react.uimanager;

import android.view.View;

/**
 * A view manager for a view whose layout JS does not need to measure.
 */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
