package com.palantir.sls.logging;

import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.concurrent.GuardedBy;

/**
 * A registry of wrapped-log subscribers which are invoked with the {@link Entity} and the log when a new log is
 * sent to the registry.
 */
public final class WrappedSubscriberRegistry<U> {

    // initially, and after clear, this is nop
    private final BiConsumer<Entity, U> nop = (_left, _right) -> {};

    /**
     * Changes happen only under the lock. Readers use the volatile composed snapshot and never
     * read this map.
     */
    @GuardedBy("this")
    private final Map<String, BiConsumer<Entity, U>> state = new HashMap<>();

    /**
     * Volatile so that sendToWrappedSubscribers sees the latest chain without locking. It is
     * rebuilt after put, remove and clear.
     */
    private volatile BiConsumer<Entity, U> sendToAll = nop;

    public void sendToWrappedSubscribers(Entity left, U right) {
        sendToAll.accept(left, right);
    }

    /**
     * Add a new subscriber with the given key.
     */
    public synchronized void put(String key, BiConsumer<Entity, U> subscriber) {
        // Each subscriber is wrapped here so that one that throws cannot skip the rest. A repeated
        // key replaces the earlier subscriber.
        state.put(key, new SafeWrapper<>(key, subscriber));
        sendToAll = createNewSendToAll();
    }

    public synchronized void remove(String key) {
        state.remove(key);
        sendToAll = createNewSendToAll();
    }

    public synchronized void clear() {
        state.clear();
        sendToAll = createNewSendToAll();
    }

    /**
     * The order follows HashMap iteration, not registration order. With no subscribers the result
     * is nop.
     */
    private synchronized BiConsumer<Entity, U> createNewSendToAll() {
        BiConsumer<Entity, U> composed = nop;
        for (BiConsumer<Entity, U> listener : state.values()) {
            composed = composed.andThen(listener);
        }
        return composed;
    }

    /**
     * Wraps a {@link BiConsumer} so that if it throws an exception it is logged,
     * instead of allowing the exception to propagate.
     *
     * This is to prevent up-stream Consumers from interfering with each other.
     */
    private static final class SafeWrapper<U> implements BiConsumer<Entity, U> {

        private static final SafeLogger log = SafeLoggerFactory.get(SafeWrapper.class);
        private final String name;
        private final BiConsumer<Entity, U> delegate;

        /**
         * Wraps the provided {@link BiConsumer} so that it does not throw exceptions.
         *
         * @param name a name which can be used when logging exceptions
         * @param delegate the BiConsumer to not throw
         */
        SafeWrapper(String name, BiConsumer<Entity, U> delegate) {
            this.name = name;
            this.delegate = delegate;
        }

        @Override
        public void accept(Entity left, U right) {
            // An Error is not caught and will still stop the chain.
            try {
                delegate.accept(left, right);
            } catch (RuntimeException e) {
                log.warn("Failed to invoke subscriber", SafeArg.of("subscriber", name), e);
            }
        }
    }
}
