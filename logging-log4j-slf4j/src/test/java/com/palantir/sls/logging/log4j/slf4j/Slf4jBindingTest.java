/*
 * Checks that calls through the SLF4J 1.7 API reach log4j as events. Each event keeps the
 * unformatted template and its arguments, the MDC values, the marker and the throwable. A
 * collecting appender is attached to the root logger of the current log4j context. Two events are
 * then logged while an MDC entry is set, and the captured events are inspected.
 */
package com.palantir.sls.logging.log4j.slf4j;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.MarkerFactory;

/** Runs with slf4j-api 1.7 on the class path, so SLF4J binds through org.slf4j.impl.StaticLoggerBinder. */
class Slf4jBindingTest {

    private static final class Collecting extends AbstractAppender {
        private final List<LogEvent> events = new ArrayList<>();

        Collecting() {
            super("collecting", null, null, true, Property.EMPTY_ARRAY);
        }

        @Override
        public void append(LogEvent event) {
            // toImmutable copies the event, because log4j may reuse a mutable event object after
            // append returns, and the stored events could otherwise change.
            events.add(event.toImmutable());
        }
    }

    @Test
    void slf4jCallsReachLog4jUnformattedWithMdcAndMarkers() {
        // This interface exists only in SLF4J 2, so its absence shows the run really uses the 1.7
        // API.
        assertThatThrownBy(() -> Class.forName("org.slf4j.spi.SLF4JServiceProvider"))
                .as("slf4j-api 1.7 is the host")
                .isInstanceOf(ClassNotFoundException.class);
        Collecting appender = new Collecting();
        appender.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // Level.ALL on both the appender reference and the root level lets the INFO and WARN
        // events through, whatever the loaded configuration sets.
        context.getConfiguration().getRootLogger().addAppender(appender, Level.ALL, null);
        Configurator.setRootLevel(Level.ALL);

        // The assertion compares the argument object itself, not its string, which shows it was
        // handed over without being formatted.
        Object arg = new Object() {
            @Override
            public String toString() {
                return "value";
            }
        };
        IllegalStateException failure = new IllegalStateException("boom");
        MDC.put("userId", "user-1");
        try {
            LoggerFactory.getLogger(Slf4jBindingTest.class).info("a {} b", arg);
            // With one placeholder and a throwable as the last argument, SLF4J takes the trailing
            // exception as the thrown value rather than as a parameter.
            LoggerFactory.getLogger("other").warn(MarkerFactory.getMarker("com.palantir.logsafe.Safe"), "c {}", arg, failure);
        } finally {
            // Clearing in finally keeps the MDC entry from leaking into later tests on the same
            // thread.
            MDC.clear();
        }

        assertThat(appender.events).hasSize(2);
        LogEvent info = appender.events.get(0);
        assertThat(info.getLoggerName()).isEqualTo(Slf4jBindingTest.class.getName());
        assertThat(info.getLevel()).isEqualTo(Level.INFO);
        // A ParameterizedMessage with the original format and parameters shows log4j got the
        // template and arguments, not a preformatted string.
        assertThat(info.getMessage()).isInstanceOf(ParameterizedMessage.class);
        assertThat(info.getMessage().getFormat()).isEqualTo("a {} b");
        assertThat(info.getMessage().getParameters()).containsExactly(arg);
        // The MDC was already cleared, so finding the value here shows it was copied into the
        // event when it was logged.
        assertThat(info.getContextData().<String>getValue("userId")).isEqualTo("user-1");

        LogEvent warn = appender.events.get(1);
        assertThat(warn.getMarker().getName()).isEqualTo("com.palantir.logsafe.Safe");
        assertThat(warn.getThrown()).isSameAs(failure);
    }
}
