package com.palantir.sls.logging.metric;

import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.SubscriberRegistry;
import com.palantir.sls.logging.WrappedSubscriberRegistry;
import com.palantir.sls.spec.logging.MetricLogV1;

/** Manager for registering {@link MetricLogSubscriber subscribers}. */
public final class MetricLogger {

    /**
     * Plain subscribers and wrapped subscribers live in separate registries, so a metric sent
     * without an entity never reaches wrapped subscribers and vice versa.
     */
    private static final SubscriberRegistry<MetricLogV1> subscribers = new SubscriberRegistry<>();
    /**
     * Holds the callback adapted in subscribe, not the WrappedMetricLogSubscriber itself.
     */
    private static final WrappedSubscriberRegistry<MetricLogV1> wrappedSubscribers = new WrappedSubscriberRegistry<>();

    /**
     * Only static methods, so there are no instances.
     */
    private MetricLogger() {}

    /** Subscribes to receive {@link MetricLogV1} messages until unsubscribed. */
    public static void subscribe(String name, MetricLogSubscriber subscriber) {
        // Reusing a name replaces the earlier subscriber in this registry, while a wrapped
        // subscriber with the same name is left in place.
        subscribers.put(name, subscriber);
    }

    /** Subscribes to receive {@link MetricLogV1} messages wrapped with an {@link Entity} until unsubscribed. */
    public static void subscribe(String name, WrappedMetricLogSubscriber subscriber) {
        // The method reference adapts the wrapped subscriber to the registry's callback type.
        wrappedSubscribers.put(name, subscriber::accept);
    }

    /** Unsubscribes the given subscriber. */
    public static void unsubscribe(String name) {
        // One name is removed from both registries, so a plain subscriber and a wrapped one
        // sharing a name are both dropped.
        subscribers.remove(name);
        wrappedSubscribers.remove(name);
    }

    /** Notifies all {@link MetricLogSubscriber subscribers} of a new metric. */
    public static void metric(MetricLogV1 metricLog) {
        // GaugeReporter sends its samples through this overload, so gauge logs reach only plain
        // subscribers.
        subscribers.sendToSubscribers(metricLog);
    }

    /**
     * Notifies all {@link WrappedMetricLogSubscriber wrapped subscribers} of a new metric, attributed to the given
     * {@link Entity}.
     */
    public static void metric(Entity entity, MetricLogV1 metricLog) {
        // Metrics with an entity reach only wrapped subscribers. Plain subscribers get nothing
        // from this call.
        wrappedSubscribers.sendToWrappedSubscribers(entity, metricLog);
    }
}
