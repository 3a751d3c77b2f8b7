/*
 * Starts a small service on the loopback address. It reads two shared secrets from the
 * environment, sets up service and audit logging, starts a metric reporter on one scheduled
 * thread, and serves status checks with diagnostic downloads as the fallback. The objects made in
 * main are captured by a shutdown hook that stops the server, the reporter and its executor, and
 * the logs last. TERM and INT signals call System.exit(0), which runs that hook.
 */
package com.palantir.sls.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.palantir.sls.debug.DefaultDiagnosticRegistry;
import com.palantir.sls.debug.api.DebugSharedSecret;
import com.palantir.sls.debug.api.Diagnostic;
import com.palantir.sls.debug.api.DiagnosticType;
import com.palantir.sls.debug.undertow.SlsDebugHandler;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.diagnostic.DiagnosticLogs;
import com.palantir.sls.logging.jackson.AllowedSafety;
import com.palantir.sls.logging.jackson.SlsLoggingObjectMappers;
import com.palantir.sls.logging.log4j.Log4jAuditLoggingArgs;
import com.palantir.sls.logging.log4j.service.Log4jLoggingArgs;
import com.palantir.sls.logging.log4j.service.Log4jServiceLogging;
import com.palantir.sls.logging.metric.ScheduledTaggedMetricLogReporter;
import com.palantir.sls.spec.health.HealthState;
import com.palantir.sls.status.HealthCheckSharedSecret;
import com.palantir.sls.status.health.DefaultHealthCheckRegistry;
import com.palantir.sls.status.health.HealthCheckResult;
import com.palantir.sls.status.http.SlsStatusHandler;
import com.palantir.sls.status.readiness.DefaultReadinessCheckRegistry;
import com.palantir.sls.status.readiness.ReadinessChecks;
import com.palantir.tritium.metrics.registry.SharedTaggedMetricRegistries;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;
import io.undertow.Undertow;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import sun.misc.Signal;

/**
 * An embedding service in brief: starts the logs, the metric reporter and the status and debug
 * endpoints on 127.0.0.1, and stops them on SIGTERM or Ctrl-C.
 */
public final class ExampleService {
    static {
        // The stop hook below ends with Log4jServiceLogging.shutdown(), which writes out the last
        // lines; log4j's own hook would stop the logs before the stop line is written.
        System.setProperty("log4j2.shutdownHookEnabled", "false");
    }

    private static final Logger log = LoggerFactory.getLogger(ExampleService.class);

    private ExampleService() {}

    public static void main(String[] args) {
        // The first argument, when given, is the port and must parse as an int or startup fails
        // with NumberFormatException; with no arguments the port is 8080.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // Both secrets are read before anything starts, so an unset variable or a debug secret
        // outside its length bounds stops the service at once with an exception.
        HealthCheckSharedSecret healthSecret = HealthCheckSharedSecret.valueOf(requiredEnv("HEALTH_SHARED_SECRET"));
        DebugSharedSecret debugSecret = DebugSharedSecret.valueOf(requiredEnv("DEBUG_SHARED_SECRET"));
        Entity entity = Entity.of("example-service", "1.0.0");
        // This one registry is passed to the logging setup, the reporter and the diagnostic
        // mapper.
        TaggedMetricRegistry registry = SharedTaggedMetricRegistries.getSingleton();

        // Logging is set up before the first log call below, writing to files rather than the
        // console and without the wrapped envelope.
        Log4jServiceLogging.initializeAll(Log4jLoggingArgs.builder()
                .useConsole(false)
                .entity(entity)
                .produceWrappedLogs(false)
                .taggedMetricRegistry(registry)
                .build());
        Log4jServiceLogging.initializeAuditLogging(Log4jAuditLoggingArgs.builder()
                .useConsole(false)
                .entity(entity)
                .taggedMetricRegistry(registry)
                .build());

        // One thread both schedules and runs the reports; the hook shuts it down only after the
        // reporter has stopped.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // The first report comes ten seconds after start and then every ten seconds.
        ScheduledTaggedMetricLogReporter reporter = ScheduledTaggedMetricLogReporter.builder()
                .registry(registry)
                .scheduledExecutor(executor)
                .reportingExecutor(executor)
                .initialDelay(Duration.ofSeconds(10))
                .reportingInterval(Duration.ofSeconds(10))
                .build();
        reporter.start();

        // The single health check always reports HEALTHY, and the readiness check runs an empty
        // action and reports started.
        DefaultHealthCheckRegistry health = new DefaultHealthCheckRegistry(() -> Duration.ofSeconds(10));
        health.register("CONFIG_RELOAD", () -> HealthCheckResult.builder().state(HealthState.HEALTHY).build());
        DefaultReadinessCheckRegistry readiness = new DefaultReadinessCheckRegistry();
        readiness.register("STARTUP", ReadinessChecks.simpleCheck(() -> {}, "started"));
        DefaultDiagnosticRegistry diagnostics = new DefaultDiagnosticRegistry();
        diagnostics.register(threadDumpDiagnostic(registry));

        // Requests go first to the status handler, and anything it does not serve falls through to
        // the debug handler. Both secrets are given as suppliers that return the fixed values read
        // at start.
        Undertow server = Undertow.builder()
                .addHttpListener(port, "127.0.0.1")
                .setHandler(SlsStatusHandler.builder()
                        .readinessCheckRegistry(readiness)
                        .healthCheckRegistry(health)
                        .healthCheckSharedSecret(() -> healthSecret)
                        .fallback(SlsDebugHandler.builder()
                                .debugSharedSecretSupplier(() -> Optional.of(debugSecret))
                                .diagnosticRegistry(diagnostics)
                                .build())
                        .build())
                .build();
        server.start();
        log.info("Example service started on port {}", port);

        // The server stops taking requests before the reporter and its executor stop, and logging
        // shuts down last so the stopping line logged first is still written out.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("Example service stopping");
            server.stop();
            reporter.stop();
            executor.shutdown();
            Log4jServiceLogging.shutdown();
        }));
        // A stop by signal is the normal way out, so it exits 0 after the shutdown hook has run.
        Signal.handle(new Signal("TERM"), signal -> System.exit(0));
        Signal.handle(new Signal("INT"), signal -> System.exit(0));
    }

    /**
     * Describes a JSON diagnostic marked unsafe for logging; its task builds a new record from
     * DiagnosticLogs on each download and serializes it straight into the output stream with the
     * one mapper made here.
     */
    @SuppressWarnings("deprecation")
    private static Diagnostic threadDumpDiagnostic(TaggedMetricRegistry registry) {
        // The mapper allows UNSAFE values, so only values marked do-not-log are redacted, and its
        // redactions are counted under the diagnostic.1 type.
        ObjectMapper mapper = SlsLoggingObjectMappers.newObjectMapper(registry, "diagnostic.1", AllowedSafety.UNSAFE);
        return Diagnostic.builder()
                .diagnosticType(DiagnosticType.of("threaddump.v1"))
                .contentType("application/json")
                .safeForLogging(false)
                .diagnosticTask(output -> mapper.writeValue(output, DiagnosticLogs.v1threadDump().build()))
                .build();
    }

    /**
     * Returns the variable's value and throws IllegalStateException naming the variable when it is
     * unset; an empty value is returned as is.
     */
    private static String requiredEnv(String name) {
        String value = System.getenv(name);
        if (value == null) {
            throw new IllegalStateException("Set the environment variable " + name);
        }
        return value;
    }
}
