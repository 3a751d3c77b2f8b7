package com.palantir.sls.logging.service;

import com.google.common.annotations.VisibleForTesting;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.WrappedSubscriberRegistry;
import com.palantir.sls.spec.logging.ServiceLogV1;

/**
 * Logs a per-service log to all subscribers.
 */
public final class ServiceLogger {
    /**
     * Only wrapped subscribers exist here, so every service log must come with an entity.
     */
    private static final WrappedSubscriberRegistry<ServiceLogV1> wrappedSubscribers = new WrappedSubscriberRegistry<>();

    private ServiceLogger() {}

    @VisibleForTesting
    static void reset() {
        // Clears the registry so state from one test cannot leak into the next.
        wrappedSubscribers.clear();
    }

    /**
     * Subscribes a wrapped logger. This method is safe to be called concurrently.
     * @param name the name of the subscriber, used for permanent references to the subscriber eg. service id.
     * @param subscriber the {@link WrappedServiceLogSubscriber} to register
     */
    public static void subscribe(String name, WrappedServiceLogSubscriber subscriber) {
        // The method reference adapts the subscriber to the registry's callback type.
        wrappedSubscribers.put(name, subscriber::accept);
    }

    /**
     * Unsubscribes a subscriber. This method is safe to be called concurrently.
     * @param name the name of the subscriber to remove.
     */
    public static void unsubscribe(String name) {
        // Removes the subscriber registered under this name.
        wrappedSubscribers.remove(name);
    }

    /**
     * Logs the service log plus the entity wrapper to all wrapped subscribers. This method is safe to be called
     * concurrently.
     */
    public static void log(Entity entity, ServiceLogV1 serviceLog) {
        // Delivers the log and its entity to every wrapped subscriber.
        wrappedSubscribers.sendToWrappedSubscribers(entity, serviceLog);
    }
}
