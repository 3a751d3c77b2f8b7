package com.palantir.sls.logging.log4j.slf4j;

import org.slf4j.IMarkerFactory;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.spi.MDCAdapter;

/** The one marker factory, logger factory and MDC adapter that both SLF4J 1.7 and 2.0 bind to. */
public final class SlsLog4jSlf4jSingletons {
    /**
     * Static final fields, created once at class initialization, so every binding path shares the
     * same instances.
     */
    public static final IMarkerFactory MARKER_FACTORY = new BasicMarkerFactory();
    public static final SlsLog4jSlf4jLoggerFactory LOGGER_FACTORY = new SlsLog4jSlf4jLoggerFactory();
    public static final MDCAdapter MDC_ADAPTER = new SlsLog4jSlf4jMdcAdapter();

    private SlsLog4jSlf4jSingletons() {}
}
