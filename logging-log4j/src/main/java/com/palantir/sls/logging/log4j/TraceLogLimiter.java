package com.palantir.sls.logging.log4j;

import com.codahale.metrics.Meter;

import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.async.AsyncLoggerContext;
import org.apache.logging.log4j.core.jmx.RingBufferAdmin;

/**
 * Allows the user to enable tracing if-and-only-if there's sufficient space remaining in the ring buffer.
 * Messages discarded for this reason are counted by the queue-full trace discard meter.
 */
final class TraceLogLimiter implements BooleanSupplier {
    private final Logger logger;
    private final RingBufferAdmin ringBufferStats;
    private final Meter discardMeter;

    TraceLogLimiter(Logger logger, AsyncLoggerContext ctx, Log4jLoggingMetrics metrics) {
        this.logger = logger;
        this.ringBufferStats = ctx.createRingBufferAdmin();
        this.discardMeter = metrics.queueFull(Log4jLoggingMetrics.QueueFull_Route.TRACE_DISCARD);
    }

    @Override
    public boolean getAsBoolean() {
        // Tracing is denied when disabled or when the buffer is too full; only the second case
        // marks the discard meter.
        return logger.isTraceEnabled() && markDropped(sufficientCapacityRemaining());
    }

    /**
     * Marks the meter on every false result; it is asked only while tracing is enabled.
     */
    private boolean markDropped(boolean result) {
        if (!result) {
            discardMeter.mark();
        }
        return result;
    }

    // Returns {@code true} if the buffer has at least 75% of its capacity remaining.
    private boolean sufficientCapacityRemaining() {
        // Example: with a buffer size of 1024, at least 768 free slots are required. The float
        // product avoids integer truncation.
        return ringBufferStats.getRemainingCapacity() >= ringBufferStats.getBufferSize() * 0.75f;
    }
}
