package com.palantir.sls.logging.event;

import com.google.common.annotations.VisibleForTesting;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.SubscriberRegistry;
import com.palantir.sls.logging.WrappedSubscriberRegistry;
import com.palantir.sls.spec.logging.EventLogV2;

/** Manager for registering {@link EventLogSubscriber subscribers}. */
public final class EventLogger {

    /**
     * Plain subscribers and wrapped subscribers live in separate registries, so an event sent
     * without an entity never reaches wrapped subscribers and vice versa.
     */
    private static final SubscriberRegistry<EventLogV2> subscribers = new SubscriberRegistry<>();
    private static final WrappedSubscriberRegistry<EventLogV2> wrappedSubscribers = new WrappedSubscriberRegistry<>();

    private EventLogger() {}

    /** Clears all subscribers. */
    @VisibleForTesting
    static void reset() {
        subscribers.clear();
        wrappedSubscribers.clear();
    }

    /** Subscribes to receive {@link EventLogV2} messages until unsubscribed. */
    public static void subscribe(String name, EventLogSubscriber subscriber) {
        // Reusing a name replaces the earlier subscriber in this registry, while a wrapped
        // subscriber with the same name is left in place.
        subscribers.put(name, subscriber);
    }

    /** Subscribes to receive {@link EventLogV2} messages wrapped with an {@link Entity} until unsubscribed. */
    public static void subscribe(String name, WrappedEventLogSubscriber subscriber) {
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

    /** Notifies all {@link EventLogSubscriber subscribers} of a new event. */
    public static void event(EventLogV2 eventLog) {
        subscribers.sendToSubscribers(eventLog);
    }

    /**
     * Notifies all {@link WrappedEventLogSubscriber wrapped subscribers} of a new event, attributed to the given
     * {@link Entity}.
     */
    public static void event(Entity entity, EventLogV2 eventLog) {
        wrappedSubscribers.sendToWrappedSubscribers(entity, eventLog);
    }
}
