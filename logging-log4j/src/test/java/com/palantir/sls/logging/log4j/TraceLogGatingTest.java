/*
 * Tests two trace-log gates. TraceLogLimiter, built over a logger in a private async context,
 * reports false while that logger is not enabled for TRACE, and no trace discard is counted. It
 * reports true once the level is lowered to TRACE. The wrapped trace subscriber writes to a logger
 * only when its supplier returns true.
 */
package com.palantir.sls.logging.log4j;

import static org.assertj.core.api.Assertions.assertThat;

import com.codahale.metrics.Meter;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.TraceLogs;
import com.palantir.sls.spec.logging.TraceLogV1;
import com.palantir.tracing.api.Span;
import com.palantir.tracing.api.SpanType;
import com.palantir.tritium.metrics.registry.SharedTaggedMetricRegistries;
import com.palantir.tritium.time.UtcTimestamp;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.async.AsyncLoggerContext;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.simple.SimpleLogger;
import org.apache.logging.log4j.util.PropertiesUtil;
import org.junit.jupiter.api.Test;

class TraceLogGatingTest {

    @Test
    void disabledTraceIsRefusedWithoutCountingADiscard() {
        // A fresh named context keeps the level change below out of the global context. It is
        // stopped in finally.
        AsyncLoggerContext context = new AsyncLoggerContext("trace-gating");
        // DefaultConfiguration sets the root level above TRACE, so the "trace" logger starts
        // disabled for TRACE.
        context.start(new DefaultConfiguration());
        try {
            Log4jLoggingMetrics metrics = Log4jLoggingMetrics.of(SharedTaggedMetricRegistries.getSingleton());
            Meter discards = metrics.queueFull(Log4jLoggingMetrics.QueueFull_Route.TRACE_DISCARD);
            // The meter is shared across tests, so the test checks that the count does not move
            // rather than that it is zero.
            long before = discards.getCount();
            TraceLogLimiter limiter = new TraceLogLimiter(context.getLogger("trace"), context, metrics);

            assertThat(limiter.getAsBoolean()).isFalse();
            assertThat(discards.getCount()).isEqualTo(before);

            context.getLogger("trace").setLevel(Level.TRACE);
            assertThat(limiter.getAsBoolean()).isTrue();
        } finally {
            context.stop();
        }
    }

    @Test
    void wrappedTraceLogsFollowTheEnabledSupplier() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The logger is enabled at TRACE and writes to an in-memory stream that flushes on each
        // write, so any output shows up in out at once.
        SimpleLogger logger = new SimpleLogger("trace", Level.TRACE, false, false, false, false, null, null,
                PropertiesUtil.getProperties(), new PrintStream(out, true, StandardCharsets.UTF_8));
        TraceLogV1 traceLog = TraceLogs.traceV1("svc",
                new Span("t1", Optional.empty(), "s1", SpanType.LOCAL, "op", 1L, 1L, Map.of()), UtcTimestamp::now);

        // The logger itself accepts TRACE, so writing nothing here shows that the supplier alone
        // decides whether the log is written.
        new Log4jWrappedTraceLogSubscriber(logger, () -> false).accept(Entity.of("svc", "1.0.0"), traceLog);
        assertThat(out.size()).isZero();

        new Log4jWrappedTraceLogSubscriber(logger, () -> true).accept(Entity.of("svc", "1.0.0"), traceLog);
        assertThat(out.toString(StandardCharsets.UTF_8)).startsWith("TRACE");
    }
}
