/*
 * Gives SLF4J the marker factory held in SlsLog4jSlf4jSingletons, through one binder created when
 * the class loads. It also reports that factory's runtime class name.
 */
package org.slf4j.impl;

import com.palantir.sls.logging.log4j.slf4j.SlsLog4jSlf4jSingletons;

import org.slf4j.IMarkerFactory;
import org.slf4j.spi.MarkerFactoryBinder;

@Deprecated
public final class StaticMarkerBinder implements MarkerFactoryBinder {
    public static final StaticMarkerBinder SINGLETON = new StaticMarkerBinder();

    private static final IMarkerFactory MARKER_FACTORY = SlsLog4jSlf4jSingletons.MARKER_FACTORY;

    /**
     * Static fields are set in the order they are written, so this must stay below MARKER_FACTORY
     * or it would read null.
     */
    private static final String MARKER_FACTORY_STRING = MARKER_FACTORY.getClass().getName();

    public static StaticMarkerBinder getSingleton() {
        return SINGLETON;
    }

    @Override
    public IMarkerFactory getMarkerFactory() {
        return MARKER_FACTORY;
    }

    @Override
    public String getMarkerFactoryClassStr() {
        return MARKER_FACTORY_STRING;
    }
}
