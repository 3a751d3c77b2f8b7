package com.palantir.sls.logging.log4j.service;

import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.log4j.ServiceLogTagProducer;
import com.palantir.sls.logging.redaction.StackTraceElementRedactor;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.util.Optional;

import org.immutables.value.Value;

/**
 * Only the redactor has a default; every other non-Optional field must be set before build()
 * succeeds.
 */
@Value.Immutable
public interface Log4jLoggingArgs {

    /** Set to true if you want to log to standard out instead of the service log file. */
    boolean useConsole();

    /**
     * Registry to publish the {@link com.palantir.sls.logging.log4j.Log4jLoggingMetrics} to.
     */
    Optional<TaggedMetricRegistry> taggedMetricRegistry();

    /**
     * Required here although optional in Log4jServiceLoggingArgs; initializeAll also hands it to
     * the SLS subscribers.
     */
    Entity entity();

    /**
     * Passed straight through by initializeAll, unlike Log4jServiceLoggingArgs, where it defaults
     * from the entity.
     */
    boolean produceWrappedLogs();

    /** Producer of the tags added to service logs. */
    Optional<ServiceLogTagProducer> tags();

    /** Default is {@link StackTraceElementRedactor#REDACT_NOTHING}. */
    @Value.Default
    default StackTraceElementRedactor redactor() {
        return StackTraceElementRedactor.REDACT_NOTHING;
    }

    static Builder builder() {
        return new Builder();
    }

    class Builder extends ImmutableLog4jLoggingArgs.Builder {}
}
