/*
 * Tests the log4j-based service logging from end to end. Each test sets logging up, writes through
 * log4j, SLF4J, the safe-logging API or the static loggers, then shuts logging down and reads the
 * JSON lines from the files under var/log or from captured standard output. The before-each step
 * deletes leftover files and the after-each step shuts down again, so each test starts with empty
 * logs. Other tests check the async context, its queue gauge, audit subscriptions, status-logger
 * output, and which levels may be dropped when the queue is full.
 */
package com.palantir.sls.logging.log4j.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.codahale.metrics.Gauge;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.logger.SafeLoggerFactory;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.SlsLoggingSubscribers;
import com.palantir.sls.logging.audit.AuditLogger;
import com.palantir.sls.logging.diagnostic.DiagnosticLogger;
import com.palantir.sls.logging.diagnostic.DiagnosticLogs;
import com.palantir.sls.logging.event.EventLogger;
import com.palantir.sls.logging.event.EventLogs;
import com.palantir.sls.logging.log4j.Log4jAuditLoggingArgs;
import com.palantir.sls.logging.metric.MetricLogger;
import com.palantir.sls.logging.request.RequestLogger;
import com.palantir.sls.logging.trace.TraceLogger;
import com.palantir.sls.spec.logging.AuditLogV2;
import com.palantir.sls.spec.logging.AuditLogV3;
import com.palantir.sls.spec.logging.AuditProducer;
import com.palantir.sls.spec.logging.AuditResult;
import com.palantir.sls.spec.logging.MetricLogV1;
import com.palantir.sls.spec.logging.RequestLogV2;
import com.palantir.sls.logging.TraceLogs;
import com.palantir.tracing.api.Span;
import com.palantir.tracing.api.SpanType;
import com.palantir.tritium.metrics.registry.SharedTaggedMetricRegistries;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;
import com.palantir.tritium.time.UtcTimestamp;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.async.AsyncLoggerContext;
import org.apache.logging.log4j.core.filter.CompositeFilter;
import org.apache.logging.log4j.status.StatusLogger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class Log4jServiceLoggingTest {
    /**
     * A relative path, resolved against the working directory; every log file the tests read is
     * under it.
     */
    private static final Path LOGS = Paths.get("var/log");
    private static final Entity ENTITY = Entity.of("my-service", "1.2.3");
    private static final TaggedMetricRegistry REGISTRY = SharedTaggedMetricRegistries.getSingleton();

    @BeforeEach
    void cleanLogs() throws IOException {
        // Only the files inside are deleted, not the directory; the try block closes the stream
        // from Files.list, which holds the directory open.
        if (Files.exists(LOGS)) {
            try (var files = Files.list(LOGS)) {
                for (Path file : files.toList()) {
                    Files.delete(file);
                }
            }
        }
    }

    /**
     * Most tests already shut down themselves, so this second call must do no harm when logging is
     * already stopped.
     */
    @AfterEach
    void shutdown() {
        Log4jServiceLogging.shutdown();
    }

    /**
     * Uses the fixed entity and the shared registry. useConsole sends lines to standard output in
     * place of service.log, and wrapped puts each line in the entity envelope, as the tests below
     * check.
     */
    private static void initializeAll(boolean useConsole, boolean wrapped) {
        Log4jServiceLogging.initializeAll(Log4jLoggingArgs.builder()
                .useConsole(useConsole)
                .entity(ENTITY)
                .produceWrappedLogs(wrapped)
                .taggedMetricRegistry(REGISTRY)
                .build());
    }

    /**
     * Reads a whole log file under var/log as one string.
     */
    private static String read(String file) throws IOException {
        return Files.readString(LOGS.resolve(file));
    }

    @Test
    void serviceLogsGoToServiceLogAsJsonLines() throws IOException {
        initializeAll(false, false);
        // A SafeArg keeps its name and value under params, and the line is marked safe.
        LogManager.getLogger("test.origin").info("hello {}", SafeArg.of("name", "world"));
        int port = 8080;
        LogManager.getLogger("built.origin").info("port " + port);
        // The trailing exception becomes the line's stacktrace while the SafeArg still lands under
        // params.
        SafeLoggerFactory.get(Log4jServiceLoggingTest.class)
                .error("failed {}", SafeArg.of("attempt", 2), new IllegalStateException("boom"));
        // Logging is shut down before the file is read, so all lines are in it by then.
        Log4jServiceLogging.shutdown();

        List<String> lines = Files.readAllLines(LOGS.resolve("service.log"));
        // anySatisfy looks for some matching line, so the checks do not depend on line order or
        // count.
        assertThat(lines).anySatisfy(line -> assertThat(line)
                .startsWith("{\"type\":\"service.1\",\"level\":\"INFO\"")
                .contains("\"origin\":\"test.origin\"", "\"safe\":true", "\"params\":{\"name\":\"world\"}")
                .contains("\"message\":\"hello {}\"")
                .doesNotContain("unsafeParams", "stacktrace"));
        // a format built at run time is no compile-time constant, so its text is kept only as an unsafe param
        assertThat(lines).anySatisfy(line -> assertThat(line)
                .contains("\"origin\":\"built.origin\"", "\"message\":\"{}\"", "\"unsafeParams\":{\"0\":\"port 8080\"}")
                .doesNotContain("\"safe\""));
        assertThat(lines).anySatisfy(line -> assertThat(line)
                .contains("\"level\":\"ERROR\"", "\"safe\":true",
                        "\"params\":{\"attempt\":2}", "\"stacktrace\":\"java.lang.IllegalStateException: boom"));

        // initialize works again after a shutdown
        initializeAll(false, false);
        LogManager.getLogger("again").warn("second run");
        Log4jServiceLogging.shutdown();
        // Only the new line is checked for, not whether lines from the first run remain.
        assertThat(read("service.log")).contains("\"origin\":\"again\"");
    }

    @Test
    void slf4jLinesReachServiceLogWithTheMdcIds() throws IOException {
        initializeAll(false, false);
        // The MDC userId and traceId show up in the line as uid and traceId.
        MDC.put("userId", "user-1");
        MDC.put("traceId", "trace-1");
        try {
            LoggerFactory.getLogger("slf4j.origin").info("via slf4j {}", SafeArg.of("count", 3));
        } finally {
            // Clearing in finally keeps these values from reaching later logging on this thread,
            // even if the call throws.
            MDC.clear();
        }
        Log4jServiceLogging.shutdown();
        assertThat(read("service.log")).contains(
                "\"origin\":\"slf4j.origin\"", "\"params\":{\"count\":3}", "\"uid\":\"user-1\"", "\"traceId\":\"trace-1\"");
    }

    @Test
    void wrappedLogsCarryTheEntityEnvelope() throws IOException {
        // Wrapped output nests the service line in a wrapped.1 payload of kind serviceLogV1 and
        // adds the entity name and version.
        initializeAll(false, true);
        LogManager.getLogger("wrapped").info("wrapped line");
        Log4jServiceLogging.shutdown();
        assertThat(read("service.log")).startsWith(
                "{\"type\":\"wrapped.1\",\"payload\":{\"type\":\"serviceLogV1\",\"serviceLogV1\":{\"type\":\"service.1\"")
                .contains("\"entityName\":\"my-service\",\"entityVersion\":\"1.2.3\"");
    }

    @Test
    void consoleOutputWritesTheSameJsonToStandardOut() {
        // Setup, logging and shutdown all run while standard output is captured, so the console
        // lines land in the buffer.
        String output = captureStdout(() -> {
            initializeAll(true, false);
            LogManager.getLogger("console").info("to the console");
            Log4jServiceLogging.shutdown();
        });
        assertThat(output).contains("{\"type\":\"service.1\",\"level\":\"INFO\"", "\"origin\":\"console\"");
        // With the console on, no service.log is made at all.
        assertThat(LOGS.resolve("service.log")).doesNotExist();
    }

    @Test
    void eachStaticLoggerWritesItsOwnFile() throws IOException {
        initializeAll(false, false);
        // Each static logger writes to its own file named for its kind, and each file's first line
        // starts with that record's type.
        RequestLogger.request(RequestLogV2.builder().type("request.2").time(UtcTimestamp.now()).build());
        TraceLogger.trace(TraceLogs.traceV1("svc",
                new Span("t1", Optional.empty(), "s1", SpanType.LOCAL, "op", 1L, 1L, Map.of()), UtcTimestamp::now));
        EventLogger.event(EventLogs.v2("started"));
        MetricLogger.metric(MetricLogV1.builder()
                .type("metric.1").time(UtcTimestamp.now()).metricName("m").metricType("counter")
                .values(Map.of("count", 1)).build());
        // The diagnostic record is written under type diagnostic.1 and holds a threadDump field.
        DiagnosticLogger.diagnostic(DiagnosticLogs.v1threadDump().build());
        Log4jServiceLogging.shutdown();

        assertThat(read("request.log")).startsWith("{\"type\":\"request.2\"");
        assertThat(read("trace.log")).startsWith("{\"type\":\"trace.1\"").contains("\"traceId\":\"t1\"");
        assertThat(read("event.log")).startsWith("{\"type\":\"event.2\"").contains("\"eventName\":\"started\"");
        assertThat(read("metric.log")).startsWith("{\"type\":\"metric.1\"").contains("\"values\":{\"count\":1}");
        assertThat(read("diagnostic.log")).startsWith("{\"type\":\"diagnostic.1\"").contains("\"threadDump\"");
    }

    @Test
    void theProvidedAsyncContextHasItsQueueGaugeAndLimitingFilter() {
        initializeAll(false, false);
        // The context that setup installed must be async, and its configuration filter a composite
        // holding the level-limiting filter.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        assertThat(context).isInstanceOf(AsyncLoggerContext.class);
        assertThat(((CompositeFilter) context.getConfiguration().getFilter()).getFilters())
                .hasAtLeastOneElementOfType(FineGrainedLevelLimitingFilter.class);
        AtomicReference<Object> queue = new AtomicReference<>();
        // Scans every metric for the logging.queue gauge tagged type service; with nothing logged
        // the queue reads 0L, and a missing gauge would leave null and fail the check.
        REGISTRY.forEachMetric((name, metric) -> {
            if (name.safeName().equals("logging.queue") && "service".equals(name.safeTags().get("type"))) {
                queue.set(((Gauge<?>) metric).getValue());
            }
        });
        assertThat(queue.get()).isEqualTo(0L);
    }

    @Test
    void auditLogsGoToTheirFilesUntilUnsubscribed() throws IOException {
        // Audit logging is set up here without initializeAll; it writes each audit version to its
        // own file, audit.2 to audit.log and audit.3 to audit.3.log.
        SlsLoggingSubscribers.Subscription subscription = Log4jServiceLogging.initializeAuditLogging(
                Log4jAuditLoggingArgs.builder().useConsole(false).entity(ENTITY).async(true).build());
        AuditLogV2 v2 = AuditLogV2.builder()
                .type("audit.2").time(UtcTimestamp.now()).name("READ").result(AuditResult.SUCCESS).build();
        AuditLogger.audit(v2);
        AuditLogger.audit(AuditLogV3.builder()
                .type("audit.3").deployment("d").host("h").product("p").productVersion("1")
                .producerType(AuditProducer.SERVER).eventId(UUID.randomUUID())
                .time(UtcTimestamp.now()).name("WRITE").result(AuditResult.SUCCESS).build());
        // After unsubscribe the same v2 record is logged again, and audit.log must still hold only
        // one line.
        subscription.unsubscribe();
        AuditLogger.audit(v2);

        assertThat(Files.readAllLines(LOGS.resolve("audit.log"))).singleElement().asString()
                .contains("\"type\":\"audit.2\"", "\"name\":\"READ\"");
        assertThat(Files.readAllLines(LOGS.resolve("audit.3.log"))).singleElement().asString()
                .contains("\"type\":\"audit.3\"", "\"name\":\"WRITE\"");
    }

    @Test
    void log4jStatusWarningsArePrintedAsServiceLogs() {
        String output = captureStdout(() -> {
            // Only the bindings are installed, with no full setup, and a status-logger warning
            // still comes out on standard output as a service.1 WARN line.
            Log4jServiceLogging.installBindings();
            StatusLogger.getLogger().warn("status trouble");
        });
        assertThat(output).contains("\"type\":\"service.1\"", "\"level\":\"WARN\"", "status trouble");
    }

    @Test
    void queueFullPolicyDiscardsOnlyDebugAndTrace() {
        // Only TRACE and DEBUG may be dropped when the async queue is full; INFO and above, and a
        // null level, are kept.
        assertThat(InternalSlsAsyncQueueFullPolicy.canDiscardBasedOnLevel(Level.TRACE)).isTrue();
        assertThat(InternalSlsAsyncQueueFullPolicy.canDiscardBasedOnLevel(Level.DEBUG)).isTrue();
        assertThat(InternalSlsAsyncQueueFullPolicy.canDiscardBasedOnLevel(Level.INFO)).isFalse();
        assertThat(InternalSlsAsyncQueueFullPolicy.canDiscardBasedOnLevel(null)).isFalse();
    }

    /**
     * Swaps System.out for an autoflushing UTF-8 buffer while the action runs and puts the
     * original back in finally, even if the action throws.
     */
    private static String captureStdout(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
