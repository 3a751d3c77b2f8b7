/*
 * Writes trace records as JSON at trace level on the trace logger, either built from spans or
 * given ready-made, and asks the shared TraceLogLimiter before each write.
 */
package com.palantir.sls.logging.log4j;

import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.TraceLogs;
import com.palantir.sls.logging.trace.TraceLogSubscriber;
import com.palantir.sls.spec.logging.TraceLogV1;
import com.palantir.tracing.api.Span;
import com.palantir.tritium.time.UtcTimestamp;

import java.time.OffsetDateTime;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;

/**
 * A {@link TraceLogSubscriber} which writes {@link TraceLogV1} entries to the given logger while the
 * {@link TraceLogLimiter} allows it.
 */
final class Log4jTraceLogSubscriber implements TraceLogSubscriber {
    /**
     * Timestamps for records built from spans are taken in UTC at the moment of consumption.
     */
    private static final Supplier<OffsetDateTime> DATE_TIME_SUPPLIER = UtcTimestamp::now;
    private final Logger logger;
    private final String serviceName;
    private final TraceLogLimiter limiter;

    Log4jTraceLogSubscriber(Logger logger, String serviceName, TraceLogLimiter limiter) {
        this.logger = Preconditions.checkNotNull(logger, "Logger must not be null");
        this.serviceName = Preconditions.checkNotNull(serviceName, "Service name must not be null");
        this.limiter = Preconditions.checkNotNull(limiter, "TraceLogLimiter must not be null");
    }

    @Override
    public void consume(Span span) {
        // consume asks the limiter here and accept asks it again, so one span calls the limiter
        // twice, and the record is built only after the first call allows it.
        if (limiter.getAsBoolean()) {
            accept(TraceLogs.traceV1(serviceName, span, DATE_TIME_SUPPLIER));
        }
    }

    @Override
    public void accept(TraceLogV1 traceLog) {
        if (limiter.getAsBoolean()) {
            logger.trace(new JsonMessage(traceLog));
        }
    }
}
