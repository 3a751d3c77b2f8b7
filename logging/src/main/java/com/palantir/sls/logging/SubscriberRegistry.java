package com.palantir.sls.logging;

import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.concurrent.GuardedBy;

/**
 * A registry of consumers which are invoked when a new item is sent to the registry.
 */
public final class SubscriberRegistry<T> {

    // initially, and after clear, this is nop
    private final Consumer<T> nop = _item -> {};

    /**
     * Changes happen only under the lock. Readers never touch this map; they use the composed
     * snapshot in sendToAll.
     */
    @GuardedBy("this")
    private final Map<String, Consumer<T>> state = new HashMap<>();

    /**
     * Volatile so that sendToSubscribers sees the latest snapshot without locking. It is rebuilt
     * after every change.
     */
    private volatile Consumer<T> sendToAll = nop;

    public void sendToSubscribers(T item) {
        sendToAll.accept(item);
    }

    /**
     * Add a new subscriber with the given key.
     */
    public synchronized void put(String key, Consumer<T> subscriber) {
        // Every subscriber is wrapped here, so one that throws cannot stop the others in the
        // chain. The same key replaces the earlier subscriber.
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
     * The call order follows HashMap iteration order, not the order of registration. An empty map
     * gives nop.
     */
    private synchronized Consumer<T> createNewSendToAll() {
        Consumer<T> composed = nop;
        for (Consumer<T> listener : state.values()) {
            composed = composed.andThen(listener);
        }
        return composed;
    }

    /**
     * Wraps a {@link Consumer} so that if it throws an exception it is logged,
     * instead of allowing the exception to propagate.
     *
     * This is to prevent up-stream Consumers from interfering with each other.
     */
    private static final class SafeWrapper<T> implements Consumer<T> {

        private static final SafeLogger log = SafeLoggerFactory.get(SafeWrapper.class);
        private final String name;
        private final Consumer<T> delegate;

        /**
         * Wraps the provided {@link Consumer} so that it does not throw exceptions.
         *
         * @param name a name which can be used when logging exceptions
         * @param delegate the Consumer to not throw
         */
        SafeWrapper(String name, Consumer<T> delegate) {
            this.name = name;
            this.delegate = delegate;
        }

        @Override
        public void accept(T input) {
            // Only RuntimeException is caught; an Error still propagates and stops the rest of the
            // chain.
            try {
                delegate.accept(input);
            } catch (RuntimeException e) {
                log.warn("Failed to invoke subscriber", SafeArg.of("subscriber", name), e);
            }
        }
    }
}
