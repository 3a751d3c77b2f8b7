/*
 * Drives an ErrorHandlingAppender over a delegate that fails on every event after its first. The
 * test checks that start reaches the delegate and that the wrapper takes the delegate's name. The
 * failure must go to the handler and be counted once on the meter for that name, not thrown.
 * Finally, stopping the wrapper must stop the delegate.
 */
package com.palantir.sls.logging.log4j;

import static org.assertj.core.api.Assertions.assertThat;

import com.palantir.tritium.metrics.registry.SharedTaggedMetricRegistries;
import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.junit.jupiter.api.Test;

class ErrorHandlingAppenderTest {

    /** Fails every event after the first. */
    private static final class FlakyAppender extends AbstractAppender {
        private final List<LogEvent> appended = new ArrayList<>();

        FlakyAppender() {
            super("flaky", null, null, true, Property.EMPTY_ARRAY);
        }

        @Override
        public void append(LogEvent event) {
            if (!appended.isEmpty()) {
                throw new IllegalStateException("disk full");
            }
            appended.add(event);
        }
    }

    @Test
    void countsAndHandsOnDelegateFailuresWithoutThrowing() {
        FlakyAppender delegate = new FlakyAppender();
        Log4jLoggingMetrics metrics = Log4jLoggingMetrics.of(SharedTaggedMetricRegistries.getSingleton());
        List<Throwable> failures = new ArrayList<>();
        ErrorHandlingAppender appender = new ErrorHandlingAppender(delegate, failures::add, metrics);
        // The registry is a shared singleton that outlives single tests, so the count is compared
        // with its earlier value, not with zero.
        long before = metrics.appenderFailure("flaky").getCount();

        appender.start();
        assertThat(appender.getName()).isEqualTo("flaky");
        assertThat(delegate.isStarted()).isTrue();

        // The first event is stored. The second throws "disk full" inside the delegate, and the
        // wrapper catches it. Hence one appended event, one handled failure and a meter raised by
        // exactly one.
        appender.append(Log4jLogEvent.newBuilder().build());
        appender.append(Log4jLogEvent.newBuilder().build());

        assertThat(delegate.appended).hasSize(1);
        assertThat(failures).singleElement().extracting(Throwable::getMessage).isEqualTo("disk full");
        assertThat(metrics.appenderFailure("flaky").getCount()).isEqualTo(before + 1);

        appender.stop();
        assertThat(delegate.isStopped()).isTrue();
    }
}
