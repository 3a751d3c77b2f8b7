package com.palantir.sls.logging.log4j.service;

import java.net.URI;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;

/**
 * Ignores every configuration source and location, so any file-based log4j configuration is
 * replaced by the console default.
 */
public final class InternalSlsServiceConfigurationFactory extends ConfigurationFactory {

    @Override
    protected String[] getSupportedTypes() {
        // The "*" wildcard makes this factory claim every configuration file type.
        return new String[] {"*"};
    }

    @Override
    public Configuration getConfiguration(LoggerContext _loggerContext, ConfigurationSource _configurationSource) {
        return buildDefaultConfiguration();
    }

    @Override
    public Configuration getConfiguration(LoggerContext _loggerContext, String _name, URI _configLocation) {
        return buildDefaultConfiguration();
    }

    /**
     * Minimal default log4j configuration logging to the console. It is also set again when {@code shutdown} is
     * called, so that {@code initialize} can be called again afterwards.
     */
    static Configuration buildDefaultConfiguration() {
        return Log4jServiceLogging.createConfiguration(
                Log4jServiceLoggingArgs.builder().useConsole(true).build());
    }
}
