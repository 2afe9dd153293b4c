package com.galnotia.prumobile.start;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric as the device the app runs on: before the application is created, the device's
 * Android Keystore (the stand-in provider in stubs/) is installed inside the sandbox, as a
 * phone provides it to every app. Used by the start and the app's tests.
 */
public class DeviceRunner extends RobolectricTestRunner {

    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        bootstrappedMethod.getDeclaringClass().getClassLoader()
                .loadClass("com.galnotia.stubs.keystore.AndroidKeyStoreProvider")
                .getMethod("install").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
