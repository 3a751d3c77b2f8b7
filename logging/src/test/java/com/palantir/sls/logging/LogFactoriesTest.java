/*
 * Tests that the log factories fill their records from the surrounding context. An event log takes
 * user and organization ids from the SLF4J MDC and sorts its arguments into safe values and unsafe
 * params. A trace log turns a span's type into the matching annotations, and a thread dump lists
 * the live threads. The last test also sends a dump through DiagnosticLogger with a registered
 * StackFrameRedactor and checks that frames of this class come out rewritten, reading the threads
 * out of each diagnostic through the threadsOf visitor.
 */
package com.palantir.sls.logging;

import static org.assertj.core.api.Assertions.assertThat;

import com.palantir.conjure.java.lib.SafeLong;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.UnsafeArg;
import com.palantir.sls.logging.diagnostic.DiagnosticLogSubscriber;
import com.palantir.sls.logging.diagnostic.DiagnosticLogger;
import com.palantir.sls.logging.diagnostic.DiagnosticLogs;
import com.palantir.sls.logging.diagnostic.StackFrameRedactor;
import com.palantir.sls.logging.event.EventLogs;
import com.palantir.sls.spec.logging.Annotation;
import com.palantir.sls.spec.logging.DiagnosticLogV1;
import com.palantir.sls.spec.logging.EventLogV2;
import com.palantir.sls.spec.logging.GenericDiagnostic;
import com.palantir.sls.spec.logging.OrganizationId;
import com.palantir.sls.spec.logging.StackFrameV1;
import com.palantir.sls.spec.logging.ThreadDumpV1;
import com.palantir.sls.spec.logging.ThreadInfoV1;
import com.palantir.sls.spec.logging.TraceLogV1;
import com.palantir.sls.spec.logging.UserId;
import com.palantir.tracing.api.Span;
import com.palantir.tracing.api.SpanType;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class LogFactoriesTest {

    @Test
    void eventLogTakesIdsFromTheMdcAndSplitsArgsBySafety() {
        // The MDC is thread-local; these three entries are what the event built below on this same
        // thread must pick up.
        MDC.put(ServiceLogs.MDC_USER_ID, "user-1");
        MDC.put(ServiceLogs.MDC_ORGANIZATION_ID, "org-1");
        MDC.put("_requestId", "req-1");
        EventLogV2 event;
        try {
            event = EventLogs.v2("login", SafeArg.of("attempt", 2), UnsafeArg.of("email", "a@b.c"));
        } finally {
            // Clearing in finally keeps these entries from leaking into later tests on the same
            // thread, even when building the event throws.
            MDC.clear();
        }
        assertThat(event.getType()).isEqualTo("event.2");
        assertThat(event.getEventName()).isEqualTo("login");
        assertThat(event.getUid()).contains(UserId.of("user-1"));
        assertThat(event.getOrgId()).contains(OrganizationId.of("org-1"));
        // No session id was put in the MDC, so sid stays empty.
        assertThat(event.getSid()).isEmpty();
        // containsExactly also checks order: the safe arg comes first, then the _requestId MDC
        // entry, while the user and organization ids appear only in uid and orgId.
        assertThat(event.getValues()).containsExactly(Map.entry("attempt", 2), Map.entry("_requestId", "req-1"));
        // The unsafe arg lands only in unsafeParams; the exact match on values above shows it is
        // not copied there.
        assertThat(event.getUnsafeParams()).containsExactly(Map.entry("email", "a@b.c"));
    }

    @Test
    void traceLogCarriesTheAnnotationsOfTheSpanType() {
        // A fixed time makes the log time comparable; the supplier passed to traceV1 is what
        // stamps it.
        OffsetDateTime now = OffsetDateTime.parse("2026-12-12T10:00:00Z");
        TraceLogV1 server = TraceLogs.traceV1("svc", StaticLoggersTest.span(), () -> now);
        assertThat(server.getType()).isEqualTo("trace.1");
        assertThat(server.getTime()).isEqualTo(now);
        assertThat(server.getSpan().getParentId()).contains("parent");
        // A SERVER_INCOMING span yields a server-receive and a server-send annotation, in that
        // order.
        assertThat(server.getSpan().getAnnotations()).extracting(Annotation::getValue).containsExactly("sr", "ss");
        // StaticLoggersTest.span starts at 1_000_000 with a duration of 2_500. The end annotation
        // at 1_000_003 shows the duration is scaled down with 2.5 rounded up to 3, not truncated
        // to 2.
        assertThat(server.getSpan().getAnnotations()).extracting(Annotation::getTimestamp)
                .containsExactly(SafeLong.of(1_000_000L), SafeLong.of(1_000_003L));
        // The annotation's endpoint carries the service name given to traceV1.
        assertThat(server.getSpan().getAnnotations().get(0).getEndpoint().getServiceName()).isEqualTo("svc");

        Span client = new Span("t", Optional.empty(), "s", SpanType.CLIENT_OUTGOING, "op", 5L, 0L, Map.of());
        assertThat(TraceLogs.traceV1("svc", client, () -> now).getSpan().getAnnotations())
                .extracting(Annotation::getValue).containsExactly("cs", "cr");
        // A LOCAL span gets a single annotation, while client and server spans get two each.
        Span local = new Span("t", Optional.empty(), "s", SpanType.LOCAL, "op", 5L, 0L, Map.of());
        assertThat(TraceLogs.traceV1("svc", local, () -> now).getSpan().getAnnotations())
                .extracting(Annotation::getValue).containsExactly("lc");
    }

    @Test
    void threadDumpListsLiveThreadsAndRegisteredRedactorsRedactFrames() {
        DiagnosticLogV1 dump = DiagnosticLogs.v1threadDump().build();
        assertThat(dump.getType()).isEqualTo("diagnostic.1");
        List<ThreadInfoV1> threads = threadsOf(dump);
        // The calling thread is alive while the dump is taken, so its id has to be among the
        // listed threads.
        assertThat(threads).extracting(thread -> thread.getId().longValue())
                .contains(Thread.currentThread().getId());
        // This dump is taken before the redactor below is registered, so the frame of this very
        // method must appear with its full procedure name.
        assertThat(threads).flatExtracting(ThreadInfoV1::getStackTrace).extracting(StackFrameV1::getProcedure)
                .contains(Optional.of(LogFactoriesTest.class.getName() + ".threadDumpListsLiveThreadsAndRegisteredRedactorsRedactFrames"));

        // The redactor pairs a supplier of the text-replacing function with a frame predicate;
        // here every frame whose procedure starts with this class's name gets its text replaced by
        // REDACTED.
        DiagnosticLogger.registerRedactor(new StackFrameRedactor(
                () -> text -> "REDACTED",
                frame -> frame.getProcedure().orElse("").startsWith(LogFactoriesTest.class.getName())));
        // The subscriber is where the redacted log is observed; unsubscribing right after the
        // single diagnostic keeps it from collecting later ones.
        List<DiagnosticLogV1> received = new ArrayList<>();
        DiagnosticLogger.subscribe("redaction-test", (DiagnosticLogSubscriber) received::add);
        DiagnosticLogger.diagnostic(DiagnosticLogs.v1threadDump().build());
        DiagnosticLogger.unsubscribe("redaction-test");

        List<StackFrameV1> frames = threadsOf(received.get(0)).stream()
                .flatMap(thread -> thread.getStackTrace().stream()).toList();
        // The check uses contains, so a procedure that keeps some text beside REDACTED still
        // passes.
        assertThat(frames).extracting(StackFrameV1::getProcedure)
                .noneMatch(procedure -> procedure.orElse("").startsWith(LogFactoriesTest.class.getName()))
                .anyMatch(procedure -> procedure.orElse("").contains("REDACTED"));

        // a procedure without a class part is redacted whole
        DiagnosticLogV1 bare = DiagnosticLogV1.builder().type("diagnostic.1").time(OffsetDateTime.now())
                .diagnostic(com.palantir.sls.spec.logging.Diagnostic.threadDump(ThreadDumpV1.of(List.of(
                        ThreadInfoV1.builder().id(SafeLong.of(1L)).name("main")
                                .stackTrace(List.of(StackFrameV1.builder().procedure("main").line(1).build())).build()))))
                .build();
        // An always-true predicate applied directly to a one-frame log shows that a procedure of
        // just "main" comes back as exactly REDACTED.
        assertThat(threadsOf(new StackFrameRedactor(() -> text -> "REDACTED", frame -> true).redact(bare)))
                .flatExtracting(ThreadInfoV1::getStackTrace).extracting(StackFrameV1::getProcedure)
                .containsExactly(Optional.of("REDACTED"));
    }

    /**
     * Unwraps the thread list from a diagnostic log; the generic and unknown branches throw
     * AssertionError, so a test fails at once if the log is not a thread dump.
     */
    private static List<ThreadInfoV1> threadsOf(DiagnosticLogV1 log) {
        return log.getDiagnostic().accept(new com.palantir.sls.spec.logging.Diagnostic.Visitor<>() {
            @Override
            public List<ThreadInfoV1> visitGeneric(GenericDiagnostic value) {
                throw new AssertionError();
            }

            @Override
            public List<ThreadInfoV1> visitThreadDump(ThreadDumpV1 value) {
                return value.getThreads();
            }

            @Override
            public List<ThreadInfoV1> visitUnknown(String unknownType) {
                throw new AssertionError();
            }
        });
    }
}
