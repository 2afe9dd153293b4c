/*
 * Stand-in for React Native's com.facebook.react.uimanager.annotations.ReactProp (RN 0.57).
 * The real runtime hosts a JavaScript engine that cannot run on this JVM; this plain stand-in keeps
 * only the member the app's code uses (name).
 */
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a view manager method as the setter of one JS prop. The method takes the view and the
 * prop's value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {

    /**
     * @return the prop name JS uses
     */
    String name();
}
