package com.palantir.sls.logging.log4j;

import com.palantir.logsafe.Preconditions;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LifeCycle2;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Wraps an {@link Appender} under the delegate's name: a {@link RuntimeException} from the delegate
 * is counted on the appender-failure meter and handed to {@code onFailure}, and never reaches the
 * code that logged.
 */
public final class ErrorHandlingAppender extends AbstractAppender {
    private final Appender delegate;
    private final Consumer<Throwable> onFailure;
    private final Log4jLoggingMetrics metrics;

    public ErrorHandlingAppender(Appender delegate, Consumer<Throwable> onFailure, Log4jLoggingMetrics metrics) {
        // No filter, and ignoreExceptions is true; the name and layout come from the delegate.
        super(delegate.getName(), null, delegate.getLayout(), true, Property.EMPTY_ARRAY);
        this.delegate = delegate;
        this.onFailure = Preconditions.checkNotNull(onFailure, "onFailure");
        this.metrics = Preconditions.checkNotNull(metrics, "metrics");
    }

    @Override
    public void append(LogEvent event) {
        try {
            delegate.append(event);
        } catch (RuntimeException e) {
            metrics.appenderFailure(getName()).mark();
            onFailure.accept(e);
        }
    }

    /** Starts the delegate too; log4j and the service set-up may both call this. */
    @Override
    public void start() {
        if (!delegate.isStarted()) {
            delegate.start();
        }
        super.start();
    }

    /** Stops the delegate too, which writes out what it still buffers. */
    @Override
    public boolean stop(long timeout, TimeUnit timeUnit) {
        // setStopped runs even when the delegate reports a timeout; the return value carries only
        // the delegate's result.
        setStopping();
        boolean stopped = true;
        // Only a LifeCycle2 delegate gets the timeout; any other is stopped plainly and counted as
        // stopped.
        if (delegate instanceof LifeCycle2 lifeCycle) {
            stopped = lifeCycle.stop(timeout, timeUnit);
        } else {
            delegate.stop();
        }
        setStopped();
        return stopped;
    }
}
