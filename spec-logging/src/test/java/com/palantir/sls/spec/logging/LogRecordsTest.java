/*
 * Exercises the generated log record classes against one shared Jackson mapper. It checks that
 * builders reject missing required fields and refuse reuse, that records survive a write, read and
 * write with identical JSON, that union types such as Diagnostic and WrappedLogV1Payload are
 * written as a tag plus a keyed body, and that a Diagnostic visitor is dispatched by variant,
 * including tags it does not know.
 */
package com.palantir.sls.spec.logging;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.palantir.conjure.java.lib.SafeLong;
import com.palantir.logsafe.SafeLoggable;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class LogRecordsTest {
    /**
     * Jdk8Module handles Optional fields and JavaTimeModule handles OffsetDateTime. Turning off
     * WRITE_DATES_AS_TIMESTAMPS writes times as ISO strings instead of numbers, which keeps
     * round-trip JSON comparable as text.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    /**
     * A fixed instant keeps every written JSON string deterministic across runs.
     */
    private static final OffsetDateTime TIME = OffsetDateTime.parse("2026-12-12T10:15:30Z");

    /**
     * Compares the JSON of the original record with the JSON of the re-read record, not the
     * objects themselves. A field lost on read or reordered on write fails the test even if equals
     * would pass.
     */
    private static <T> void assertRoundTrips(T record, Class<T> type) throws Exception {
        String json = MAPPER.writeValueAsString(record);
        T read = MAPPER.readValue(json, type);
        assertThat(MAPPER.writeValueAsString(read)).isEqualTo(json);
    }

    /**
     * Builds one thread with one frame, which the visitor test relies on to return "threads:1".
     * The id 42 given as a SafeLong is expected to be written as a bare number.
     */
    private static ThreadDumpV1 threadDump() {
        return ThreadDumpV1.of(List.of(ThreadInfoV1.builder()
                .id(SafeLong.of(42))
                .name("main")
                .addAllStackTrace(List.of(StackFrameV1.builder()
                        .procedure("java.lang.Thread.run")
                        .file(Optional.of("Thread.java"))
                        .line(840)
                        .build()))
                .params("daemon", false)
                .build()));
    }

    @Test
    void buildersRefuseMissingRequiredFieldsAndASecondBuild() {
        // Only type is set, so build reports both missing fields in one exception. Their order,
        // time then eventName, is part of the expected argument.
        assertThatThrownBy(() -> EventLogV2.builder().type("event.2").build())
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Some required fields have not been set")
                .satisfies(e -> assertThat(((SafeLoggable) e).getArgs().get(0).getValue())
                        .isEqualTo(List.of("time", "eventName")));
        assertThatThrownBy(() -> StackFrameV1.builder().procedure("a.b").build())
                .hasMessage("Some required fields have not been set");
        // A null is refused by the setter itself with a NullPointerException, not deferred to
        // build.
        assertThatThrownBy(() -> TraceLogV1.builder().type(null)).isInstanceOf(NullPointerException.class)
                .hasMessage("type cannot be null");

        MetricLogV1.Builder builder = MetricLogV1.builder()
                .type("metric.1").time(TIME).metricName("requests").metricType("meter");
        MetricLogV1 metric = builder.build();
        // A map field that was never set builds as empty rather than null.
        assertThat(metric.getValues()).isEmpty();
        // A builder is single use: after build, a second build and any setter both throw
        // IllegalStateException.
        assertThatThrownBy(builder::build).isInstanceOf(IllegalStateException.class)
                .hasMessage("Build has already been called");
        assertThatThrownBy(() -> builder.metricName("other")).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void eventLogWritesAndReadsBackWithValuesAndIds() throws Exception {
        // uid is explicitly empty, so it is expected to be absent from the JSON. The values map
        // keeps both an entry with a null value and insertion order (count before missing), which
        // the contains check below relies on.
        EventLogV2 event = EventLogV2.builder()
                .type("event.2").time(TIME).eventName("started")
                .uid(Optional.empty())
                .orgId(Optional.of(OrganizationId.of("org-1")))
                .values("count", 3)
                .values("missing", null)
                .unsafeParams("user", "alice")
                .build();
        String json = MAPPER.writeValueAsString(event);
        assertThat(json).contains("\"orgId\":\"org-1\"").contains("\"values\":{\"count\":3,\"missing\":null}")
                .doesNotContain("uid");
        assertThat(MAPPER.readValue(json, EventLogV2.class).getOrgId()).contains(OrganizationId.of("org-1"));
        assertRoundTrips(event, EventLogV2.class);
    }

    @Test
    void diagnosticLogWithThreadDumpWritesAndReadsBack() throws Exception {
        DiagnosticLogV1 log = DiagnosticLogV1.builder()
                .type("diagnostic.1").time(TIME).diagnostic(Diagnostic.threadDump(threadDump())).build();
        // The diagnostic union is written with its tag first and then the body under the key named
        // by that tag.
        assertThat(MAPPER.writeValueAsString(log))
                .contains("\"diagnostic\":{\"type\":\"threadDump\",\"threadDump\":{\"threads\":[{\"id\":42,");
        assertRoundTrips(log, DiagnosticLogV1.class);
    }

    @Test
    void wrappedServiceLogHasTheShapeOfTheHandWrittenWrapper() throws Exception {
        ServiceLogV1 service = ServiceLogV1.builder()
                .type("service.1").level(LogLevel.INFO).time(TIME).message("hello {}")
                .params("name", "world").safe(true).build();
        WrappedLogV1 wrapped = WrappedLogV1.builder()
                .type("wrapped.1").payload(WrappedLogV1Payload.serviceLogV1(service))
                .entityName("my-service").entityVersion("1.2.3")
                .build();
        // The payload is nested whole inside the wrapper, keeping its own tag-first shape, and the
        // entity fields come after it.
        assertThat(MAPPER.writeValueAsString(wrapped))
                .startsWith("{\"type\":\"wrapped.1\",\"payload\":{\"type\":\"serviceLogV1\",\"serviceLogV1\":{"
                        + "\"type\":\"service.1\",\"level\":\"INFO\"")
                .endsWith("}},\"entityName\":\"my-service\",\"entityVersion\":\"1.2.3\"}");
        assertRoundTrips(wrapped, WrappedLogV1.class);
    }

    @Test
    void diagnosticCallsTheVisitorOfItsVariant() throws Exception {
        Diagnostic.Visitor<String> visitor = new Diagnostic.Visitor<>() {
            @Override
            public String visitGeneric(GenericDiagnostic value) {
                return "generic";
            }

            @Override
            public String visitThreadDump(ThreadDumpV1 value) {
                return "threads:" + value.getThreads().size();
            }

            @Override
            public String visitUnknown(String unknownType) {
                return "unknown:" + unknownType;
            }
        };
        assertThat(Diagnostic.threadDump(threadDump()).accept(visitor)).isEqualTo("threads:1");
        // An unrecognised tag such as heapDump is read without error and reaches visitUnknown with
        // the raw tag.
        assertThat(MAPPER.readValue("{\"type\":\"heapDump\",\"heapDump\":{\"size\":1}}", Diagnostic.class)
                        .accept(visitor))
                .isEqualTo("unknown:heapDump");
        // A known tag with no body fails. Jackson wraps the null-check exception, so only the root
        // cause carries the message.
        assertThatThrownBy(() -> MAPPER.readValue("{\"type\":\"threadDump\"}", Diagnostic.class))
                .hasRootCauseMessage("threadDump cannot be null");
    }
}
