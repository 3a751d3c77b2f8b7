package com.palantir.sls.logging.log4j;

import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.trace.WrappedTraceLogSubscriber;
import com.palantir.sls.spec.logging.TraceLogV1;

import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.Logger;

/**
 * An {@link WrappedTraceLogSubscriber} which writes {@link TraceLogV1} entries wrapped with their
 * {@link Entity} to the given logger.
 */
final class Log4jWrappedTraceLogSubscriber implements WrappedTraceLogSubscriber {
    private final Logger logger;
    private final BooleanSupplier enabled;

    /**
     * The enabled supplier gates output, so a shared limiter decides what is written.
     */
    Log4jWrappedTraceLogSubscriber(Logger logger, BooleanSupplier enabled) {
        this.logger = Preconditions.checkNotNull(logger, "Logger must not be null.");
        this.enabled = Preconditions.checkNotNull(enabled, "Enabled supplier must not be null.");
    }

    @Override
    public void accept(Entity entity, TraceLogV1 traceLog) {
        // The check skips building the JSON message when the limiter refuses.
        if (enabled.getAsBoolean()) {
            logger.trace(new JsonMessage(entity, traceLog));
        }
    }
}
