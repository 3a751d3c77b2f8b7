package com.palantir.sls.logging.log4j;

import com.palantir.sls.logging.Entity;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.util.Optional;
import java.util.function.Consumer;

import org.immutables.value.Value;

/**
 * Immutable argument holder; its defaults match those of Log4jAuditLogSubscriber.Builder, apart
 * from useConsole, which has no default here.
 */
@Value.Immutable
public interface Log4jAuditLoggingArgs {

    /**
     * Publish audit logs to the console for debugging.
     * Log files will not be written to disk.
     * This should not be enabled in production.
     * <p>
     * Expected: {@code false}
     */
    boolean useConsole();

    /**
     * Register metrics about log files.
     * <p>
     * Expected: A valid {@link TaggedMetricRegistry} instance
     */
    Optional<TaggedMetricRegistry> taggedMetricRegistry();

    /**
     * A list of key-value pairs used for grouping log entries. It allows you to quickly filter your logs.
     * <p>
     * Expected: A valid instance of {@link Entity}
     */
    Entity entity();

    /**
     * Frequency to roll over to new audit logs.
     * <p>
     * Expected: {@link RollingFrequency#DAILY}
     */
    @Value.Default
    default RollingFrequency rollingFrequency() {
        return RollingFrequency.DAILY;
    }

    /**
     * The maximum number of days to retain audit logs.
     * If this value is non-positive, log files will not be deleted.
     * <p>
     * Expected: {@code -1}
     */
    @Value.Default
    default int retentionInDays() {
        return -1;
    }

    /**
     * Set to true to use a {@link org.apache.logging.log4j.core.async.AsyncLoggerContext} rather than the default.
     * <p>
     * Expected: {@code false}
     */
    @Value.Default
    default boolean async() {
        return false;
    }

    @Value.Default
    default Consumer<Throwable> onFailure() {
        return _throwable -> {};
    }

    static Builder builder() {
        return new Builder();
    }

    class Builder extends ImmutableLog4jAuditLoggingArgs.Builder {}

    /**
     * The cron strings use Quartz syntax (seconds first) as read by CronTriggeringPolicy; "?"
     * fills whichever of day-of-month or day-of-week is unused.
     */
    enum RollingFrequency {
        /**
         * Log rotation at midnight.
         */
        DAILY("0 0 0 * * ?"),
        /**
         * Log rotation at the top of the hour.
         */
        HOURLY("0 0 * ? * *"),
        /**
         * Log rotation every five minutes.
         */
        FIVE_MINUTES("0 */5 * ? * *");

        private final String cron;

        RollingFrequency(String value) {
            cron = value;
        }

        String cron() {
            return cron;
        }
    }
}
