package com.palantir.sls.logging.audit;

import com.google.common.annotations.VisibleForTesting;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.SubscriberRegistry;
import com.palantir.sls.logging.WrappedSubscriberRegistry;
import com.palantir.sls.spec.logging.AuditLogV2;
import com.palantir.sls.spec.logging.AuditLogV3;

/**
 * The {@link AuditLogger} publishes audit log objects to the subscribers registered by name.
 */
public final class AuditLogger {

    /**
     * Each kind of subscriber has its own registry, so one log type reaches only the subscribers
     * registered for that type.
     */
    private static final SubscriberRegistry<AuditLogV3> subscribersV3 = new SubscriberRegistry<>();
    private static final SubscriberRegistry<AuditLogV2> subscribersV2 = new SubscriberRegistry<>();

    private static final WrappedSubscriberRegistry<AuditLogV3> wrappedSubscribersV3 = new WrappedSubscriberRegistry<>();
    private static final WrappedSubscriberRegistry<AuditLogV2> wrappedSubscribersV2 = new WrappedSubscriberRegistry<>();

    // Internal for generified subscribers ...
    private static final SubscriberRegistry<AuditLogCustom<?>> subscribersCustom = new SubscriberRegistry<>();

    private AuditLogger() {}

    /**
     * Clears every registry, so static state from one test does not leak into the next.
     */
    @VisibleForTesting
    static void reset() {
        subscribersV3.clear();
        subscribersV2.clear();
        wrappedSubscribersV3.clear();
        wrappedSubscribersV2.clear();
        subscribersCustom.clear();
    }

    /**
     * The same name can be used in each registry; unsubscribe removes that name from all of them
     * at once.
     */
    public static void subscribe(String name, AuditLogV3Subscriber subscriber) {
        subscribersV3.put(name, subscriber::accept);
    }

    public static void subscribe(String name, WrappedAuditLogV3Subscriber subscriber) {
        wrappedSubscribersV3.put(name, subscriber::accept);
    }

    public static void subscribe(String name, AuditLogV2Subscriber subscriber) {
        subscribersV2.put(name, subscriber::accept);
    }

    public static void subscribe(String name, WrappedAuditLogV2Subscriber subscriber) {
        wrappedSubscribersV2.put(name, subscriber::accept);
    }

    public static void subscribe(String name, AuditLogCustomSubscriber subscriber) {
        // Wrapped through a generic helper so the value and its encoder keep a matching type
        // parameter once the record is held as AuditLogCustom<?>.
        subscribersCustom.put(name, auditLogCustom -> acceptCustom(subscriber, auditLogCustom));
    }

    private static <T> void acceptCustom(AuditLogCustomSubscriber subscriber, AuditLogCustom<T> auditLogCustom) {
        subscriber.acceptCustom(auditLogCustom.value(), auditLogCustom.encoder());
    }

    /**
     * Removes the name from every registry; a name that is not registered in one of them is passed
     * to that registry's remove as well.
     */
    public static void unsubscribe(String name) {
        subscribersV3.remove(name);
        subscribersV2.remove(name);
        wrappedSubscribersV3.remove(name);
        wrappedSubscribersV2.remove(name);
        subscribersCustom.remove(name);
    }

    /**
     * Canonicalizes before sending, so V3 subscribers get the field maps and never the deprecated
     * params.
     */
    public static void audit(AuditLogV3 auditLog) {
        subscribersV3.sendToSubscribers(AuditLogV3Canonicalizer.canonicalized(auditLog));
    }

    /**
     * Only wrapped V3 subscribers get this call; subscribers registered without an entity do not
     * see it.
     */
    public static void audit(Entity entity, AuditLogV3 auditLog) {
        wrappedSubscribersV3.sendToWrappedSubscribers(entity, AuditLogV3Canonicalizer.canonicalized(auditLog));
    }

    /**
     * Emits an audit log to all subscribers.
     */
    public static void audit(AuditLogV2 auditLog) {
        subscribersV2.sendToSubscribers(auditLog);
    }

    /**
     * Emits an audit log submitted by the given entity to all wrapped subscribers.
     */
    public static void audit(Entity entity, AuditLogV2 auditLog) {
        wrappedSubscribersV2.sendToWrappedSubscribers(entity, auditLog);
    }

    /**
     * Emits an arbitrary object to all subscribers with an {@link Encoder}
     * of that type.
     */
    static <T> void audit(T auditLogCustom, Encoder<T> encoder) {
        subscribersCustom.sendToSubscribers(new AuditLogCustom<>(auditLogCustom, encoder));
    }

    /**
     * This is a cheap record that combines the concrete value with the required
     * encoder for that value.
     *
     * @param <T> The type that it is audit logging.
     */
    private static final class AuditLogCustom<T> {

        private final T value;
        private final Encoder<? super T> encoder;

        AuditLogCustom(T value, Encoder<? super T> encoder) {
            this.value = value;
            this.encoder = encoder;
        }

        T value() {
            return value;
        }

        Encoder<? super T> encoder() {
            return encoder;
        }
    }
}
