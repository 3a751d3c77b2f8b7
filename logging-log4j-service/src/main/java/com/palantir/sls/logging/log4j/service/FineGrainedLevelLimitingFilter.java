/*
 * Drops log events at discardable levels while the async ring buffer is more than half full, and
 * lets every other event pass on. Each filter overload reduces its arguments to the event level
 * and hands it to one private check. That check asks InternalSlsAsyncQueueFullPolicy whether the
 * level may be discarded, then reads the buffer's current remaining capacity. Every denied event
 * marks a meter for the discard route.
 */
package com.palantir.sls.logging.log4j.service;

import com.codahale.metrics.Meter;
import com.palantir.sls.logging.log4j.Log4jLoggingMetrics;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.core.jmx.RingBufferAdmin;
import org.apache.logging.log4j.message.Message;

final class FineGrainedLevelLimitingFilter extends AbstractFilter {

    /**
     * Queried on each check, so the capacity is read live rather than cached.
     */
    private final RingBufferAdmin ringBufferStats;
    private final long discardThreshold;
    private final Meter discardMeter;

    FineGrainedLevelLimitingFilter(RingBufferAdmin ringBufferStats, Log4jLoggingMetrics metrics) {
        super();
        this.ringBufferStats = ringBufferStats;
        // Fixed at construction by integer division: a buffer of 1024 gives 512, and one of 1023
        // gives 511.
        this.discardThreshold = ringBufferStats.getBufferSize() / 2;
        // Looked up once, so each denial only costs a mark() call.
        this.discardMeter = metrics.queueFull(Log4jLoggingMetrics.QueueFull_Route.DISCARD);
    }

    private boolean sufficientCapacityRemaining() {
        // With a threshold of 512, a remaining capacity of 512 still counts as sufficient, while
        // 511 allows dropping.
        return ringBufferStats.getRemainingCapacity() >= discardThreshold;
    }

    private boolean shouldDrop(Level level) {
        // The level test runs first, so the ring buffer is only queried for levels that may be
        // discarded.
        return InternalSlsAsyncQueueFullPolicy.canDiscardBasedOnLevel(level) && !sufficientCapacityRemaining();
    }

    private Result filter(Level level) {
        if (shouldDrop(level)) {
            // Marked only when an event is actually denied, so the meter counts real discards and
            // not capacity checks.
            discardMeter.mark();
            return Result.DENY;
        }

        // NEUTRAL rather than ACCEPT leaves the final decision to any later filters and the
        // logger's configured level.
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(LogEvent event) {
        // Applies the same level check to events that reach the filter as a fully built LogEvent.
        return filter(event.getLevel());
    }

    /*
     * Log4j invokes a specific version of filter depending on the number of arguments in the log statement,
     * so every overload is overridden to apply the same level-based check.
     */

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable throwable) {
        // The logger, marker, message and throwable are ignored; only the level affects the
        // outcome.
        return filter(level);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable throwable) {
        return filter(level);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object... params) {
        return filter(level);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object param0) {
        return filter(level);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object param0, Object param1) {
        return filter(level);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object param0, Object param1,
            Object param2) {
        return filter(level);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object param0, Object param1,
            Object param2, Object param3) {
        return filter(level);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object param0, Object param1,
            Object param2, Object param3, Object param4) {
        return filter(level);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object param0, Object param1,
            Object param2, Object param3, Object param4, Object param5) {
        return filter(level);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object param0, Object param1,
            Object param2, Object param3, Object param4, Object param5, Object param6) {
        return filter(level);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object param0, Object param1,
            Object param2, Object param3, Object param4, Object param5, Object param6, Object param7) {
        return filter(level);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object param0, Object param1,
            Object param2, Object param3, Object param4, Object param5, Object param6, Object param7,
            Object param8) {
        return filter(level);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object param0, Object param1,
            Object param2, Object param3, Object param4, Object param5, Object param6, Object param7,
            Object param8, Object param9) {
        return filter(level);
    }

    /**
     * The overload for a message with no parameters follows the same rule, so no call shape skips
     * the check.
     */
    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg) {
        return filter(level);
    }
}
