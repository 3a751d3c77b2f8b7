/*
 * Wraps another SlsLoggingSubscribers so that each log handed to a returned subscriber also marks
 * a meter named by log type and version, taken from LoggingMetrics.sls. The plain and wrapped
 * subscribers of one kind share a type string such as "diagnostic.1". Consumer-style subscribers
 * get the mark appended after the delegate through andThen, while the request and trace
 * subscribers use small decorator classes that mark before delegating. Each getter call looks up
 * its meter again, and close passes straight through to the delegate.
 */
package com.palantir.sls.logging;

import com.codahale.metrics.Meter;
import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.diagnostic.DiagnosticLogSubscriber;
import com.palantir.sls.logging.diagnostic.WrappedDiagnosticLogSubscriber;
import com.palantir.sls.logging.event.EventLogSubscriber;
import com.palantir.sls.logging.event.WrappedEventLogSubscriber;
import com.palantir.sls.logging.metric.MetricLogSubscriber;
import com.palantir.sls.logging.metric.WrappedMetricLogSubscriber;
import com.palantir.sls.logging.request.RequestLogSubscriber;
import com.palantir.sls.logging.request.WrappedRequestLogSubscriber;
import com.palantir.sls.logging.trace.TraceLogSubscriber;
import com.palantir.sls.logging.trace.WrappedTraceLogSubscriber;
import com.palantir.sls.spec.logging.RequestLogV1;
import com.palantir.sls.spec.logging.RequestLogV2;
import com.palantir.sls.spec.logging.TraceLogV1;
import com.palantir.tracing.api.Span;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Decorator which instruments all logging subscribers using TaggedMetricRegistry
 * given to it in constructor.
 */
public final class InstrumentedSlsLoggingSubscribers implements SlsLoggingSubscribers {

    private final SlsLoggingSubscribers delegate;
    private final LoggingMetrics metrics;

    /**
     * Creates the decorated logging subscribers.
     *
     * @param delegate Wrapped SlsLoggingSubscriber to instrument
     * @param metrics TaggedMetricRegistry to use for metric instrumentation
     */
    public InstrumentedSlsLoggingSubscribers(SlsLoggingSubscribers delegate, TaggedMetricRegistry metrics) {
        this.delegate = Preconditions.checkNotNull(delegate, "Delegate SlsLoggingSubscribers is required");
        this.metrics = LoggingMetrics.of(metrics);
    }

    @Override
    public DiagnosticLogSubscriber diagnosticLogSubscriber() {
        // The delegate subscriber is passed as a Consumer, and the trailing method reference
        // adapts the combined consumer back to DiagnosticLogSubscriber.
        return instrument(delegate.diagnosticLogSubscriber(), "diagnostic.1")::accept;
    }

    @Override
    public WrappedDiagnosticLogSubscriber wrappedDiagnosticLogSubscriber() {
        // Wrapped subscribers take an Entity together with the log, so passing accept as a method
        // reference selects the BiConsumer overload of instrument.
        return instrument(delegate.wrappedDiagnosticLogSubscriber()::accept, "diagnostic.1")::accept;
    }

    @Override
    public EventLogSubscriber eventLogSubscriber() {
        return instrument(delegate.eventLogSubscriber(), "event.2")::accept;
    }

    @Override
    public WrappedEventLogSubscriber wrappedEventLogSubscriber() {
        return instrument(delegate.wrappedEventLogSubscriber()::accept, "event.2")::accept;
    }

    @Override
    public MetricLogSubscriber metricLogSubscriber() {
        return instrument(delegate.metricLogSubscriber(), "metric.1")::accept;
    }

    @Override
    public WrappedMetricLogSubscriber wrappedMetricLogSubscriber() {
        return instrument(delegate.wrappedMetricLogSubscriber()::accept, "metric.1")::accept;
    }

    @Override
    public RequestLogSubscriber requestLogSubscriber() {
        // Request logs come in two versions, so each accept overload gets its own meter (request.1
        // and request.2); the wrapped variant below meters only request.2.
        return new InstrumentedRequestLogSubscriber(delegate.requestLogSubscriber(), meter("request.1"),
                meter("request.2"));
    }

    @Override
    public WrappedRequestLogSubscriber wrappedRequestLogSubscriber() {
        return instrument(delegate.wrappedRequestLogSubscriber()::accept, "request.2")::accept;
    }

    @Override
    public TraceLogSubscriber traceLogSubscriber() {
        // Only TraceLogV1 records count toward trace.1; spans passed to consume are not metered.
        return new InstrumentedTraceLogSubscriber(delegate.traceLogSubscriber(), meter("trace.1"));
    }

    @Override
    public WrappedTraceLogSubscriber wrappedTraceLogSubscriber() {
        return instrument(delegate.wrappedTraceLogSubscriber()::accept, "trace.1")::accept;
    }

    @Override
    public void close() {
        delegate.close();
    }

    private Meter meter(String type) {
        return metrics.sls(type);
    }

    /**
     * andThen runs the mark only after the consumer returns normally, so a log whose consumer
     * throws is not counted.
     */
    private <T> Consumer<T> instrument(Consumer<T> consumer, String type) {
        Meter meter = meter(type);
        return consumer.andThen(_ignored -> meter.mark());
    }

    private <T> BiConsumer<Entity, T> instrument(BiConsumer<Entity, T> consumer, String type) {
        Meter meter = meter(type);
        return consumer.andThen((_entity, _event) -> meter.mark());
    }

    private static final class InstrumentedRequestLogSubscriber implements RequestLogSubscriber {

        private final RequestLogSubscriber delegate;
        private final Meter requestLogV1;
        private final Meter requestLogV2;

        InstrumentedRequestLogSubscriber(RequestLogSubscriber delegate, Meter requestLogV1, Meter requestLogV2) {
            this.delegate = delegate;
            this.requestLogV1 = requestLogV1;
            this.requestLogV2 = requestLogV2;
        }

        @Override
        public void accept(RequestLogV1 requestLog) {
            // Marks before delegating, so the log is counted even if the delegate throws, unlike
            // the andThen-based wrappers.
            requestLogV1.mark();
            delegate.accept(requestLog);
        }

        @Override
        public void accept(RequestLogV2 requestLog) {
            requestLogV2.mark();
            delegate.accept(requestLog);
        }
    }

    private static final class InstrumentedTraceLogSubscriber implements TraceLogSubscriber {

        private final TraceLogSubscriber delegate;
        private final Meter meter;

        InstrumentedTraceLogSubscriber(TraceLogSubscriber delegate, Meter meter) {
            this.delegate = delegate;
            this.meter = meter;
        }

        @Override
        public void consume(Span span) {
            delegate.consume(span);
        }

        @Override
        public void accept(TraceLogV1 traceLogV1) {
            meter.mark();
            delegate.accept(traceLogV1);
        }
    }
}
