package com.palantir.sls.logging.log4j.service;

import com.codahale.metrics.Meter;
import com.palantir.sls.logging.log4j.Log4jLoggingMetrics;
import com.palantir.tritium.metrics.registry.SharedTaggedMetricRegistries;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.async.AsyncQueueFullPolicy;
import org.apache.logging.log4j.core.async.EventRoute;

/** Implements a queue full policy in which DEBUG messages sent after the queue is full are discarded. */
public final class InternalSlsAsyncQueueFullPolicy implements AsyncQueueFullPolicy {
    private final Meter synchronousMeter;
    private final Meter discardMeter;

    public InternalSlsAsyncQueueFullPolicy() {
        // Meters always go to the shared singleton registry, not to any registry passed in the
        // logging args.
        Log4jLoggingMetrics metrics = Log4jLoggingMetrics.of(SharedTaggedMetricRegistries.getSingleton());
        this.synchronousMeter = metrics.queueFull(Log4jLoggingMetrics.QueueFull_Route.SYNCHRONOUS);
        this.discardMeter = metrics.queueFull(Log4jLoggingMetrics.QueueFull_Route.DISCARD);
    }

    @Override
    public EventRoute getRoute(long backgroundThreadId, Level level) {
        // Only ever returns DISCARD or SYNCHRONOUS; every decision marks exactly one of the two
        // meters.
        return shouldDiscard(level) ? discard() : synchronous();
    }

    private static boolean shouldDiscard(Level level) {
        return canDiscardBasedOnLevel(level);
    }

    /**
     * Only discard at DEBUG and TRACE level. For any other level, or if no level is given, return
     * {@link EventRoute#SYNCHRONOUS}.
     */
    static boolean canDiscardBasedOnLevel(Level level) {
        // Level.DEBUG itself counts as less specific than DEBUG, so DEBUG and TRACE are discarded
        // while INFO and above are logged synchronously.
        return level != null && level.isLessSpecificThan(Level.DEBUG);
    }

    private EventRoute discard() {
        discardMeter.mark();
        return EventRoute.DISCARD;
    }

    private EventRoute synchronous() {
        synchronousMeter.mark();
        return EventRoute.SYNCHRONOUS;
    }
}
