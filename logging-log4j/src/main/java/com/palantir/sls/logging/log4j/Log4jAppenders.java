/*
 * Static helpers for building a minimal programmatic Log4j setup: a configuration whose root
 * logger is off, one non-additive logger per name that references an appender of that same name,
 * console appenders with a caller-chosen layout, and a gauge of async queue depth. Callers create
 * the configuration first, since the logger config, the appenders and the registration all take
 * it.
 */
package com.palantir.sls.logging.log4j;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.async.AsyncLoggerContext;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.jmx.RingBufferAdmin;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * Functions for reusing some simple key pieces from the default flow for doing our object logging in log4j.
 */
final class Log4jAppenders {

    private Log4jAppenders() {
        // Prevent instantiation.
    }

    static Configuration createConfiguration(String configurationName, LoggerContext loggerContext) {
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder()
                .setConfigurationName(configurationName)
                .setStatusLevel(StatusLogger.getLogger().getLevel());
        // With the root logger at OFF, only loggers added through createLoggerConfig emit
        // anything.
        builder.add(builder.newRootLogger(Level.OFF));
        builder.setLoggerContext(loggerContext);
        return builder.build();
    }

    static LoggerConfig createLoggerConfig(Configuration configuration, String loggerName) {
        // Accepts every level and skips location capture. The single appender ref uses loggerName,
        // so the appender added later must have that same name to receive events.
        return LoggerConfig.newBuilder()
                .withAdditivity(false) // Don't pass events up to parent loggers
                .withLevel(Level.ALL)
                .withLoggerName(loggerName)
                .withIncludeLocation("false")
                .withRefs(new AppenderRef[] {AppenderRef.createAppenderRef(loggerName, null, null)})
                .withConfig(configuration)
                .build();
    }

    /**
     * The appender is registered on the configuration and also attached directly to the logger
     * config, with no level or filter of its own.
     */
    static void addAppender(LoggerConfig loggerConfig, Configuration configuration, Appender appender) {
        configuration.addAppender(appender);
        loggerConfig.addAppender(appender, null, null);
    }

    /**
     * setFollow(true) makes the appender write to whatever System.out currently is, even after
     * System.setOut replaces it.
     */
    static Appender createConsoleAppender(String name, Configuration configuration, Layout<?> layout) {
        return ConsoleAppender.newBuilder()
                .setName(name)
                .setConfiguration(configuration)
                .setLayout(layout)
                .setFollow(true)
                .build();
    }

    /**
     * Registers a queue gauge tagged with the type that reads used ring buffer slots as size minus
     * remaining capacity: 1024 - 1000 gives 24 queued events.
     */
    static void registerContextMetrics(AsyncLoggerContext context, Log4jLoggingMetrics metrics, String type) {
        RingBufferAdmin ringBufferAdmin = context.createRingBufferAdmin();
        metrics.queue()
                .type(type)
                .build(() -> ringBufferAdmin.getBufferSize() - ringBufferAdmin.getRemainingCapacity());
    }
}
