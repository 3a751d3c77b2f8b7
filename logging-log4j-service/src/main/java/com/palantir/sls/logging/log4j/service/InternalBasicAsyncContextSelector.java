package com.palantir.sls.logging.log4j.service;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.async.AsyncLoggerContext;
import org.apache.logging.log4j.core.selector.ContextSelector;

public final class InternalBasicAsyncContextSelector implements ContextSelector {

    /**
     * One context for the whole process; the static initializer installs bindings before it is
     * created.
     */
    private static final AsyncLoggerContext context;
    private static final AtomicBoolean started;

    static {
        Log4jServiceLogging.installBindings();

        context = new AsyncLoggerContext("sls-service");
        started = new AtomicBoolean();
    }

    @Override
    public LoggerContext getContext(String _fqcn, ClassLoader _loader, boolean _currentContext) {
        return get();
    }

    @Override
    public LoggerContext getContext(
            final String _fqcn, final ClassLoader _loader, final boolean _currentContext, final URI _configLocation) {
        return get();
    }

    @Override
    public List<LoggerContext> getLoggerContexts() {
        return Collections.singletonList(get());
    }

    @Override
    public void removeContext(LoggerContext _context) {}

    @Override
    public boolean isClassLoaderDependent() {
        return false;
    }

    /**
     * Starts the context lazily on first call with the default configuration.
     */
    static synchronized AsyncLoggerContext get() {
        // The cheap get() skips the compare-and-set after startup; only the thread winning the
        // swap calls start, and the lock holds other threads until that start has finished.
        if (!started.get() && started.compareAndSet(false, true)) {
            // The compare and set ensures only one thread starts the context.
            context.start(InternalSlsServiceConfigurationFactory.buildDefaultConfiguration());
        }
        return context;
    }
}
