/*
 * Bundles a plain and a wrapped subscriber for each of five log kinds: diagnostic, event, metric,
 * request and trace. subscribe registers all ten with the static loggers under one key. It returns
 * a handle whose first unsubscribe removes that key from all five loggers and then closes this
 * bundle. Implementations supply the subscribers and close.
 */
package com.palantir.sls.logging;

import com.palantir.sls.logging.diagnostic.DiagnosticLogSubscriber;
import com.palantir.sls.logging.diagnostic.DiagnosticLogger;
import com.palantir.sls.logging.diagnostic.WrappedDiagnosticLogSubscriber;
import com.palantir.sls.logging.event.EventLogSubscriber;
import com.palantir.sls.logging.event.EventLogger;
import com.palantir.sls.logging.event.WrappedEventLogSubscriber;
import com.palantir.sls.logging.metric.MetricLogSubscriber;
import com.palantir.sls.logging.metric.MetricLogger;
import com.palantir.sls.logging.metric.WrappedMetricLogSubscriber;
import com.palantir.sls.logging.request.RequestLogSubscriber;
import com.palantir.sls.logging.request.RequestLogger;
import com.palantir.sls.logging.request.WrappedRequestLogSubscriber;
import com.palantir.sls.logging.trace.TraceLogSubscriber;
import com.palantir.sls.logging.trace.TraceLogger;
import com.palantir.sls.logging.trace.WrappedTraceLogSubscriber;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicBoolean;

public interface SlsLoggingSubscribers extends Closeable {

    DiagnosticLogSubscriber diagnosticLogSubscriber();

    WrappedDiagnosticLogSubscriber wrappedDiagnosticLogSubscriber();

    EventLogSubscriber eventLogSubscriber();

    WrappedEventLogSubscriber wrappedEventLogSubscriber();

    MetricLogSubscriber metricLogSubscriber();

    WrappedMetricLogSubscriber wrappedMetricLogSubscriber();

    RequestLogSubscriber requestLogSubscriber();

    WrappedRequestLogSubscriber wrappedRequestLogSubscriber();

    TraceLogSubscriber traceLogSubscriber();

    WrappedTraceLogSubscriber wrappedTraceLogSubscriber();

    /**
     * Redeclared without IOException, so callers of close need no checked-exception handling.
     */
    @Override
    void close();

    /**
     * Each kind's plain and wrapped subscriber are registered under the same key. Every accessor
     * is called here, once per subscribe call.
     */
    default Subscription subscribe(String key) {
        DiagnosticLogger.subscribe(key, diagnosticLogSubscriber());
        DiagnosticLogger.subscribe(key, wrappedDiagnosticLogSubscriber());

        EventLogger.subscribe(key, eventLogSubscriber());
        EventLogger.subscribe(key, wrappedEventLogSubscriber());

        MetricLogger.subscribe(key, metricLogSubscriber());
        MetricLogger.subscribe(key, wrappedMetricLogSubscriber());

        RequestLogger.subscribe(key, requestLogSubscriber());
        RequestLogger.subscribe(key, wrappedRequestLogSubscriber());

        TraceLogger.subscribe(key, traceLogSubscriber());
        TraceLogger.subscribe(key, wrappedTraceLogSubscriber());

        // The flag makes unsubscribe run only once, even when several threads race. Later calls do
        // nothing, so close is never called twice through this handle.
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            if (closed.compareAndSet(false, true)) {
                DiagnosticLogger.unsubscribe(key);
                EventLogger.unsubscribe(key);
                MetricLogger.unsubscribe(key);
                RequestLogger.unsubscribe(key);
                TraceLogger.unsubscribe(key);
                // close runs only after the key has been removed from every logger, so no logger
                // still holds these subscribers when they are closed.
                close();
            }
        };
    }

    /**
     * Has a single method, which lets the lambda in subscribe implement it.
     */
    interface Subscription {

        void unsubscribe();
    }
}
