/*
 * Stand-in for React Native's com.facebook.react.uimanager.ViewManager (RN 0.57; the real one also
 * has a shadow node type parameter, which the stand-in has no use for).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the members the app's code uses, with the real names and shapes, plus
 * updateProperties(view, name, value), a stand-in way to apply one prop as JS would set it.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Creates the native views of one JS component, known to JS by getName(), and sets their props
 * through its {@link ReactProp} methods.
 */
public abstract class ViewManager<T extends View> extends BaseJavaModule {

    /**
     * Creates a view for the component, as RN does when JS renders it.
     */
    public final T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /**
     * @return the component name JS uses
     */
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /**
     * Stand-in only: applies one prop as JS would set it. Finds the method annotated
     * {@code @ReactProp(name = name)} in this class or a superclass and calls it with the view and
     * the value, unconverted. The real RN does this through its generated props setters, from the
     * props map JS sends; like it, a prop with no setter is ignored.
     */
    public void updateProperties(T view, String name, Object value) {
        for (Class<?> cls = getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                ReactProp prop = method.getAnnotation(ReactProp.class);
                if (prop != null && prop.name().equals(name)) {
                    method.setAccessible(true);
                    try {
                        method.invoke(this, view, value);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new RuntimeException("Error while updating property '" + name
                                + "' of a view managed by: " + getName(), e);
                    }
                    return;
                }
            }
        }
    }
}
