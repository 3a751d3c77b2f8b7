/*
 * Turns each span that tracing hands over into a TraceLogV1, stamped with the current UTC time and
 * this observer's service name, and passes it to TraceLogger.
 */
package com.palantir.sls.logging;

import com.palantir.sls.logging.trace.TraceLogger;
import com.palantir.tracing.api.Span;
import com.palantir.tracing.api.SpanObserver;
import com.palantir.tritium.time.UtcTimestamp;

import java.time.OffsetDateTime;
import java.util.function.Supplier;

/** Sends trace logs collected by tracing to {@link TraceLogger}. */
public final class TraceLoggerSpanObserver implements SpanObserver {

    /**
     * The time is read when the span is consumed, not when it started.
     */
    private static final Supplier<OffsetDateTime> DATE_TIME_SUPPLIER = UtcTimestamp::now;

    private final String serviceName;

    public TraceLoggerSpanObserver(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public void consume(Span span) {
        TraceLogger.trace(TraceLogs.traceV1(serviceName, span, DATE_TIME_SUPPLIER));
    }
}
