/*
 * Gives Log4j a context factory that ignores caller, class loader and config location and hands
 * back the one shared context from InternalBasicAsyncContextSelector. Its shutdown and
 * removeContext overrides do nothing.
 */
package com.palantir.sls.logging.log4j.service;

import java.net.URI;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.impl.Log4jContextFactory;

public final class InternalBasicAsyncContextFactory extends Log4jContextFactory {

    public InternalBasicAsyncContextFactory() {
        super(new InternalBasicAsyncContextSelector());
    }

    /**
     * Does nothing, so a shutdown request leaves the shared context running.
     */
    @Override
    public void shutdown(String fqcn, ClassLoader loader, boolean currentContext, boolean allContexts) {}

    @Override
    public boolean hasContext(final String fqcn, final ClassLoader loader, final boolean currentContext) {
        // Reports false even after the shared context exists.
        return false;
    }

    @Override
    public LoggerContext getContext(
            final String fqcn, final ClassLoader loader, final Object externalContext, final boolean currentContext) {
        return InternalBasicAsyncContextSelector.get();
    }

    @Override
    public LoggerContext getContext(
            final String fqcn,
            final ClassLoader loader,
            final Object externalContext,
            final boolean currentContext,
            final URI configLocation,
            final String name) {
        // configLocation and name are ignored; the selector's get() starts the context with its
        // default configuration on the first call.
        return InternalBasicAsyncContextSelector.get();
    }

    @Override
    public void removeContext(final org.apache.logging.log4j.spi.LoggerContext context) {}

    @Override
    public boolean isClassLoaderDependent() {
        // One context serves every class loader.
        return false;
    }
}
