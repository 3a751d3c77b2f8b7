/*
 * Lets SLF4J's static binding lookup reach the logger factory held in SlsLog4jSlf4jSingletons,
 * through one binder instance created when the class loads. It also reports a fixed factory class
 * name.
 */
package org.slf4j.impl;

import com.palantir.sls.logging.log4j.slf4j.SlsLog4jSlf4jLoggerFactory;
import com.palantir.sls.logging.log4j.slf4j.SlsLog4jSlf4jSingletons;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

// Checkstyle: This class's name is defined by SLF4J.
@SuppressWarnings({"AbbreviationAsWordInName", "LoggerInitializedWithForeignClass"})
@Deprecated
public final class StaticLoggerBinder implements LoggerFactoryBinder {
    // SLF4J reads this field to check that the binding matches the API version it expects.
    public static String REQUESTED_API_VERSION = "1.7";

    // This is taken from the class literal, not from the instance that getLoggerFactory returns.
    private static final String LOGGER_FACTORY_CLASS_STR =
            SlsLog4jSlf4jLoggerFactory.class.getName();

    private StaticLoggerBinder() {}

    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        // Hands back the shared factory, so every caller gets the same instance.
        return SlsLog4jSlf4jSingletons.LOGGER_FACTORY;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        return LOGGER_FACTORY_CLASS_STR;
    }
}
