/*
 * Counts service log events per level on six meters tagged with type "service.1". It also forwards
 * persisted entry lengths to a LogSizeMetrics for type "service". ServiceLogLayout calls mark for
 * every event but calls length only for entries its own encoder writes.
 */
package com.palantir.sls.logging.log4j;

import com.codahale.metrics.Meter;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.spi.StandardLevel;

final class ServiceLogInstrumentation {

    private final Meter trace;
    private final Meter debug;
    private final Meter info;
    private final Meter warn;
    private final Meter error;
    private final Meter fatal;
    private final LogSizeMetrics logSizeMetrics;

    ServiceLogInstrumentation(Log4jLoggingMetrics metrics) {
        this.trace = metrics.sls().type("service.1").level("trace").build();
        this.debug = metrics.sls().type("service.1").level("debug").build();
        this.info = metrics.sls().type("service.1").level("info").build();
        this.warn = metrics.sls().type("service.1").level("warn").build();
        this.error = metrics.sls().type("service.1").level("error").build();
        this.fatal = metrics.sls().type("service.1").level("fatal").build();
        // "service" does not start with "audit", so no size-bucket meters are created.
        this.logSizeMetrics = new LogSizeMetrics(metrics, "service");
    }

    /**
     * Records whatever length the caller passes; ServiceLogLayout passes a character count.
     */
    void length(int persistedLength) {
        logSizeMetrics.update(persistedLength);
    }

    void mark(LogEvent event) {
        mark(event.getLevel().getStandardLevel());
    }

    /**
     * ALL folds into trace and OFF folds into fatal, so every StandardLevel constant marks exactly
     * one meter. A custom level is counted under the standard level it maps to.
     */
    private void mark(StandardLevel level) {
        switch (level) {
            case ALL:
            case TRACE:
                trace.mark();
                break;
            case DEBUG:
                debug.mark();
                break;
            case INFO:
                info.mark();
                break;
            case WARN:
                warn.mark();
                break;
            case ERROR:
                error.mark();
                break;
            case OFF:
            case FATAL:
                fatal.mark();
                break;
        }
    }
}
