package org.slf4j.impl;

import com.palantir.sls.logging.log4j.slf4j.SlsLog4jSlf4jSingletons;

import org.slf4j.spi.MDCAdapter;

@Deprecated
public final class StaticMDCBinder {
    public static final StaticMDCBinder SINGLETON = new StaticMDCBinder();

    /**
     * The adapter is read from the shared holder when this class initializes, so getMDCA never
     * returns a different instance.
     */
    private static final MDCAdapter MDC_ADAPTER = SlsLog4jSlf4jSingletons.MDC_ADAPTER;

    /**
     * Computed once, and requires the adapter to be non-null when this class loads.
     */
    private static final String MDC_ADAPTER_NAME = MDC_ADAPTER.getClass().getName();

    private StaticMDCBinder() {}

    public static StaticMDCBinder getSingleton() {
        return SINGLETON;
    }

    /**
     * Expected to return the {@link MDCAdapter} instance. This value is expected to be non-null.
     *
     * @return MDCAdapter
     */
    public MDCAdapter getMDCA() {
        return MDC_ADAPTER;
    }

    public String getMDCAdapterClassStr() {
        return MDC_ADAPTER_NAME;
    }
}
