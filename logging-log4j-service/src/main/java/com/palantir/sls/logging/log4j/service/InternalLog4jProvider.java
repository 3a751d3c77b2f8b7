/*
 * Registers itself through a generated ServiceLoader entry as a log4j provider; the context
 * factory and the thread context map are each built once per provider instance and returned on
 * every call.
 */
package com.palantir.sls.logging.log4j.service;

import com.google.auto.service.AutoService;

import org.apache.logging.log4j.core.context.internal.GarbageFreeSortedArrayThreadContextMap;
import org.apache.logging.log4j.spi.LoggerContextFactory;
import org.apache.logging.log4j.spi.Provider;
import org.apache.logging.log4j.spi.ThreadContextMap;

/** Overrides the default {@link org.apache.logging.log4j.core.async.AsyncLoggerContextFactory}. */
@AutoService(Provider.class)
public final class InternalLog4jProvider extends Provider {
    private final LoggerContextFactory loggerContextFactory = new InternalBasicAsyncContextFactory();
    private final ThreadContextMap threadContextMap = new GarbageFreeSortedArrayThreadContextMap();

    public InternalLog4jProvider() {
        // Log4j's LogManager picks the provider with the highest priority, so 1200 ranks this one
        // above log4j-core's own provider; "2.6.0" is the API version it declares compatible with.
        super(1200, "2.6.0", InternalBasicAsyncContextFactory.class);
    }

    @Override
    public LoggerContextFactory getLoggerContextFactory() {
        return loggerContextFactory;
    }

    @Override
    public ThreadContextMap getThreadContextMapInstance() {
        return threadContextMap;
    }
}
