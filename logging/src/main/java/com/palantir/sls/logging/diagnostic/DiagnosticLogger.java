/*
 * Publishes diagnostic logs to named subscribers after running each log through the registered
 * redactors. The redactors run in registration order, and each one receives the previous one's
 * output. Plain and entity-wrapped subscribers live in separate registries, but unsubscribe
 * removes a name from both. Both publish paths share the same redactors. All state is static, so
 * registrations are process-wide.
 */
package com.palantir.sls.logging.diagnostic;

import com.google.common.annotations.VisibleForTesting;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.SubscriberRegistry;
import com.palantir.sls.logging.WrappedSubscriberRegistry;
import com.palantir.sls.spec.logging.DiagnosticLogV1;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The {@link DiagnosticLogger} publishes {@link DiagnosticLogV1} objects to the subscribers
 * registered by name, after passing them through all registered {@link DiagnosticRedactor}s.
 */
public final class DiagnosticLogger {

    private static final SubscriberRegistry<DiagnosticLogV1> subscribers = new SubscriberRegistry<>();
    private static final WrappedSubscriberRegistry<DiagnosticLogV1> wrappedSubscribers =
            new WrappedSubscriberRegistry<>();
    /**
     * LinkedBlockingQueue allows a redactor to be added on one thread while another thread
     * iterates during publish, and it iterates in insertion order.
     */
    private static final Queue<DiagnosticRedactor> redactors = new LinkedBlockingQueue<>();

    private DiagnosticLogger() {}

    @VisibleForTesting
    static void reset() {
        subscribers.clear();
        wrappedSubscribers.clear();
        redactors.clear();
    }

    public static void subscribe(String name, DiagnosticLogSubscriber subscriber) {
        subscribers.put(name, subscriber);
    }

    public static void subscribe(String name, WrappedDiagnosticLogSubscriber subscriber) {
        wrappedSubscribers.put(name, subscriber::accept);
    }

    public static void unsubscribe(String name) {
        subscribers.remove(name);
        wrappedSubscribers.remove(name);
    }

    public static void diagnostic(DiagnosticLogV1 diagnosticLog) {
        DiagnosticLogV1 redacted = diagnosticLog;
        // With no redactors registered, the original object is sent unchanged.
        for (DiagnosticRedactor redactor : redactors) {
            redacted = redactor.redact(redacted);
        }
        subscribers.sendToSubscribers(redacted);
    }

    /**
     * This applies the same redaction chain as the plain overload, but delivers only to the
     * wrapped subscribers, together with the entity.
     */
    public static void diagnostic(Entity entity, DiagnosticLogV1 diagnosticLog) {
        DiagnosticLogV1 redacted = diagnosticLog;
        for (DiagnosticRedactor redactor : redactors) {
            redacted = redactor.redact(redacted);
        }
        wrappedSubscribers.sendToWrappedSubscribers(entity, redacted);
    }

    /**
     * Only reset removes redactors, and adding the same redactor twice makes it run twice on every
     * log.
     */
    public static void registerRedactor(DiagnosticRedactor redactor) {
        redactors.add(redactor);
    }
}
