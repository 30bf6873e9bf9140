package com.dravovan.mc;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.net.URI;

import mcbackend.Backend;

/**
 * Robolectric runner that keeps the backend replacement outside the sandbox: one server for the
 * whole run, at the address of the mc.servidor setting, with its data reset before every test.
 */
public class McRunner extends RobolectricTestRunner {
    private static Backend backend;

    public McRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("mcbackend").build();
    }

    @Override
    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        try {
            if (backend == null) {
                backend = Backend.start(URI.create(System.getProperty("mc.servidor")).getPort());
            }
            backend.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.runChild(method, notifier);
    }
}
