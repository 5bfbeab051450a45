/*
 * A Robolectric runner that leaves the jain-sip implementation classes to the JVM's loader. They
 * then come from the same loader as the javax.sip API, so the casts the app's SIP layer makes on
 * headers from the stack succeed. After each test, it calls AppDriver.endProcess inside the test's
 * sandbox, so state from one test's app does not carry into the next.
 */
package com.garsarix.RamiliBaby;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with jain-sip's implementation (gov.nist) loaded beside its API (javax.sip), which
 * Robolectric leaves to the JVM: the app's SIP layer casts the headers that the stack makes. Each
 * test's app process ends with the test (AppDriver.endProcess).
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Keeps gov.nist classes out of Robolectric's instrumenting loader, like javax.sip, so
        // both come from the same loader.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("gov.nist.")
                .build();
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // Loads AppDriver through the test's own class loader, so endProcess works on the
            // sandbox's copies of the app, the reporter and the SIP factory, not the runner's.
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(AppDriver.class.getName())
                    .getMethod("endProcess").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The app's process is ended before Robolectric's own cleanup runs.
        super.afterTest(method, bootstrappedMethod);
    }
}
