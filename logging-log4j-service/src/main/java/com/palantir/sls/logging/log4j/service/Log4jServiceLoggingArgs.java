package com.palantir.sls.logging.log4j.service;

import com.codahale.metrics.MetricRegistry;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.log4j.OutputType;
import com.palantir.sls.logging.log4j.ServiceLogTagProducer;
import com.palantir.sls.logging.redaction.StackTraceElementRedactor;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.util.Optional;

import org.immutables.value.Value;

@Value.Immutable
public interface Log4jServiceLoggingArgs {

    /** Set to true if you want to log to standard out instead of the service log file. */
    boolean useConsole();

    /**
     * @deprecated Please use {@link Log4jServiceLoggingArgs#taggedMetricRegistry()} instead.
     */
    @Deprecated
    Optional<MetricRegistry> metricRegistry();

    /**
     * Registry to publish the {@link com.palantir.sls.logging.log4j.Log4jLoggingMetrics} to.
     */
    Optional<TaggedMetricRegistry> taggedMetricRegistry();

    /**
     * Entity used for the envelope of wrapped logs.
     */
    Optional<Entity> entity();

    /**
     * Defaults to true exactly when an entity is set; setting it explicitly overrides that.
     */
    @Value.Default
    default boolean produceWrappedLogs() {
        return entity().isPresent();
    }

    /**
     * Producer of the tags added to service logs.
     */
    Optional<ServiceLogTagProducer> tags();

    /**
     * Defaults to JSON; the layout used by Log4jServiceLogging never reads it.
     */
    @Deprecated
    @Value.Default
    default OutputType outputType() {
        return OutputType.JSON;
    }

    @Value.Default
    default StackTraceElementRedactor redactor() {
        return StackTraceElementRedactor.REDACT_NOTHING;
    }

    static Builder builder() {
        return new Builder();
    }

    class Builder extends ImmutableLog4jServiceLoggingArgs.Builder {}
}
