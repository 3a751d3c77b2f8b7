/*
 * Checks the subscription rules of the static loggers. Under one subscriber name a plain and an
 * entity-aware ("wrapped") subscriber can both be registered. A log sent without an entity reaches
 * only the plain one, a log sent with an entity reaches only the wrapped one, and unsubscribing
 * the name removes both. Further tests check that a throwing subscriber does not block another and
 * that audit logs reach the subscriber for their own version; the plain and wrapped lists record
 * what arrived.
 */
package com.palantir.sls.logging;

import static org.assertj.core.api.Assertions.assertThat;

import com.palantir.sls.logging.audit.AuditLogV2Subscriber;
import com.palantir.sls.logging.audit.AuditLogV3Subscriber;
import com.palantir.sls.logging.audit.AuditLogger;
import com.palantir.sls.logging.diagnostic.DiagnosticLogSubscriber;
import com.palantir.sls.logging.diagnostic.DiagnosticLogger;
import com.palantir.sls.logging.diagnostic.WrappedDiagnosticLogSubscriber;
import com.palantir.sls.logging.event.EventLogSubscriber;
import com.palantir.sls.logging.event.EventLogger;
import com.palantir.sls.logging.event.EventLogs;
import com.palantir.sls.logging.event.WrappedEventLogSubscriber;
import com.palantir.sls.logging.metric.MetricLogSubscriber;
import com.palantir.sls.logging.metric.MetricLogger;
import com.palantir.sls.logging.metric.WrappedMetricLogSubscriber;
import com.palantir.sls.logging.request.RequestLogSubscriber;
import com.palantir.sls.logging.request.RequestLogger;
import com.palantir.sls.logging.request.WrappedRequestLogSubscriber;
import com.palantir.sls.logging.service.ServiceLogger;
import com.palantir.sls.logging.service.WrappedServiceLogSubscriber;
import com.palantir.sls.logging.trace.TraceLogSubscriber;
import com.palantir.sls.logging.trace.TraceLogger;
import com.palantir.sls.spec.logging.AuditLogV2;
import com.palantir.sls.spec.logging.AuditLogV3;
import com.palantir.sls.spec.logging.AuditProducer;
import com.palantir.sls.spec.logging.AuditResult;
import com.palantir.sls.spec.logging.LogLevel;
import com.palantir.sls.spec.logging.MetricLogV1;
import com.palantir.sls.spec.logging.RequestLogV1;
import com.palantir.sls.spec.logging.RequestLogV2;
import com.palantir.sls.spec.logging.SensitivityTaggedValue;
import com.palantir.sls.spec.logging.ServiceLogV1;
import com.palantir.sls.spec.logging.TraceLogV1;
import com.palantir.tracing.api.Span;
import com.palantir.tritium.time.UtcTimestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class StaticLoggersTest {
    /**
     * One shared entity; the wrapped subscribers record only the entity, so the final check counts
     * how many entity-carrying logs were delivered.
     */
    private static final Entity ENTITY = Entity.of("my-service", "1.0.0");

    /**
     * These lists start empty for each test because JUnit creates a new test instance per test
     * method by default.
     */
    private final List<Object> plain = new ArrayList<>();
    private final List<Object> wrapped = new ArrayList<>();

    @Test
    void loggersDeliverPlainLogsToPlainSubscribersAndEntityLogsToWrappedOnes() {
        EventLogger.subscribe("test", (EventLogSubscriber) plain::add);
        // Same name "test" as the plain subscriber above; the final counts show the two do not
        // replace each other.
        EventLogger.subscribe("test", (WrappedEventLogSubscriber) (entity, log) -> wrapped.add(entity));
        var event = EventLogs.v2("started");
        EventLogger.event(event);
        // Only the wrapped subscriber sees this call and adds one ENTITY, while the call above
        // reached only the plain one.
        EventLogger.event(ENTITY, event);
        EventLogger.unsubscribe("test");
        // Sent after unsubscribing, so it must add nothing; the final containsExactly would fail
        // on a second event.
        EventLogger.event(event);

        MetricLogger.subscribe("test", (MetricLogSubscriber) plain::add);
        MetricLogger.subscribe("test", (WrappedMetricLogSubscriber) (entity, log) -> wrapped.add(entity));
        MetricLogV1 metric = MetricLogV1.builder()
                .type("metric.1").time(UtcTimestamp.now()).metricName("m").metricType("counter").build();
        MetricLogger.metric(metric);
        MetricLogger.metric(ENTITY, metric);
        MetricLogger.unsubscribe("test");
        MetricLogger.metric(metric);

        DiagnosticLogger.subscribe("test", (DiagnosticLogSubscriber) plain::add);
        DiagnosticLogger.subscribe("test", (WrappedDiagnosticLogSubscriber) (entity, log) -> wrapped.add(entity));
        var dump = com.palantir.sls.logging.diagnostic.DiagnosticLogs.v1threadDump().build();
        DiagnosticLogger.diagnostic(dump);
        DiagnosticLogger.diagnostic(ENTITY, dump);
        DiagnosticLogger.unsubscribe("test");

        // RequestLogSubscriber has one accept per request version; both record, and the request
        // below is a RequestLogV2, so it goes through the second overload.
        RequestLogger.subscribe("test", new RequestLogSubscriber() {
            @Override
            public void accept(RequestLogV1 request) {
                plain.add(request);
            }

            @Override
            public void accept(RequestLogV2 request) {
                plain.add(request);
            }
        });
        RequestLogger.subscribe("test", (WrappedRequestLogSubscriber) (entity, log) -> wrapped.add(entity));
        RequestLogV2 request = RequestLogV2.builder().type("request.2").time(UtcTimestamp.now()).build();
        RequestLogger.request(request);
        RequestLogger.request(ENTITY, request);
        RequestLogger.unsubscribe("test");

        // This subscriber records only through accept(TraceLogV1); consume(Span) stays empty
        // because the test sends finished trace logs, not spans.
        TraceLogger.subscribe("test", new TraceLogSubscriber() {
            @Override
            public void consume(Span span) {}

            @Override
            public void accept(TraceLogV1 log) {
                plain.add(log);
            }
        });
        TraceLogV1 trace = TraceLogs.traceV1("svc", span(), UtcTimestamp::now);
        TraceLogger.trace(trace);
        TraceLogger.unsubscribe("test");
        TraceLogger.trace(trace);

        // Service logs are checked only through a wrapped subscriber, which gives the fifth ENTITY
        // below.
        ServiceLogger.subscribe("test", (WrappedServiceLogSubscriber) (entity, log) -> wrapped.add(entity));
        ServiceLogger.log(ENTITY, ServiceLogV1.builder()
                .type("service.1").level(LogLevel.INFO).time(UtcTimestamp.now()).message("hi").build());
        ServiceLogger.unsubscribe("test");

        // One plain delivery for each logger with a plain subscriber here; the logs sent after
        // unsubscribing add nothing.
        assertThat(plain).containsExactly(event, metric, dump, request, trace);
        // Event, metric, diagnostic, request and service each add one entity; the trace log was
        // sent without an entity.
        assertThat(wrapped).containsExactly(ENTITY, ENTITY, ENTITY, ENTITY, ENTITY);
    }

    @Test
    void aThrowingSubscriberDoesNotStopTheOthers() {
        // Registered first. Its exception must not escape EventLogger.event into this test and
        // must not stop delivery to b-records.
        EventLogger.subscribe("a-throws", (EventLogSubscriber) log -> {
            throw new IllegalStateException("boom");
        });
        EventLogger.subscribe("b-records", (EventLogSubscriber) plain::add);
        var event = EventLogs.v2("started");
        EventLogger.event(event);
        EventLogger.unsubscribe("a-throws");
        EventLogger.unsubscribe("b-records");
        // The recording subscriber got the event even though its neighbour threw.
        assertThat(plain).containsExactly(event);
    }

    @Test
    void auditLogsReachTheirVersionsSubscribersAndV3IsCanonicalised() {
        // In this test plain collects V3 audit logs and wrapped collects V2 ones, both under the
        // name "test".
        AuditLogger.subscribe("test", (AuditLogV3Subscriber) plain::add);
        AuditLogger.subscribe("test", (AuditLogV2Subscriber) wrapped::add);
        // The V3 log carries a request param wrapped in a SensitivityTaggedValue, which the
        // assertions below expect to be moved out.
        AuditLogV3 v3 = AuditLogV3.builder()
                .type("audit.3").deployment("d").host("h").product("p").productVersion("1")
                .producerType(AuditProducer.SERVER).eventId(UUID.randomUUID())
                .requestParams(Map.of("path", SensitivityTaggedValue.builder().payload("/x").build()))
                .time(UtcTimestamp.now()).name("READ").result(AuditResult.SUCCESS)
                .build();
        AuditLogV2 v2 = AuditLogV2.builder()
                .type("audit.2").time(UtcTimestamp.now()).name("READ").result(AuditResult.SUCCESS).build();
        AuditLogger.audit(v3);
        // Each version must reach only its own subscriber: plain ends with just the V3 log and
        // wrapped with just v2, so neither is converted into the other.
        AuditLogger.audit(v2);
        AuditLogger.unsubscribe("test");
        // Sent after unsubscribing, so wrapped must still hold v2 only once.
        AuditLogger.audit(v2);

        assertThat(plain).singleElement().satisfies(log -> {
            AuditLogV3 received = (AuditLogV3) log;
            // Canonicalising empties requestParams and moves each entry into requestFields with
            // its payload unwrapped: "path" with payload "/x" becomes "path" -> "/x".
            assertThat(received.getRequestParams()).isEmpty();
            assertThat(received.getRequestFields()).containsExactly(Map.entry("path", "/x"));
        });
        assertThat(wrapped).containsExactly(v2);
    }

    /**
     * A SERVER_INCOMING span with a parent, starting at 1_000_000 and lasting 2_500;
     * LogFactoriesTest relies on these numbers for its annotation timestamps.
     */
    static Span span() {
        return new Span("trace-1", java.util.Optional.of("parent"), "span-1",
                com.palantir.tracing.api.SpanType.SERVER_INCOMING, "GET /x", 1_000_000L, 2_500L, Map.of("k", "v"));
    }
}
