package com.palantir.sls.logging.request;

import com.google.common.annotations.VisibleForTesting;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.SubscriberRegistry;
import com.palantir.sls.logging.WrappedSubscriberRegistry;
import com.palantir.sls.spec.logging.RequestLogV1;
import com.palantir.sls.spec.logging.RequestLogV2;

/**
 * Logs a per-request log to all subscribers.
 */
public final class RequestLogger {

    private RequestLogger() {}

    /**
     * Plain and wrapped registries are separate, so each request overload reaches only its own
     * kind of subscriber.
     */
    private static final SubscriberRegistry<RequestLogV1> v1Subscribers = new SubscriberRegistry<>();
    private static final SubscriberRegistry<RequestLogV2> v2Subscribers = new SubscriberRegistry<>();
    private static final WrappedSubscriberRegistry<RequestLogV2> wrappedSubscribers = new WrappedSubscriberRegistry<>();

    @VisibleForTesting
    static void reset() {
        // Clears every registry so state from one test cannot leak into the next.
        v1Subscribers.clear();
        v2Subscribers.clear();
        wrappedSubscribers.clear();
    }

    /**
     * Subscribes a logger. This method is safe to be called concurrently.
     * @param name the name of the subscriber, used for permanent references to the subscriber eg. service id.
     * @param subscriber the {@link RequestLogSubscriber} to register
     */
    public static void subscribe(String name, RequestLogSubscriber subscriber) {
        // One subscriber is registered under the same name in both plain registries, so it
        // receives V1 and V2 logs.
        v1Subscribers.put(name, subscriber::accept);
        v2Subscribers.put(name, subscriber::accept);
    }

    /**
     * Subscribes a wrapped logger. This method is safe to be called concurrently.
     * @param name the name of the subscriber, used for permanent references to the subscriber eg. service id.
     * @param subscriber the {@link WrappedRequestLogSubscriber} to register
     */
    public static void subscribe(String name, WrappedRequestLogSubscriber subscriber) {
        // Wrapped subscribers live apart from plain ones; the same name may appear in both.
        wrappedSubscribers.put(name, subscriber::accept);
    }

    /**
     * Unsubscribes a subscriber. This method is safe to be called concurrently.
     * @param name the name of the subscriber to remove.
     */
    public static void unsubscribe(String name) {
        // Removes the name from all three registries, whichever kind of subscriber it was
        // registered as.
        v1Subscribers.remove(name);
        v2Subscribers.remove(name);
        wrappedSubscribers.remove(name);
    }

    /**
     * Logs the request log to all subscribers. This method is safe to be called concurrently.
     * Note: Wrapped subscribers do not receive this message.
     */
    public static void request(RequestLogV2 request) {
        // Only reaches plain V2 subscribers, never wrapped ones.
        v2Subscribers.sendToSubscribers(request);
    }

    /**
     * Logs the request log plus the entity wrapper to all wrapped subscribers. This method is safe to be called
     * concurrently. Note: Normal subscribers do not receive this message.
     */
    public static void request(Entity entity, RequestLogV2 request) {
        // Only reaches wrapped subscribers, which also receive the entity.
        wrappedSubscribers.sendToWrappedSubscribers(entity, request);
    }

    /**
     * Logs the request log to all subscribers. This method is safe to be called concurrently.
     */
    public static void request(RequestLogV1 request) {
        // Only reaches plain V1 subscribers.
        v1Subscribers.sendToSubscribers(request);
    }
}
