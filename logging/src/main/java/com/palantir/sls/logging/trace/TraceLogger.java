package com.palantir.sls.logging.trace;

import com.google.common.annotations.VisibleForTesting;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.SubscriberRegistry;
import com.palantir.sls.logging.WrappedSubscriberRegistry;
import com.palantir.sls.spec.logging.TraceLogV1;

/**
 * Logs a trace log to all subscribers.
 */
public final class TraceLogger {

    private TraceLogger() {}

    /**
     * Plain and wrapped registries are separate, so each trace overload reaches only its own kind
     * of subscriber.
     */
    private static final SubscriberRegistry<TraceLogV1> subscribers = new SubscriberRegistry<>();
    private static final WrappedSubscriberRegistry<TraceLogV1> wrappedSubscribers = new WrappedSubscriberRegistry<>();

    @VisibleForTesting
    static void reset() {
        // Clears both registries so state from one test cannot leak into the next.
        subscribers.clear();
        wrappedSubscribers.clear();
    }

    /**
     * Subscribes a logger. This method is safe to be called concurrently.
     * @param name the name of the subscriber, used for permanent references to the subscriber eg. service id.
     * @param subscriber the {@link TraceLogSubscriber} to register
     */
    public static void subscribe(String name, TraceLogSubscriber subscriber) {
        // Stored directly, since a TraceLogSubscriber is already a Consumer of TraceLogV1.
        subscribers.put(name, subscriber);
    }

    /**
     * Subscribes a wrapped logger. This method is safe to be called concurrently.
     * @param name the name of the subscriber, used for permanent references to the subscriber eg. service id.
     * @param subscriber the {@link WrappedTraceLogSubscriber} to register
     */
    public static void subscribe(String name, WrappedTraceLogSubscriber subscriber) {
        // The method reference adapts the subscriber to the registry's callback type.
        wrappedSubscribers.put(name, subscriber::accept);
    }

    /**
     * Unsubscribes a subscriber. This method is safe to be called concurrently.
     * @param name the name of the subscriber to remove.
     */
    public static void unsubscribe(String name) {
        subscribers.remove(name);
        // Removes the name from both registries, whichever kind of subscriber it was registered
        // as.
        wrappedSubscribers.remove(name);
    }

    /**
     * Logs the trace log to all subscribers. This method is safe to be called concurrently.
     * Note: Wrapped subscribers do not receive this message.
     */
    public static void trace(TraceLogV1 traceLog) {
        // Only reaches plain subscribers, never wrapped ones.
        subscribers.sendToSubscribers(traceLog);
    }

    /**
     * Logs the trace log plus the entity wrapper to all wrapped subscribers. This method is safe to be called
     * concurrently. Note: Normal subscribers do not receive this message.
     */
    public static void trace(Entity entity, TraceLogV1 traceLog) {
        // Only reaches wrapped subscribers, which also receive the entity.
        wrappedSubscribers.sendToWrappedSubscribers(entity, traceLog);
    }
}
