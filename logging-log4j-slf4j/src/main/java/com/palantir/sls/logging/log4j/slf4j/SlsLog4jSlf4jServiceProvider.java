/*
 * Lets SLF4J 2 find this binding as a service provider. It returns the instances held in
 * SlsLog4jSlf4jSingletons, so every caller shares one logger factory, marker factory and MDC
 * adapter.
 */
package com.palantir.sls.logging.log4j.slf4j;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

/** The binding for SLF4J 2, which ignores the static binders: it hands out the same singletons. */
public class SlsLog4jSlf4jServiceProvider implements SLF4JServiceProvider {

    public SlsLog4jSlf4jServiceProvider() {}

    @Override
    public ILoggerFactory getLoggerFactory() {
        return SlsLog4jSlf4jSingletons.LOGGER_FACTORY;
    }

    @Override
    public IMarkerFactory getMarkerFactory() {
        return SlsLog4jSlf4jSingletons.MARKER_FACTORY;
    }

    @Override
    public MDCAdapter getMDCAdapter() {
        return SlsLog4jSlf4jSingletons.MDC_ADAPTER;
    }

    @Override
    public String getRequestedApiVersion() {
        return "2.0";
    }

    /**
     * Nothing to set up here, because the returned instances are created when the singleton holder
     * class is initialised.
     */
    @Override
    public void initialize() {}
}
