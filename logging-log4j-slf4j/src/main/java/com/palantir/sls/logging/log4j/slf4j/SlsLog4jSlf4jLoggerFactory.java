/*
 * Hands out SLF4J loggers, building one adapter per name on first request and caching it. Each
 * adapter wraps the log4j logger of that name from the current log4j context.
 */
package com.palantir.sls.logging.log4j.slf4j;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/** Hands out one SLF4J logger per name, each over the log4j logger of that name. */
public class SlsLog4jSlf4jLoggerFactory implements ILoggerFactory {
    private final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<>();

    public SlsLog4jSlf4jLoggerFactory() {}

    @Override
    public Logger getLogger(String name) {
        // computeIfAbsent keeps a single adapter per name even when threads race. SLF4J's root
        // logger name is mapped to log4j's root name, so both reach the same root logger.
        return loggers.computeIfAbsent(name, key -> new SlsLog4jSlf4jLogger(
                key,
                LogManager.getContext(false)
                        .getLogger(Logger.ROOT_LOGGER_NAME.equals(key) ? LogManager.ROOT_LOGGER_NAME : key)));
    }
}
